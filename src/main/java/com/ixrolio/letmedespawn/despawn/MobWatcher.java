/*
 * Keeps one watch per mob that needs periodic checks, because of spawner or trial-spawner origin,
 * an enabler lock or a carried block, and hands each watch to DespawnRules.tick once per check
 * interval. On a non-regionized server a single global task runs every tick. It checks only the
 * watches whose seed falls in that tick's slice, spreading the work over the interval. On a
 * regionized server each watch gets its own entity task instead, and start does nothing.
 */
package com.ixrolio.letmedespawn.despawn;

import com.ixrolio.letmedespawn.config.SettingsManager;
import com.ixrolio.letmedespawn.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Mob;

public final class MobWatcher {

    private final Platform platform;
    private final SettingsManager settings;
    private final DespawnRules rules;
    private final Map<Mob, Watch> watches;

    // Flags are updated in place as new signals arrive.
    static final class Watch {
        final Mob mob;
        /**
         * Non-negative, so seed % interval always falls between 0 and interval - 1.
         */
        final int seed = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
        volatile boolean spawner;
        volatile boolean trial;
        volatile boolean locked;

        Watch(Mob mob) {
            this.mob = mob;
        }
    }

    // Watches found while a slice iterates are merged into the table afterwards.
    private final List<Watch> added = new ArrayList<>();
    /**
     * Set during a slice so that watch puts new entries in added instead of changing the map
     * mid-iteration.
     */
    private boolean ticking;
    private long tick;

    public MobWatcher(Platform platform, SettingsManager settings, DespawnRules rules) {
        this.platform = platform;
        this.settings = settings;
        this.rules = rules;
        // On regionized servers the table is touched from several threads.
        this.watches = platform.isRegionized() ? Collections.synchronizedMap(new WeakHashMap<>())
                : new HashMap<>();
    }

    /**
     * Starts the per-tick slice task, then scans each world once for mobs that already qualify.
     */
    public void start() {
        if (platform.isRegionized()) {
            return;
        }
        platform.repeatGlobal(1L, 1L, this::tickSlice);
        for (World world : Bukkit.getWorlds()) {
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                consider(mob);
            }
        }
    }

    public void consider(Mob mob) {
        if (rules.isExcluded(mob)) {
            return;
        }
        boolean spawner = rules.isFromSpawner(mob);
        boolean trial = rules.isFromTrialSpawner(mob);
        // The lock is refreshed only for mobs that carry a picked-slot or lock marker.
        boolean locked = rules.hasPickedItems(mob) && rules.updateEnablerLock(mob, settings.get());
        boolean carrying = mob instanceof Enderman enderman && enderman.getCarriedBlock() != null;
        if (!spawner && !trial && !locked && !carrying) {
            return;
        }
        watch(mob, spawner, trial, locked);
    }

    /**
     * Flags are ORed in, so a repeat call can add a flag but never clear one. Only the call that
     * creates a watch goes on to schedule a task.
     */
    private void watch(Mob mob, boolean spawner, boolean trial, boolean locked) {
        Watch watch;
        synchronized (watches) {
            watch = watches.get(mob);
            // During a slice a watch may sit in added rather than in the map, so it is looked up
            // there too.
            if (watch == null && ticking) {
                watch = findAdded(mob);
            }
            boolean scheduled = watch != null;
            if (!scheduled) {
                watch = new Watch(mob);
                if (ticking) {
                    added.add(watch);
                } else {
                    watches.put(mob, watch);
                }
            }
            watch.spawner |= spawner;
            watch.trial |= trial;
            watch.locked |= locked;
            if (scheduled) {
                return;
            }
        }

        if (platform.isRegionized()) {
            // Each watch runs on its own entity task, staggered by its seed.
            int interval = settings.get().checkIntervalTicks();
            Watch scheduled = watch;
            // With seed 45 and interval 20, the first run comes after 6 ticks and then every 20
            // ticks. The second callback drops the table entry.
            platform.repeat(mob, 1 + scheduled.seed % interval, interval,
                    () -> rules.tick(scheduled), () -> watches.remove(mob));
        }
    }

    private void tickSlice() {
        int interval = settings.get().checkIntervalTicks();
        // With interval 20, tick 47 gives slice 7, so only watches whose seed % 20 is 7 run; each
        // watch thus runs once per interval.
        int slice = (int) (tick++ % interval);
        ticking = true;
        try {
            Iterator<Watch> iterator = watches.values().iterator();
            while (iterator.hasNext()) {
                Watch watch = iterator.next();
                if (watch.seed % interval == slice && !rules.tick(watch)) {
                    iterator.remove();
                }
            }
        } finally {
            ticking = false;
        }
        // putIfAbsent keeps any entry already in the table for the same mob.
        for (Watch watch : added) {
            watches.putIfAbsent(watch.mob, watch);
        }
        added.clear();
    }

    private Watch findAdded(Mob mob) {
        for (Watch watch : added) {
            if (watch.mob.equals(mob)) {
                return watch;
            }
        }
        return null;
    }

    public int size() {
        return watches.size();
    }
}
