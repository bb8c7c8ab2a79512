/*
 * Checks that on a server recognised as Folia the plugin's work still runs through entity and
 * global-region tasks: a spawner zombie is released, a removed one stops being watched, a
 * block-carrying enderman 200 blocks from a player despawns, and nothing runs after disable.
 */
package com.ixrolio.letmedespawn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs with Folia's marker on the classpath, so the stand-in server is Folia.
 */
class FoliaTest {

    @TempDir
    Path directory;

    @Test
    void theJobsRunThroughEntityAndGlobalRegionTasks() throws Exception {
        TestServer test = new TestServer(directory, null);
        assertTrue(test.log.contains("LetMeDespawn enabled (Folia scheduling)"));

        Mob released = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        Mob removed = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        // Removing the entity drops it from the watched count straight away, leaving only
        // released.
        removed.remove();
        assertTrue(test.info().contains("Mobs being watched: 1"));
        Player player = test.server.join(test.at(0, 0));
        Enderman far = test.carrying(test.world, 200);
        test.tick(40);
        assertTrue(released.getRemoveWhenFarAway());
        assertFalse(far.isValid());

        test.server.quit(player);
        // With the only player gone, this enderman at 200 blocks is kept.
        Enderman alone = test.carrying(test.world, 200);
        test.tick(40);
        assertTrue(alone.isValid());

        Mob kept = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        // After disable the zombie's pending check never runs, so it stays persistent.
        test.server.disablePlugin(test.plugin);
        test.tick(40);
        assertFalse(kept.getRemoveWhenFarAway());
    }
}
