package com.ixrolio.letmedespawn.platform;

import java.util.function.BooleanSupplier;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The server this plugin is running on: which thread is allowed to touch an entity, and how to be
 * scheduled for one.
 * <p>On a plain server everything happens on the main thread, so this collapses to a scheduler.
 * Folia splits the world into regions and forbids touching an entity outside the one that owns it.
 */
public interface Platform {

    /**
     * Detects the server once, at startup.
     * <p>Throws if Folia is detected but its platform cannot be created.
     */
    static Platform detect(Plugin plugin) {
        // Folia is recognised by this class alone. Without it, the plain Bukkit platform is used.
        if (!hasClass("io.papermc.paper.threadedregions.RegionizedServer")) {
            return new BukkitPlatform(plugin);
        }

        // The class is referenced by name only from here, so this file loads fine on a server that
        // lacks it
        try {
            Class<?> platform = Class.forName("com.ixrolio.letmedespawn.platform.paper.FoliaPlatform");
            // FoliaPlatform needs a public constructor taking exactly a Plugin. Otherwise startup
            // fails with the IllegalStateException below.
            return (Platform) platform.getConstructor(Plugin.class).newInstance(plugin);
        } catch (ReflectiveOperationException | LinkageError broken) {
            throw new IllegalStateException("Folia detected, but its scheduler API is unavailable", broken);
        }
    }

    static boolean hasClass(String name) {
        try {
            // Passing false only checks that the class is present, without initialising it. A
            // class that fails to link counts as absent.
            Class.forName(name, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * A human-readable name for the detected server.
     */
    String name();

    /**
     * Whether the server splits the world into regions, as Folia does.
     */
    boolean isRegionized();

    /**
     * Runs {@code task} once, on the thread allowed to touch {@code entity}, after {@code delayTicks}.
     */
    void runLater(Entity entity, long delayTicks, Runnable task);

    /**
     * Runs {@code task} every {@code period} ticks on {@code entity}'s thread, for as long as it
     * returns {@code true}. {@code onEnd} runs once the loop stops.
     */
    void repeat(Entity entity, long initialDelay, long period, BooleanSupplier task, Runnable onEnd);

    /**
     * Runs {@code task} every {@code period} ticks, not tied to any entity.
     */
    void repeatGlobal(long initialDelay, long period, Runnable task);

    /**
     * Stops every task this platform scheduled.
     */
    void cancelAll();

    /**
     * Whether the current thread owns the chunk: always so on a plain server.
     */
    boolean ownsChunk(World world, int chunkX, int chunkZ);
}
