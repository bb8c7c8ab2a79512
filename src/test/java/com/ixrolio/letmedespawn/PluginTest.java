/*
 * Checks the plugin's life cycle, how config.yml is read, and the bStats charts it reports. The
 * metrics test reads the charts through reflection: report walks from the plugin's metrics field
 * to its set of custom charts and asks each for its request JSON, so the test sees what a send
 * would contain.
 */
package com.ixrolio.letmedespawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.letmedespawn.config.Settings;
import com.ixrolio.letmedespawn.config.SettingsManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bstats.charts.CustomChart;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    @TempDir
    Path directory;

    @Test
    void enableWritesTheDefaultConfigAndDisableStopsEveryTask() throws Exception {
        TestServer test = new TestServer(directory, null);
        try (InputStream jarDefault = getClass().getResourceAsStream("/config.yml")) {
            // With no config given, the written file equals the jar's /config.yml text.
            assertEquals(new String(jarDefault.readAllBytes()), test.config());
        }
        assertTrue(test.log.contains("LetMeDespawn enabled (Bukkit scheduling)"));
        // With the default config bStats writes its own folder; with metrics: false in the next
        // test it does not.
        assertTrue(Files.exists(directory.resolve("plugins/bStats/config.yml")));

        Mob kept = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        // onDisable is called directly, and 100 ticks later the spawner zombie is still
        // persistent, so no release ran after disable.
        test.plugin.onDisable();
        test.tick(100);
        assertFalse(kept.getRemoveWhenFarAway());
    }

    @Test
    void settingsAreClampedCompoundedAndInvalidIdsLeftOut() throws Exception {
        // ' zombie ' repeats zombie with spaces, and the interval and both ranges lie outside
        // their allowed values.
        TestServer test = new TestServer(directory, """
                mobNames: [zombie, 'Not An Id', ' zombie ']
                advanced:
                  check-interval-ticks: 5000
                  enderman-despawn-range: {soft: 2000, hard: 5}
                  metrics: false
                """);
        assertTrue(test.log.contains("Ignoring invalid id 'Not An Id' in mobNames"));
        assertFalse(Files.exists(directory.resolve("plugins/bStats")));

        // A second SettingsManager reads the same file, giving the parsed Settings to inspect.
        SettingsManager manager = new SettingsManager(test.plugin);
        manager.load();
        Settings settings = manager.get();
        // ' zombie ' is left out of the names, while 'Not An Id' stays in the names but not in the
        // ids.
        assertEquals(List.of("zombie", "Not An Id"), settings.mobNames());
        assertEquals(Set.of(NamespacedKey.minecraft("zombie")), settings.mobIds());
        // 5000 is clamped to 1200, and soft 2000 and hard 5 both end at 1024, stored squared.
        assertEquals(1200, settings.checkIntervalTicks());
        assertEquals(1024.0 * 1024, settings.endermanSoftRangeSq());
        assertEquals(1024.0 * 1024, settings.endermanHardRangeSq());
        // The chance is compounded over one check: one in 800 a tick across 1200 ticks gives 1 -
        // (799/800)^1200, about 0.78.
        assertEquals(1 - Math.pow(799.0 / 800, 1200), settings.endermanSoftDespawnChance(), 1e-12);
        assertTrue(settings.standardSpawnerDespawn());
    }

    @Test
    void metricsReportTheSwitchesTheEnablersAndDespawnsSinceTheLastReport() throws Exception {
        TestServer test = new TestServer(directory, null);
        // Before any change no enabler is configured.
        assertTrue(report(test).contains("{\"chartId\":\"uses_persistence_enablers\",\"data\":{\"value\":\"false\"}}"));

        test.command("letmedespawn trialSpawnerDespawn false");
        test.command("letmedespawn addPersistenceEnabler diamond");
        Mob mob = test.fromSpawner(EntityType.ZOMBIE, 5, 5);
        test.tick(25);
        // The released spawner zombie's despawn is the one the despawned_mobs chart reports.
        test.despawn(mob);
        List<String> report = report(test);
        assertTrue(report.contains("{\"chartId\":\"standard_spawner_despawn\",\"data\":{\"value\":\"true\"}}"));
        assertTrue(report.contains("{\"chartId\":\"trial_spawner_despawn\",\"data\":{\"value\":\"false\"}}"));
        assertTrue(report.contains("{\"chartId\":\"uses_persistence_enablers\",\"data\":{\"value\":\"true\"}}"));
        assertTrue(report.contains("{\"chartId\":\"despawned_mobs\",\"data\":{\"value\":1}}"));
        // Drained by the report: a line chart with nothing new is left out of the next one.
        assertEquals(3, report(test).size());
    }

    @SuppressWarnings("unchecked")
    private static List<String> report(TestServer test) throws ReflectiveOperationException {
        Object metricsBase = field(field(test.plugin, "metrics"), "metricsBase");
        List<String> report = new ArrayList<>();
        for (CustomChart chart : (Set<CustomChart>) field(metricsBase, "customCharts")) {
            // Errors go to a handler that does nothing and logging is off; a chart with nothing to
            // send gives null and is skipped.
            Object json = chart.getRequestJsonObject((message, error) -> { }, false);
            if (json != null) {
                report.add(json.toString());
            }
        }
        return report;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
