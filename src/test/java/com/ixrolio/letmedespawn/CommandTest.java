/*
 * Types /letmedespawn lines as an admin through TestServer and checks three things for each: the
 * reply lines, the config.yml text the command rewrites, and the info report. start() builds a new
 * server over a fresh temporary folder before every test, so entries added in one test never reach
 * another. The tests cover the mob and item lists, the two spawner switches, reload, the usage
 * reply and tab completion.
 */
package com.ixrolio.letmedespawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    private static final String RED = "\u00A7c";

    @TempDir
    Path directory;
    private TestServer test;

    @BeforeEach
    void start() throws Exception {
        // A null config lets the plugin start from a fresh data folder and write its own
        // config.yml.
        test = new TestServer(directory, null);
    }

    @Test
    void addAndRemoveAMob() throws Exception {
        assertEquals(List.of("\u00A7bAdded 'zombie' to LetMeDespawn configuration."), test.command("letmedespawn add zombie"));
        // Reading the file shows the add is saved at once, written as a YAML block list.
        assertTrue(test.config().contains("mobNames:\n- zombie\n"));
        assertTrue(test.info().contains("Mobs kept persistent on pickup: [zombie]"));
        // A second add of the same name, a name that is no mob and a missing argument each get
        // their own red reply.
        assertEquals(List.of(RED + "Mob 'zombie' is already in the configuration."), test.command("letmedespawn add zombie"));
        assertEquals(List.of(RED + "Unknown mob 'unicorn'."), test.command("letmedespawn add unicorn"));
        assertEquals(List.of(RED + "Usage: /letmedespawn add <mob>"), test.command("letmedespawn add"));

        assertEquals(List.of("\u00A76Removed 'zombie' from LetMeDespawn configuration."), test.command("letmedespawn remove zombie"));
        // Removing the last entry leaves the key written as an empty flow list.
        assertTrue(test.config().contains("mobNames: []"));
        assertEquals(List.of(RED + "Mob 'zombie' is not in the configuration."), test.command("letmedespawn remove zombie"));
        assertEquals(List.of(RED + "Usage: /letmedespawn remove <mob>"), test.command("letmedespawn remove"));
    }

    @Test
    void addAndRemoveAPersistenceEnabler() throws Exception {
        // The item name can span words: 'Diamond Sword' arrives as two arguments and is stored as
        // one entry, exactly as typed, beside a namespaced id.
        assertEquals(List.of("\u00A7bAdded 'Diamond Sword' to persistence enablers."),
                test.command("letmedespawn addPersistenceEnabler Diamond Sword"));
        test.command("letmedespawn addPersistenceEnabler minecraft:iron_sword");
        assertTrue(test.config().contains("persistenceEnablers:\n- Diamond Sword\n- minecraft:iron_sword\n"));
        assertTrue(test.info().contains("Persistence enablers: [Diamond Sword, minecraft:iron_sword]"));
        // Both water and air are refused with the unknown-item reply.
        assertEquals(List.of(RED + "Unknown item 'water'."), test.command("letmedespawn addPersistenceEnabler water"));
        assertEquals(List.of(RED + "Unknown item 'air'."), test.command("letmedespawn addPersistenceEnabler air"));
        // The duplicate check matches the two-word name as it was stored.
        assertEquals(List.of(RED + "Item 'Diamond Sword' is already a persistence enabler."),
                test.command("letmedespawn addPersistenceEnabler Diamond Sword"));

        // Removal takes the entry as it was typed and keeps the remaining one in place.
        test.command("letmedespawn removePersistenceEnabler minecraft:iron_sword");
        assertTrue(test.config().contains("persistenceEnablers:\n- Diamond Sword\n"));
        assertEquals(List.of(RED + "Item 'minecraft:iron_sword' is not a persistence enabler."),
                test.command("letmedespawn removePersistenceEnabler minecraft:iron_sword"));
    }

    @Test
    void spawnerSwitchesTakeTrueOrFalseOnly() throws Exception {
        // The switch accepts more words than true and false: off and the upper-case NO set it to
        // false, and yes sets it to true.
        assertEquals(List.of("\u00A7bStandard spawner despawn set to: false"),
                test.command("letmedespawn standardSpawnerDespawn off"));
        test.command("letmedespawn trialSpawnerDespawn NO");
        // Both keys are written, standard before trial, each now false.
        assertTrue(test.config().contains("enableStandardSpawnerDespawn: false\nenableTrialSpawnerDespawn: false\n"));
        test.command("letmedespawn trialSpawnerDespawn yes");
        assertTrue(test.info().contains("Standard spawner despawn: false\nTrial spawner despawn: true"));

        // A word the switch does not know gets the usage reply, and the file is compared whole to
        // show nothing was written.
        String before = test.config();
        assertEquals(List.of(RED + "Usage: /letmedespawn standardSpawnerDespawn <true|false>"),
                test.command("letmedespawn standardSpawnerDespawn maybe"));
        assertEquals(before, test.config());
    }

    @Test
    void reloadInfoAndUsage() throws Exception {
        // Writing the file directly and then reloading shows reload rereads disk; keys missing
        // from the file show below as an empty enabler list and standard despawn true.
        Files.writeString(test.config, "mobNames: [pig]\nenableTrialSpawnerDespawn: false\n");
        assertEquals(List.of("\u00A7bReloaded the LetMeDespawn configuration."), test.command("letmedespawn reload"));
        // The watched and despawned counts are zero because nothing has spawned on this server.
        assertEquals("""
                LetMeDespawn unknown
                Mobs kept persistent on pickup: [pig]
                Persistence enablers: []
                Standard spawner despawn: true
                Trial spawner despawn: false
                Mobs being watched: 0
                Despawned since startup that vanilla would have kept: 0""", test.info());

        List<String> usage = test.command("letmedespawn");
        // With no subcommand the reply is five usage lines, and an unknown subcommand gets the
        // very same list.
        assertEquals(5, usage.size());
        assertEquals(usage, test.command("letmedespawn frobnicate"));
    }

    @Test
    void tabCompletion() {
        PluginCommand command = test.server.getPluginCommand("letmedespawn");
        // Adding minecraft:pig first gives remove an entry to complete.
        test.command("letmedespawn add minecraft:pig");
        // Subcommands are matched by prefix, here two of them, in this order.
        assertEquals(List.of("add", "addPersistenceEnabler"), complete(command, "ad"));
        // Mob names complete as namespaced ids, and 'ite' matches no mob.
        assertEquals(List.of("minecraft:zombie"), complete(command, "add", "zom"));
        assertEquals(List.of(), complete(command, "add", "ite"));
        // Item completion ignores case and lists each id starting with diamond; 'wat' finds none,
        // agreeing with water being refused.
        assertEquals(List.of("minecraft:diamond", "minecraft:diamond_sword"),
                complete(command, "addPersistenceEnabler", "DIA"));
        assertEquals(List.of(), complete(command, "addPersistenceEnabler", "wat"));
        // remove completes from the configured list, with the entry as it was typed.
        assertEquals(List.of("minecraft:pig"), complete(command, "remove", ""));
        assertEquals(List.of("true"), complete(command, "trialSpawnerDespawn", "t"));
        // A third argument gets no suggestions.
        assertEquals(List.of(), complete(command, "add", "zombie", ""));
    }

    private List<String> complete(PluginCommand command, String... args) {
        // Completion is asked of the command directly, with a new admin whose messages are not
        // read.
        return command.tabComplete(new TestServer.Admin(new ArrayList<>()), "letmedespawn", args);
    }
}
