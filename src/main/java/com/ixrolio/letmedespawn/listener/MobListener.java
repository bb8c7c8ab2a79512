package com.ixrolio.letmedespawn.listener;

import com.ixrolio.letmedespawn.despawn.DespawnRules;
import com.ixrolio.letmedespawn.despawn.MobWatcher;
import com.ixrolio.letmedespawn.platform.Platform;

import org.bukkit.Difficulty;
import org.bukkit.block.TrialSpawner;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.TrialSpawnerSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Hands mobs to the watcher when they spawn from a spawner, take equipment, move blocks as an
 * enderman or load with their chunk, and reports mobs that despawn.
 */
public final class MobListener implements Listener {

    private final Platform platform;
    private final DespawnRules rules;
    private final MobWatcher watcher;

    public MobListener(Platform platform, DespawnRules rules, MobWatcher watcher) {
        this.platform = platform;
        this.rules = rules;
        this.watcher = watcher;
    }

    /**
     * MONITOR with ignoreCancelled reacts only to spawns that actually happen and must not alter
     * the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        boolean trial = reason == CreatureSpawnEvent.SpawnReason.TRIAL_SPAWNER;
        // Only mobs from a spawner or trial spawner are marked; every other spawn reason stops
        // here.
        if (!trial && reason != CreatureSpawnEvent.SpawnReason.SPAWNER) {
            return;
        }
        // Excluded mobs are neither marked nor handed to the watcher.
        if (!(event.getEntity() instanceof Mob mob) || rules.isExcluded(mob)) {
            return;
        }
        rules.markSpawnSource(mob, trial);
        watcher.consider(mob);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrialSpawn(TrialSpawnerSpawnEvent event) {
        // Records which trial spawner the mob came from; the event knows the spawner, the entity does not
        if (event.getEntity() instanceof Mob mob) {
            TrialSpawner spawner = event.getTrialSpawner();
            rules.recordTrialSpawner(mob, spawner.getX(), spawner.getY(), spawner.getZ());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Mob mob) {
            // Copied because the rules read it a tick later, after the stack has gone into the
            // mob.
            afterEquip(mob, event.getItem().getItemStack().clone());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispenseEquipment(BlockDispenseArmorEvent event) {
        if (event.getTargetEntity() instanceof Mob mob) {
            afterEquip(mob, event.getItem().clone());
        }
    }

    /**
     * Re-checks a mob a tick after it takes something - a pickup, or a dispenser fitting it. The
     * equipment and persistence are captured now, before the item lands, so the rules can compare
     * against them once it has.
     */
    private void afterEquip(Mob mob, ItemStack item) {
        if (rules.isExcluded(mob)) {
            return;
        }
        ItemStack[] before = rules.snapshotEquipment(mob);
        // getRemoveWhenFarAway is the inverse of persistence, so false here means the mob was
        // already persistent.
        boolean wasPersistent = !mob.getRemoveWhenFarAway();
        // One tick later the item has landed. The platform skips the task if the mob is no longer
        // valid.
        platform.runLater(mob, 1L, () -> {
            if (rules.afterEquip(mob, item, before, wasPersistent)) {
                watcher.consider(mob);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEndermanBlock(EntityChangeBlockEvent event) {
        if (!(event.getEntity() instanceof Enderman enderman)) {
            return;
        }

        // Waits a tick so the block change has taken effect before the enderman is re-checked.
        platform.runLater(enderman, 1L, () -> watcher.consider(enderman));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Mob mob) {
                watcher.consider(mob);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDespawn(EntityRemoveEvent event) {
        // Only despawns are reported; deaths, unloads and other removals return here.
        if (event.getCause() != EntityRemoveEvent.Cause.DESPAWN) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Hostiles despawning in a peaceful world are not counted
        if (mob instanceof Enemy && mob.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        // Exclusion is checked last, after the cause, type and difficulty checks.
        if (!rules.isExcluded(mob)) {
            rules.onDespawn(mob);
        }
    }
}
