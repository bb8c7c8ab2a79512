/*
 * Checks the plugin's despawn rules on mobs made as the game makes them: spawner and trial-spawner
 * mobs, mobs that pick up or are fitted with items, block-carrying endermen and a mob whose chunk
 * loads with the plugin's mark. Each test starts a new TestServer in its own folder, fires the
 * events the plugin listens for, then advances ticks before reading getRemoveWhenFarAway,
 * validity, dropped items or the info counts. The watched count can be read right after the
 * events, while releases and despawns are read only after ticks have run.
 */
package com.ixrolio.letmedespawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.letmedespawn.despawn.DespawnRules;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TrialSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.TrialSpawnerSpawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;

class MobTest {

    @TempDir
    Path directory;

    @Test
    void spawnerMobsAreReleasedUnlessNamedListedOrSwitchedOff() throws Exception {
        // skeleton is listed in mobNames, so spawner skeletons stay persistent while spawner
        // zombies are released.
        TestServer test = new TestServer(directory, "mobNames: [skeleton]\n");
        Mob released = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        Mob named = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        // A custom name keeps a spawner mob persistent even though zombie is not listed.
        named.setCustomName("Bob");
        Mob listed = test.fromSpawner(EntityType.SKELETON, 5, 5);
        Mob natural = test.spawn(EntityType.PIG, 5, 5);
        natural.setRemoveWhenFarAway(false);
        // A natural spawn is not watched: the count of 3 is the three spawner mobs, and the pig
        // keeps the persistence it was given.
        test.server.callEvent(new CreatureSpawnEvent(natural, CreatureSpawnEvent.SpawnReason.NATURAL));
        assertTrue(test.info().contains("Mobs being watched: 3"));
        test.tick(25);
        assertTrue(released.getRemoveWhenFarAway());
        assertFalse(named.getRemoveWhenFarAway());
        assertFalse(listed.getRemoveWhenFarAway());
        assertFalse(natural.getRemoveWhenFarAway());

        // Switching standard spawner despawn off stops the release for a mob spawned afterwards.
        test.command("letmedespawn standardSpawnerDespawn false");
        Mob switchedOff = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        test.tick(25);
        assertFalse(switchedOff.getRemoveWhenFarAway());
    }

    @Test
    void trialSpawnerMobsAreReleasedOnceTheirSpawnerNoLongerTracksThem() throws Exception {
        TestServer test = new TestServer(directory, null);
        TrialSpawner spawner = trialSpawner(test, 0, 0);
        // Only the chunk holding the first spawner is loaded; the spawner at (100, 100) stays in
        // an unloaded chunk.
        test.world.loadChunk(0, 0);
        TrialSpawner unloaded = trialSpawner(test, 100, 100);
        Mob tracked = fromTrialSpawner(test, spawner, 3, 3);
        Mob stopped = fromTrialSpawner(test, spawner, 3, 3);
        // A mob its spawner stops tracking is released by the next checks.
        spawner.stopTrackingEntity(stopped);
        Mob wandered = fromTrialSpawner(test, spawner, 3, 3);
        // Still tracked, but at (40, 30) it is 50 blocks from the spawner at the origin, and it is
        // released.
        wandered.teleport(test.at(40, 30));
        Mob away = fromTrialSpawner(test, unloaded, 103, 103);
        // Its spawner sits in the unloaded chunk, and this untracked mob stays persistent.
        unloaded.stopTrackingEntity(away);
        test.tick(25);
        assertFalse(tracked.getRemoveWhenFarAway());
        assertTrue(stopped.getRemoveWhenFarAway());
        assertTrue(wandered.getRemoveWhenFarAway());
        assertFalse(away.getRemoveWhenFarAway());

        // Replacing the spawner block with dirt releases the mob it still tracked.
        test.world.getBlockAt(0, 64, 0).setType(Material.DIRT);
        test.tick(25);
        assertTrue(tracked.getRemoveWhenFarAway());
    }

