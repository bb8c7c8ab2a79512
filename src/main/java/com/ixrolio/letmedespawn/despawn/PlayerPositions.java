package com.ixrolio.letmedespawn.despawn;

import com.ixrolio.letmedespawn.platform.Platform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The position of every player who counts for despawning.
 * <p>Positions are copied onto a shared map, kept fresh by a timer, so they can be read from any
 * thread - on Folia, from any region thread - without touching the players themselves.
 */
public final class PlayerPositions {

    /** How often the positions are refreshed, in ticks. */
    private static final long UPDATE_PERIOD = 10L;

    /**
     * Written by the timer tasks (on Folia, each on its own player's region thread) and read from
     * any thread by nearestDistanceSq, so the map has to be concurrent. Each entry is a whole
     * immutable record, so a reader never sees half an update.
     */
    private final Map<UUID, Position> positions = new ConcurrentHashMap<>();
    private final Platform platform;

    public PlayerPositions(Platform platform) {
        this.platform = platform;
    }

    /**
     * Begins tracking the server's players; call once when the plugin enables.
     */
    public void start() {
        // On a regionized server each player needs a task on the thread that owns them. This loop
        // picks up players already online, and later joins arrive through track.
        if (platform.isRegionized()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                track(player);
            }
        } else {
            // One thread owns every chunk, so a single task covers all the players
            platform.repeatGlobal(1L, UPDATE_PERIOD, () -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    update(player);
                }
            });
        }
    }

    /**
     * Begins tracking one player, on the region thread that owns them - call on join.
     * <p>On a non-regionized server the global task from {@link #start()} already covers every
     * player, so this does nothing.
     */
    public void track(Player player) {
        if (!platform.isRegionized()) {
            return;
        }
        // The id is captured up front so the end-callback can drop the entry once the task stops
        UUID id = player.getUniqueId();
        // The task returns true every time, so only the platform ends the loop. The end-callback
        // then removes the entry, even if the player never quit.
        platform.repeat(player, 1L, UPDATE_PERIOD, () -> {
            update(player);
            return true;
        }, () -> positions.remove(id));
    }

    /**
     * Stops tracking a player who left - call on quit.
     */
    public void forget(Player player) {
        positions.remove(player.getUniqueId());
    }

    /**
     * Records the player's latest position, or drops it if they no longer count for despawning.
     */
    private void update(Player player) {
        // Dropping the entry here also covers a player who turns spectator between updates. The
        // entry comes back once they count again.
        if (!player.isOnline() || !countsForDespawning(player)) {
            positions.remove(player.getUniqueId());
            return;
        }

        Location location = player.getLocation();
        World world = location.getWorld();
        // With no world, any earlier entry is left in place instead of being cleared.
        if (world == null) {
            return;
        }
        positions.put(player.getUniqueId(), new Position(world.getUID(),
                location.getX(), location.getY(), location.getZ()));
    }

    /**
     * The squared distance to the nearest tracked player in {@code world}, or {@code -1} if there
     * is none.
     */
    public double nearestDistanceSq(World world, double x, double y, double z) {
        UUID worldId = world.getUID();
        // Squared distances are never negative, so -1 can only mean no player in this world. For
        // example, a player 3 and 4 blocks off on two axes gives 25, which is 5 blocks.
        double best = -1;

        for (Position position : positions.values()) {
            if (!position.world.equals(worldId)) {
                continue;
            }
            double dx = position.x - x;
            double dy = position.y - y;
            double dz = position.z - z;
            double distance = dx * dx + dy * dy + dz * dz;
            if (best < 0 || distance < best) {
                best = distance;
            }
        }
        return best;
    }

    /**
     * Whether the player counts when deciding if a mob may despawn.
     */
    private static boolean countsForDespawning(Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // Without `getAffectsSpawning` on this server, every non-spectator player counts
        if (AFFECTS_SPAWNING == null) {
            return true;
        }
        try {
            // invokeExact needs exactly the signature (Player)boolean, which the primitive cast
            // and the Player argument provide. Casting to Boolean or Object throws, the catch
            // swallows it, and every player then counts.
            return (boolean) AFFECTS_SPAWNING.invokeExact(player);
        } catch (Throwable thrown) {
            return true;
        }
    }

    /**
     * Static initialisation runs before any call to countsForDespawning, so declaring this below
     * its use is fine.
     */
    private static final MethodHandle AFFECTS_SPAWNING = findAffectsSpawning();

    private static MethodHandle findAffectsSpawning() {
        // Looked up at runtime, since not every server API has this method
        try {
            return MethodHandles.publicLookup().findVirtual(
                    Player.class, "getAffectsSpawning",
                    MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }

    /**
     * A player's last recorded location.
     */
    private record Position(UUID world, double x, double y, double z) {}
}
