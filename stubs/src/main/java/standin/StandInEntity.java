// Stand-in server's entities: their state is stored and read back; no AI, no physics.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class StandInEntity implements Entity {

    /**
     * Metadata keys, as another plugin would set them.
     */
    public final Set<String> metadata = new HashSet<>();
    /**
     * What the entity rides, or null.
     */
    public Entity vehicle;

    private final EntityType type;
    private final UUID uid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private final Data data = new Data();
    private Location location;
    private String customName;
    private boolean valid = true;

    StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    private Scheduler scheduler() {
        return ((StandInWorld) getWorld()).server.scheduler;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uid;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Within the same world.
     */
    @Override
    public boolean teleport(Location location) {
        // Returns true even for a removed entity, and vehicle stays set; Paper's teleport gives
        // false for a removed entity and takes a riding entity off its vehicle first.
        this.location = location;
        return true;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * Takes the entity out of its world and retires its tasks.
     */
    @Override
    public void remove() {
        // Players are removed here like any other entity; Paper's remove throws
        // UnsupportedOperationException when called on a player.
        if (!valid) {
            return;
        }
        valid = false;
        ((StandInWorld) getWorld()).remove(this);
        scheduler().retire(this);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.contains(metadataKey);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                            long delayTicks) {
                return valid ? scheduler().schedule(plugin, task, StandInEntity.this, retired, delayTicks, 0) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return valid ? scheduler().schedule(plugin, task, StandInEntity.this, retired, initialDelayTicks,
                        periodTicks) : null;
            }
        };
    }

    public static class Living extends StandInEntity implements LivingEntity {

        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        /**
         * Starts true for every living entity; Paper gives false and ignores the setter for a
         * living entity that is not a mob, and for a mob reports whether it is not marked
         * persistent.
         */
        private boolean removeWhenFarAway = true;
        private int noActionTicks;

        Living(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public boolean getRemoveWhenFarAway() {
            return removeWhenFarAway;
        }

        @Override
        public void setRemoveWhenFarAway(boolean remove) {
            this.removeWhenFarAway = remove;
        }

        /**
         * An empty slot holds air.
         */
        @Override
        public EntityEquipment getEquipment() {
            return new EntityEquipment() {
                @Override
                public ItemStack getItem(EquipmentSlot slot) {
                    return items.getOrDefault(slot, new ItemStack(Material.AIR));
                }

                @Override
                public void setItem(EquipmentSlot slot, ItemStack item) {
                    if (item == null) {
                        items.remove(slot);
                    } else {
                        // Keeps the caller's stack itself; Paper stores a copy on set, so changes
                        // made to the stack afterwards don't reach the entity.
                        items.put(slot, item);
                    }
                }
            };
        }

        @Override
        public int getNoActionTicks() {
            return noActionTicks;
        }

        @Override
        public void setNoActionTicks(int ticks) {
            this.noActionTicks = ticks;
        }
    }

    public static class MobEntity extends Living implements Mob {

        MobEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class MonsterEntity extends MobEntity implements Enemy {

        MonsterEntity(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static final class EndermanEntity extends MonsterEntity implements Enderman {

        private BlockData carried;

        EndermanEntity(Location location) {
            super(EntityType.ENDERMAN, location);
        }

        @Override
        public BlockData getCarriedBlock() {
            return carried;
        }

        @Override
        public void setCarriedBlock(BlockData blockData) {
            this.carried = blockData;
        }
    }

    /**
     * Online while the server lists it; a player is never despawned.
     */
    public static final class PlayerEntity extends Living implements Player {

        private GameMode gameMode = GameMode.SURVIVAL;
        private boolean affectsSpawning = true;

        PlayerEntity(Location location) {
            super(EntityType.PLAYER, location);
            setRemoveWhenFarAway(false);
        }

        @Override
        public boolean isOnline() {
            return Bukkit.getOnlinePlayers().contains(this);
        }

        @Override
        public GameMode getGameMode() {
            return gameMode;
        }

        @Override
        public void setGameMode(GameMode mode) {
            this.gameMode = mode;
        }

        @Override
        public boolean getAffectsSpawning() {
            return affectsSpawning;
        }

        @Override
        public void setAffectsSpawning(boolean affects) {
            this.affectsSpawning = affects;
        }
    }

    public static final class ItemEntity extends StandInEntity implements Item {

        private final ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    /**
     * Each value with the type it was set as; arrays are copied in and out.
     */
    private static final class Data implements PersistentDataContainer {

        private final Map<NamespacedKey, Object> values = new HashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // A null value is stored here, where Paper rejects it with IllegalArgumentException;
            // after that, has gives false and get gives null for the key.
            values.put(key, copy(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value != null && !type.getComplexType().isInstance(value)) {
                throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType());
            }
            return type.getComplexType().cast(copy(value));
        }

        @Override
        public void remove(NamespacedKey key) {
            values.remove(key);
        }

        private static Object copy(Object value) {
            return value instanceof int[] array ? array.clone() : value;
        }
    }
}
