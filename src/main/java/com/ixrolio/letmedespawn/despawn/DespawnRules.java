/*
 * Applies the despawn rules to single mobs and keeps its state in each mob's persistent data:
 * spawner and trial-spawner origin markers, the trial spawner's position, which slots hold
 * picked-up items, an enabler lock and a released flag. A mob is made removable again by setting
 * removeWhenFarAway to true and flagging it released, and onDespawn later counts only flagged
 * mobs. afterEquip expects an equipment snapshot taken by snapshotEquipment before the pickup.
 * MobWatcher calls tick for each watch once per check interval. Settings are fetched on each call,
 * so a reload takes effect at the next check.
 */
package com.ixrolio.letmedespawn.despawn;

import com.ixrolio.letmedespawn.config.Settings;
import com.ixrolio.letmedespawn.config.SettingsManager;
import com.ixrolio.letmedespawn.platform.Platform;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.TrialSpawner;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class DespawnRules {

    /**
     * Scoreboard tag that excludes an entity; tick also drops an existing watch once the tag
     * appears.
     */
    public static final String IGNORE_TAG = "letmedespawn.ignore";

    /**
     * Index i of every equipment snapshot belongs to SLOTS[i], so snapshotEquipment and afterEquip
     * must share this order.
     */
    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();
    // Idle ticks an enderman needs before the soft-range roll applies.
    private static final int VANILLA_IDLE_TICKS = 600;
    private static final int TRIAL_TRACKING_DISTANCE = 47;

    private final Platform platform;
    private final SettingsManager settings;
    private final PlayerPositions players;
    private final NamespacedKey spawnerKey;
    private final NamespacedKey trialSpawnerKey;
    private final NamespacedKey trialSpawnerPosKey;
    private final NamespacedKey pickedSlotsKey;
    private final NamespacedKey enablerLockKey;
    private final NamespacedKey releasedKey;
    private final DespawnStats stats;

    public DespawnRules(Plugin plugin, Platform platform, SettingsManager settings, PlayerPositions players,
                        DespawnStats stats) {
        this.platform = platform;
        this.settings = settings;
        this.players = players;
        this.stats = stats;

        // Keys live in the plugin's namespace and are stored in the mob's persistent data, so the
        // markers stay with the entity when it is saved.
        this.spawnerKey = new NamespacedKey(plugin, "spawner");
        this.trialSpawnerKey = new NamespacedKey(plugin, "trial_spawner");
        this.trialSpawnerPosKey = new NamespacedKey(plugin, "trial_spawner_pos");
        this.pickedSlotsKey = new NamespacedKey(plugin, "picked_slots");
        this.enablerLockKey = new NamespacedKey(plugin, "enabler_lock");
        this.releasedKey = new NamespacedKey(plugin, "released");
    }

    /**
     * An entity is excluded when it has the ignore tag or any metadata under the key NPC.
     */
    public boolean isExcluded(Entity entity) {
        return entity.getScoreboardTags().contains(IGNORE_TAG) || entity.hasMetadata("NPC");
    }

    private static boolean isNamed(Entity entity) {
        return entity.getCustomName() != null;
    }

    /**
     * Named or listed mobs keep the persistence they gained by picking something up; other mobs
     * are released again.
     */
    private static boolean keepsPickupPersistence(Mob mob, Settings s) {
        return isNamed(mob) || s.isListedMob(mob.getType());
    }

    /**
     * Later checks, made by isFromSpawner and isFromTrialSpawner, look only at whether the byte is
     * present.
     */
    public void markSpawnSource(Mob mob, boolean trial) {
        mob.getPersistentDataContainer().set(trial ? trialSpawnerKey : spawnerKey,
                PersistentDataType.BYTE, (byte) 1);
    }

    public void recordTrialSpawner(Mob mob, int x, int y, int z) {
        mob.getPersistentDataContainer().set(trialSpawnerPosKey,
                PersistentDataType.INTEGER_ARRAY, new int[]{x, y, z});
    }

    /**
     * Checks go from cheapest to dearest: missing position, distance, chunk ownership and loading,
     * then the block itself. This way no block is read in a chunk this thread does not own or that
     * is not loaded.
     */
    private boolean isTrackedByTrialSpawner(Mob mob) {
        int[] pos = mob.getPersistentDataContainer().get(trialSpawnerPosKey, PersistentDataType.INTEGER_ARRAY);
        if (pos == null || pos.length != 3) {
            // No recorded position: treat as still tracked.
            return true;
        }
        Location here = mob.getLocation();
        // Beyond TRIAL_TRACKING_DISTANCE the spawner no longer tracks the mob.
        long dx = here.getBlockX() - pos[0];
        long dy = here.getBlockY() - pos[1];
        long dz = here.getBlockZ() - pos[2];
        // Long arithmetic keeps the squares from overflowing. An offset of (30, 20, 30) gives
        // 2200, which is within 47 * 47 = 2209, so the mob stays tracked; an offset of (30, 20,
        // 31) gives 2261 and is not tracked.
        if (dx * dx + dy * dy + dz * dz > (long) TRIAL_TRACKING_DISTANCE * TRIAL_TRACKING_DISTANCE) {
            return false;
        }
        World world = mob.getWorld();
        // The shift turns a block coordinate into its chunk coordinate and floors negatives, so x
        // = -1 lies in chunk -1.
        int chunkX = pos[0] >> 4;
        int chunkZ = pos[2] >> 4;
        // Keep-when-unsure: an unloaded or foreign-region position reads as still tracked.
        if (!platform.ownsChunk(world, chunkX, chunkZ) || !world.isChunkLoaded(chunkX, chunkZ)) {
            return true;
        }
        BlockState state = world.getBlockAt(pos[0], pos[1], pos[2]).getState();
        if (state instanceof TrialSpawner spawner) {
            return spawner.isTrackingEntity(mob);
        }
        return false;
    }

    public boolean isFromSpawner(Mob mob) {
        return mob.getPersistentDataContainer().has(spawnerKey, PersistentDataType.BYTE);
    }

    public boolean isFromTrialSpawner(Mob mob) {
        return mob.getPersistentDataContainer().has(trialSpawnerKey, PersistentDataType.BYTE);
    }

    private void releaseSpawnerPersistence(Mob mob, Settings s) {
        // Mobs that are already removable, named or listed are left as they are.
        if (mob.getRemoveWhenFarAway() || isNamed(mob) || s.isListedMob(mob.getType())) {
            return;
        }
        release(mob);
    }

    private void release(Mob mob) {
        mob.setRemoveWhenFarAway(true);
        // The released flag is what makes onDespawn count this mob in the stats.
        mob.getPersistentDataContainer().set(releasedKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * A deep copy, so later changes to the equipment do not alter the snapshot.
     */
    public ItemStack[] snapshotEquipment(Mob mob) {
        // A missing equipment object yields an array of nulls with the usual length.
        ItemStack[] snapshot = new ItemStack[SLOTS.length];
        EntityEquipment equipment = mob.getEquipment();
        if (equipment == null) {
            return snapshot;
        }
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack stack = item(equipment, SLOTS[i]);
            snapshot[i] = stack == null ? null : stack.clone();
        }
        return snapshot;
    }

    /**
     * Diffs the equipment against a pre-pickup snapshot to find the slots that took the item.
     *
     * @return whether the mob is now locked by a persistence enabler
     */
    public boolean afterEquip(Mob mob, ItemStack item, ItemStack[] before, boolean wasPersistent) {
        // A slot counts as having taken the item when it is now non-empty, differs from its
        // snapshot entry and is similar to the item. Each such slot is recorded as picked.
        if (isExcluded(mob)) {
            return false;
        }
        EntityEquipment equipment = mob.getEquipment();
        if (equipment == null) {
            return false;
        }
        boolean held = false;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack now = item(equipment, SLOTS[i]);
            if (!isEmpty(now) && !now.equals(before[i]) && now.isSimilar(item)) {
                markPicked(mob, SLOTS[i], now);
                held = true;
            }
        }
        if (!held) {
            return false;
        }

        Settings s = settings.get();
        // A mob the caller reports as not persistent before the pickup, which is no longer
        // removable and is neither named nor listed, has the persistence the pickup gave it
        // undone.
        if (!wasPersistent && !mob.getRemoveWhenFarAway() && !keepsPickupPersistence(mob, s)) {
            release(mob);
        }
        return updateEnablerLock(mob, s);
    }

    /**
     * Entries read SLOT=item key and are separated by commas. The new entry goes first and
     * replaces any entry for the same slot, so HAND=minecraft:stone,HEAD=minecraft:carved_pumpkin
     * plus an iron helmet in HEAD becomes HEAD=minecraft:iron_helmet,HAND=minecraft:stone.
     */
    private void markPicked(Mob mob, EquipmentSlot slot, ItemStack stack) {
        PersistentDataContainer data = mob.getPersistentDataContainer();
        String existing = data.get(pickedSlotsKey, PersistentDataType.STRING);
        StringBuilder out = new StringBuilder(slot.name()).append('=').append(itemId(stack));
        if (existing != null) {
            for (String value : existing.split(",")) {
                if (!value.isEmpty() && !entrySlot(value).equals(slot.name())) {
                    out.append(',').append(value);
                }
            }
        }
        data.set(pickedSlotsKey, PersistentDataType.STRING, out.toString());
    }

    private static String entrySlot(String entry) {
        int split = entry.indexOf('=');
        return split < 0 ? entry : entry.substring(0, split);
    }

    // An entry without '=' never matches.
    private static boolean holdsPickedItem(String entry, ItemStack stack) {
        if (isEmpty(stack)) {
            return false;
        }
        int split = entry.indexOf('=');
        // Only the item type is compared, not the amount or item meta.
        return split >= 0 && entry.substring(split + 1).equals(itemId(stack));
    }

    /**
     * Falls back to the enum name when the key lookup throws either caught exception.
     */
    private static String itemId(ItemStack stack) {
        try {
            return stack.getType().getKey().toString();
        } catch (IllegalArgumentException | IllegalStateException e) {
            return stack.getType().name();
        }
    }

    public boolean hasPickedItems(Mob mob) {
        PersistentDataContainer data = mob.getPersistentDataContainer();
        return data.has(pickedSlotsKey, PersistentDataType.STRING)
                || data.has(enablerLockKey, PersistentDataType.BYTE);
    }

    /**
     * Only slots recorded as picked that still hold an item of the recorded type are checked, so
     * an enabler in a slot never recorded as picked does not count.
     */
    private boolean holdsPersistenceEnabler(Mob mob, Settings s) {
        if (s.persistenceEnablerIds().isEmpty()) {
            return false;
        }
        String picked = mob.getPersistentDataContainer().get(pickedSlotsKey, PersistentDataType.STRING);
        EntityEquipment equipment = mob.getEquipment();
        if (picked == null || equipment == null) {
            return false;
        }
        for (String value : picked.split(",")) {
            EquipmentSlot slot = slot(entrySlot(value));
            if (slot == null) {
                continue;
            }
            ItemStack item = item(equipment, slot);
            if (!holdsPickedItem(value, item)) {
                // The picked item is no longer in this slot.
                continue;
            }
            if (s.isPersistenceEnabler(item.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks the mob while it holds a picked-up persistence enabler and releases it once it no longer does.
     *
     * @return whether the mob is locked after this call
     */
    public boolean updateEnablerLock(Mob mob, Settings s) {
        // A lock is set only while the mob is still removable. A mob already persistent for
        // another reason is therefore never marked, is never released by this method later, and
        // gets false as the result.
        PersistentDataContainer data = mob.getPersistentDataContainer();
        boolean locked = data.has(enablerLockKey, PersistentDataType.BYTE);
        if (holdsPersistenceEnabler(mob, s)) {
            if (!locked && mob.getRemoveWhenFarAway()) {
                mob.setRemoveWhenFarAway(false);
                data.set(enablerLockKey, PersistentDataType.BYTE, (byte) 1);
                return true;
            }
            return locked;
        }
        // Once the enabler is gone the lock is cleared, and the mob is released unless it is named
        // or listed.
        if (locked) {
            data.remove(enablerLockKey);
            if (!keepsPickupPersistence(mob, s)) {
                release(mob);
            }
        }
        return false;
    }

    /**
     * Only mobs this class released are counted, but dropping runs for every mob passed in.
     */
    public void onDespawn(Mob mob) {
        if (mob.getPersistentDataContainer().has(releasedKey, PersistentDataType.BYTE)) {
            stats.recordDespawn();
        }
        dropOnDespawn(mob);
    }

    private void dropOnDespawn(Mob mob) {
        World world = mob.getWorld();
        Location at = mob.getLocation();
        PersistentDataContainer data = mob.getPersistentDataContainer();

        String picked = data.get(pickedSlotsKey, PersistentDataType.STRING);
        EntityEquipment equipment = mob.getEquipment();
        if (picked != null && equipment != null) {
            for (String value : picked.split(",")) {
                EquipmentSlot slot = slot(entrySlot(value));
                if (slot == null) {
                    continue;
                }
                ItemStack held = item(equipment, slot);
                // Slots whose item changed type since the pickup are skipped, and so are items
                // with the curse of vanishing.
                if (!holdsPickedItem(value, held) || held.containsEnchantment(Enchantment.VANISHING_CURSE)) {
                    continue;
                }
                world.dropItem(at, held);
                equipment.setItem(slot, null);
            }
            data.remove(pickedSlotsKey);
        }

        if (mob instanceof Enderman enderman) {
            BlockData carried = enderman.getCarriedBlock();
            if (carried != null) {
                Material material = carried.getPlacementMaterial();
                // Blocks without an item form, and air, are not dropped, but the carried block is
                // cleared either way.
                if (material.isItem() && !material.isAir()) {
                    world.dropItem(at, new ItemStack(material));
                }
                enderman.setCarriedBlock(null);
            }
        }
    }

    // Despawns a block-carrying enderman by the configured ranges; returns whether it still needs watching.
    private boolean tickEnderman(Enderman enderman, Settings s) {
        // Returns false once nothing is carried. While the enderman is persistent, named, riding,
        // in no world or without players, it keeps the watch but is not touched.
        if (enderman.getCarriedBlock() == null) {
            return false;
        }

        if (!enderman.getRemoveWhenFarAway() || isNamed(enderman) || enderman.isInsideVehicle()) {
            return true;
        }
        Location at = enderman.getLocation();
        World world = at.getWorld();
        if (world == null) {
            return true;
        }
        double closest = players.nearestDistanceSq(world, at.getX(), at.getY(), at.getZ());
        if (closest < 0) {
            // No players: keep the enderman.
            return true;
        }
        // With hard range 128 (16384), a player 130 blocks away (16900) makes the enderman despawn
        // at once. With soft range 32 (1024), a player 40 blocks away (1600) makes it despawn only
        // after more than 600 idle ticks and a roll below the per-check chance.
        boolean despawn = closest > s.endermanHardRangeSq()
                || (closest > s.endermanSoftRangeSq()
                && enderman.getNoActionTicks() > VANILLA_IDLE_TICKS
                && ThreadLocalRandom.current().nextDouble() < s.endermanSoftDespawnChance());
        if (!despawn) {
            return true;
        }
        // Items are dropped before remove, and the despawn is counted here directly rather than
        // through onDespawn.
        dropOnDespawn(enderman);
        enderman.remove();
        stats.recordDespawn();
        return false;
    }

    /**
     * Returns whether the watch should stay. The lock is refreshed first, and spawner release is
     * tried only while the mob is unlocked, so a locked mob keeps its persistence. A spawner or
     * trial flag keeps the watch alive even after release, which then returns early on each later
     * check.
     */
    boolean tick(MobWatcher.Watch watch) {
        Mob mob = watch.mob;
        if (!mob.isValid() || mob.getScoreboardTags().contains(IGNORE_TAG)) {
            return false;
        }
        Settings s = settings.get();
        if (watch.locked) {
            watch.locked = updateEnablerLock(mob, s);
        }
        if (!watch.locked) {
            // A trial-spawned mob is released only once its spawner no longer tracks it. Because
            // && binds tighter than ||, the trial test stands on its own.
            if (watch.spawner && s.standardSpawnerDespawn()
                    || watch.trial && s.trialSpawnerDespawn() && !isTrackedByTrialSpawner(mob)) {
                releaseSpawnerPersistence(mob, s);
            }
        }
        boolean carrying = mob instanceof Enderman enderman && tickEnderman(enderman, s);
        return watch.locked || watch.spawner || watch.trial || carrying;
    }

    // A slot the mob or server does not support yields null.
    private static ItemStack item(EntityEquipment equipment, EquipmentSlot slot) {
        try {
            return equipment.getItem(slot);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return null;
        }
    }

    // A stored slot name may no longer exist.
    private static EquipmentSlot slot(String name) {
        try {
            return EquipmentSlot.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Null, air and a non-positive amount all count as empty.
     */
    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }
}
