// Stand-in server's world: it holds entities, blocks and loaded chunks; nothing in it moves by itself.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TrialSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {

    final StandInServer server;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, BlockAt> blocks = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();
    private Difficulty difficulty = Difficulty.NORMAL;

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    <T extends Entity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    void remove(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return entities.stream().filter(cls::isInstance).map(cls::cast).toList();
    }

    /**
     * Zombies, skeletons, endermen and pigs; a mob spawns despawnable, as a natural spawn does.
     */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Any type other than zombie, skeleton, enderman or pig throws IllegalArgumentException in
        // this stub, whereas Bukkit's spawnEntity spawns any spawnable entity type.
        return add(switch (type) {
            case ZOMBIE, SKELETON -> new StandInEntity.MonsterEntity(type, location);
            case ENDERMAN -> new StandInEntity.EndermanEntity(location);
            case PIG -> new StandInEntity.MobEntity(type, location);
            default -> throw new IllegalArgumentException("The stand-in cannot spawn " + type);
        });
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return add(new StandInEntity.ItemEntity(location, item.clone()));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // A block that was never set reads as air in this stub, at any coordinates, whereas a
        // Bukkit world returns whatever block the world actually holds at that position.
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new BlockAt(x, y, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(List.of(x, z));
    }

    /**
     * Fires EntitiesLoadEvent with the entities standing in the chunk.
     */
    @Override
    public void loadChunk(int x, int z) {
        if (!loadedChunks.add(List.of(x, z))) {
            return;
        }
        List<Entity> inChunk = entities.stream().filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                && entity.getLocation().getBlockZ() >> 4 == z).toList();
        server.callEvent(new EntitiesLoadEvent(inChunk));
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * A block; as a trial spawner its state keeps the entities it tracks.
     */
    private static final class BlockAt implements Block {

        private final int x;
        private final int y;
        private final int z;
        private final Set<Entity> tracked = new HashSet<>();
        private Material type = Material.AIR;

        private BlockAt(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void setType(Material type) {
            this.type = type;
            tracked.clear();
        }

        @Override
        public BlockState getState() {
            return type == Material.TRIAL_SPAWNER ? new Spawner() : new State();
        }

        private class State implements BlockState {

            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getY() {
                return y;
            }

            @Override
            public int getZ() {
                return z;
            }
        }

        private final class Spawner extends State implements TrialSpawner {

            @Override
            public boolean isTrackingEntity(Entity entity) {
                return tracked.contains(entity);
            }

            @Override
            public void startTrackingEntity(Entity entity) {
                tracked.add(entity);
            }

            @Override
            public void stopTrackingEntity(Entity entity) {
                tracked.remove(entity);
            }
        }
    }
}
