package com.ixrolio.letmedespawn.platform.paper;

import com.ixrolio.letmedespawn.platform.Platform;

import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Folia: each region has its own thread, so every entity task runs on that entity's scheduler.
 * <p>Built by name from {@link Platform#detect}, so its scheduler types are only linked on a server that has them.
 */
public final class FoliaPlatform implements Platform {

    private final Plugin plugin;
    /**
     * Entity schedulers cannot cancel all of a plugin's tasks at once, so every task checks this first.
     */
    private volatile boolean cancelled;

    public FoliaPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "Folia";
    }

    @Override
    public boolean isRegionized() {
        return true;
    }

    @Override
    public void runLater(Entity entity, long delayTicks, Runnable task) {
        // Delays and periods below one tick are raised to one. The entity's scheduler drops the task if the
        // entity is gone first.
        entity.getScheduler().runDelayed(plugin, scheduled -> {
            if (!cancelled) {
                task.run();
            }
        }, null, Math.max(1, delayTicks));
    }

    @Override
    public void repeat(Entity entity, long initialDelay, long period, BooleanSupplier task, Runnable onEnd) {
        // onEnd runs once, however the loop stops: the task returns false, cancelAll, or the entity goes (the
        // retired callback). A removed entity's scheduler gives null and the loop never starts.
        if (entity.getScheduler().runAtFixedRate(plugin, scheduled -> {
            if (cancelled || !task.getAsBoolean()) {
                scheduled.cancel();
                onEnd.run();
            }
        }, onEnd, Math.max(1, initialDelay), Math.max(1, period)) == null) {
            onEnd.run();
        }
    }

    @Override
    public void repeatGlobal(long initialDelay, long period, Runnable task) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(1, initialDelay), Math.max(1, period));
    }

    @Override
    public void cancelAll() {
        cancelled = true;
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean ownsChunk(World world, int chunkX, int chunkZ) {
        return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }
}
