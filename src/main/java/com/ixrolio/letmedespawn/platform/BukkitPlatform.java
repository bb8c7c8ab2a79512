package com.ixrolio.letmedespawn.platform;

import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Plain Bukkit / Spigot / Purpur: the whole server runs on one thread, so there is no ownership to
 * worry about.
 */
public final class BukkitPlatform implements Platform {

    private final Plugin plugin;

    public BukkitPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "Bukkit";
    }

    @Override
    public boolean isRegionized() {
        return false;
    }

    @Override
    public void runLater(Entity entity, long delayTicks, Runnable task) {
        // Delays and periods below one tick are raised to one.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The entity may be gone by the time the task runs
            if (entity.isValid()) {
                task.run();
            }
        }, Math.max(1, delayTicks));
    }

    @Override
    public void repeat(Entity entity, long initialDelay, long period, BooleanSupplier task, Runnable onEnd) {
        // Only reached if called while isRegionized is false, and PlayerPositions never does that.
        throw new UnsupportedOperationException("Per-entity tasks are only used on Folia");
    }

    @Override
    public void repeatGlobal(long initialDelay, long period, Runnable task) {
        Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(1, initialDelay), Math.max(1, period));
    }

    @Override
    public void cancelAll() {
        // Cancels every task the plugin scheduled through the Bukkit scheduler, including any not
        // made through this platform.
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean ownsChunk(World world, int chunkX, int chunkZ) {
        // One thread owns every chunk, so the answer is always yes.
        return true;
    }
}