    @Test
    void pickupPersistenceIsReleasedAndAnEnablerLocksTheMobWhileHeld() throws Exception {
        // diamond_sword is configured as a persistence enabler.
        TestServer test = new TestServer(directory, "persistenceEnablers: [diamond_sword]\n");
        Mob picker = test.spawn(EntityType.ZOMBIE, 5, 5);
        // Rotten flesh is no enabler, so this pickup's persistence is released.
        test.pickUp(picker, EquipmentSlot.HAND, new ItemStack(Material.ROTTEN_FLESH));
        Mob named = test.spawn(EntityType.ZOMBIE, 5, 5);
        named.setCustomName("Bob");
        test.pickUp(named, EquipmentSlot.HAND, new ItemStack(Material.ROTTEN_FLESH));
        Mob fitted = test.spawn(EntityType.SKELETON, 5, 5);
        // The dispenser event comes first, then the helmet and the persistence, as with a pickup;
        // this fitted skeleton is released too.
        test.server.callEvent(new BlockDispenseArmorEvent(new ItemStack(Material.IRON_HELMET), fitted));
        fitted.getEquipment().setItem(EquipmentSlot.HEAD, new ItemStack(Material.IRON_HELMET));
        fitted.setRemoveWhenFarAway(false);
        Mob locked = test.spawn(EntityType.ZOMBIE, 5, 5);
        // Holding the enabler keeps the zombie persistent and watched, the only mob in the count
        // of 1.
        test.pickUp(locked, EquipmentSlot.HAND, new ItemStack(Material.DIAMOND_SWORD));
        test.tick(2);
        assertTrue(picker.getRemoveWhenFarAway());
        assertFalse(named.getRemoveWhenFarAway());
        assertTrue(fitted.getRemoveWhenFarAway());
        assertFalse(locked.getRemoveWhenFarAway());
        assertTrue(test.info().contains("Mobs being watched: 1"));

        // Once the sword leaves the hand, the next checks release the zombie and stop watching it.
        locked.getEquipment().setItem(EquipmentSlot.HAND, null);
        test.tick(25);
        assertTrue(locked.getRemoveWhenFarAway());
        assertTrue(test.info().contains("Mobs being watched: 0"));
    }

    @Test
    void despawnDropsPickedItemsAndCarriedBlocksAndCountsReleasedMobs() throws Exception {
        TestServer test = new TestServer(directory, null);
        Mob picker = test.spawn(EntityType.ZOMBIE, 5, 5);
        test.pickUp(picker, EquipmentSlot.HAND, new ItemStack(Material.DIAMOND_SWORD));
        ItemStack cursed = new ItemStack(Material.IRON_HELMET);
        cursed.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        // The picked-up sword is dropped on despawn but the helmet with Curse of Vanishing is not,
        // as the drop list holds only the sword and the dirt.
        test.pickUp(picker, EquipmentSlot.HEAD, cursed);
        test.tick(2);
        test.despawn(picker);
        Enderman enderman = (Enderman) test.spawn(EntityType.ENDERMAN, 5, 5);
        // The enderman's carried dirt is dropped when it despawns.
        enderman.setCarriedBlock(Material.DIRT.createBlockData());
        test.despawn(enderman);
        assertEquals(List.of(Material.DIAMOND_SWORD, Material.DIRT), test.dropped());
        // The count is 1 after both despawns: the picker, made persistent by its pickup, counts
        // and the enderman does not.
        assertTrue(test.info().contains("Despawned since startup that vanilla would have kept: 1"));

        Mob died = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        Mob excluded = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        Mob peaceful = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        test.tick(25);
        // A removal by death is not counted.
        test.server.callEvent(new EntityRemoveEvent(died, EntityRemoveEvent.Cause.DEATH));
        died.remove();
        // The ignore tag here and peaceful difficulty below also keep a despawn out of the count,
        // which stays at 1.
        excluded.getScoreboardTags().add(DespawnRules.IGNORE_TAG);
        test.despawn(excluded);
        test.world.setDifficulty(Difficulty.PEACEFUL);
        test.despawn(peaceful);
        assertTrue(test.info().contains("Despawned since startup that vanilla would have kept: 1"));
    }

    @Test
    void blockCarryingEndermenDespawnByTheirRangeFromPlayers() throws Exception {
        TestServer test = new TestServer(directory, null);
        // A second world with no players in it.
        World empty = test.server.createWorld();
        // The one player stands at the origin of the main world, so each enderman's distance is
        // the x given to carrying.
        test.server.join(test.at(0, 0));
        Enderman far = test.carrying(test.world, 200);
        Enderman named = test.carrying(test.world, 200);
        named.setCustomName("Ender");
        Enderman persistent = test.carrying(test.world, 200);
        persistent.setRemoveWhenFarAway(false);
        // riding is made a passenger by giving it a vehicle, a pig at the same spot.
        Enderman riding = test.carrying(test.world, 200);
        ((StandInEntity) riding).vehicle = test.spawn(EntityType.PIG, 200, 0);
        // At 100 blocks, busy is beyond the soft range only, so it can go only by an idle roll.
        Enderman busy = test.carrying(test.world, 100);
        Enderman near = test.carrying(test.world, 20);
        // near is close enough that even long idleness keeps it.
        near.setNoActionTicks(1000);
        Enderman alone = test.carrying(empty, 200);
        test.tick(40);
        assertFalse(far.isValid());
        // The despawned enderman drops the grass block it carried.
        assertEquals(List.of(Material.GRASS_BLOCK), test.dropped());
        for (Enderman kept : List.of(named, persistent, riding, busy, near, alone)) {
            assertTrue(kept.isValid());
        }

        // Idle beyond the soft range it despawns by a roll of about 1 in 40 a check: 1000 checks.
        busy.setNoActionTicks(601);
        // At one check each 20 ticks the odds busy survives all 1000 checks are (39/40)^1000,
        // about 1 in 10^11.
        test.tick(20_000);
        assertFalse(busy.isValid());
        assertTrue(near.isValid());
    }

    @Test
    void aMarkedMobIsWatchedAgainWhenItsChunkLoads() throws Exception {
        TestServer test = new TestServer(directory, null);
        // As a spawner's mob is saved before a restart: persistent, with the plugin's mark in its data.
        Mob mob = test.spawn(EntityType.ZOMBIE, 20, 20);
        mob.setRemoveWhenFarAway(false);
        mob.getPersistentDataContainer().set(new NamespacedKey(test.plugin, "spawner"), PersistentDataType.BYTE, (byte) 1);
        // The mob at (20, 20) lies in chunk (1, 1), since 20 / 16 rounds down to 1; loading that
        // chunk puts the marked mob back in the watch list.
        test.world.loadChunk(1, 1);
        assertTrue(test.info().contains("Mobs being watched: 1"));
        test.tick(25);
        // The usual checks then release it as they release a fresh spawner mob.
        assertTrue(mob.getRemoveWhenFarAway());
    }

    @Test
    void onlyPlayersWhoCountKeepEndermenInRange() throws Exception {
        TestServer test = new TestServer(directory, null);
        // A spectator and a player who does not affect spawning do not count as nearby players.
        test.server.join(test.at(0, 0)).setGameMode(GameMode.SPECTATOR);
        test.server.join(test.at(0, 0)).setAffectsSpawning(false);
        // gone is online for 15 ticks and then quits, so it no longer counts.
        Player gone = test.server.join(test.at(0, 0));
        test.tick(15);
        test.server.quit(gone);
        Enderman far = test.carrying(test.world, 200);
        test.tick(40);
        // With no counting player, the enderman at 200 blocks stays.
        assertTrue(far.isValid());

        // A plain player joining at the origin makes it go.
        test.server.join(test.at(0, 0));
        test.tick(40);
        assertFalse(far.isValid());
    }

    @Test
    void taggedAndNpcMobsAreLeftAlone() throws Exception {
        TestServer test = new TestServer(directory, null);
        Mob tagged = test.spawn(EntityType.ZOMBIE, 5, 5);
        // Two ways to opt out: the ignore scoreboard tag and NPC metadata.
        tagged.getScoreboardTags().add(DespawnRules.IGNORE_TAG);
        Mob npc = test.spawn(EntityType.ZOMBIE, 5, 5);
        ((StandInEntity) npc).metadata.add("NPC");
        for (Mob mob : List.of(tagged, npc)) {
            mob.setRemoveWhenFarAway(false);
            // Neither the spawner event nor a pickup starts watching these mobs, so the count
            // stays 0 and both keep their persistence.
            test.server.callEvent(new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.SPAWNER));
            test.pickUp(mob, EquipmentSlot.HAND, new ItemStack(Material.ROTTEN_FLESH));
        }
        test.tick(25);
        assertTrue(test.info().contains("Mobs being watched: 0"));
        assertFalse(tagged.getRemoveWhenFarAway());
        assertFalse(npc.getRemoveWhenFarAway());
    }

    private static TrialSpawner trialSpawner(TestServer test, int x, int z) {
        Block block = test.world.getBlockAt(x, 64, z);
        // The spawner sits at y 64, the height TestServer spawns mobs at.
        block.setType(Material.TRIAL_SPAWNER);
        return (TrialSpawner) block.getState();
    }

    /**
     * A trial spawner's mob: spawned persistent and tracked by its spawner, then announced.
     */
    private static Mob fromTrialSpawner(TestServer test, TrialSpawner spawner, double x, double z) {
        Mob mob = test.spawn(EntityType.ZOMBIE, x, z);
        mob.setRemoveWhenFarAway(false);
        // Tracking starts before either event is fired, and the trial-spawner event comes before
        // the creature-spawn event.
        spawner.startTrackingEntity(mob);
        test.server.callEvent(new TrialSpawnerSpawnEvent(mob, spawner));
        test.server.callEvent(new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.TRIAL_SPAWNER));
        return mob;
    }
}
