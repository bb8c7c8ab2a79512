package com.ixrolio.letmedespawn;

import com.ixrolio.letmedespawn.command.LetMeDespawnCommand;
import com.ixrolio.letmedespawn.config.SettingsManager;
import com.ixrolio.letmedespawn.despawn.DespawnRules;
import com.ixrolio.letmedespawn.despawn.DespawnStats;
import com.ixrolio.letmedespawn.despawn.MobWatcher;
import com.ixrolio.letmedespawn.despawn.PlayerPositions;
import com.ixrolio.letmedespawn.listener.MobListener;
import com.ixrolio.letmedespawn.listener.PlayerListener;
import com.ixrolio.letmedespawn.platform.Platform;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point for LetMeDespawn.
 *
 * <p>Wires the config, the mob despawn rules, both listeners, the admin command and
 * the optional bStats metrics together. Nothing here decides <em>which</em> mobs
 * despawn — that is {@link DespawnRules}. This class only constructs the pieces and
 * hands them to the server.
 */
public final class LetMeDespawnPlugin extends JavaPlugin {

    // bStats plugin id
    private static final int BSTATS_ID = 28834;

    /**
     * Kept as fields so onDisable can reach them; either may still be null there if enabling
     * stopped early or metrics are off.
     */
    private Platform platform;
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Detected first because positions, rules, the watcher and the mob listener are all built
        // with it.
        this.platform = Platform.detect(this);

        SettingsManager settingsManager = new SettingsManager(this);
        // Loaded before anything reads settingsManager.get(), including the rules and the metrics
        // setup below.
        settingsManager.load();

        PlayerPositions positions = new PlayerPositions(platform);
        DespawnStats stats = new DespawnStats();
        DespawnRules rules = new DespawnRules(this, platform, settingsManager, positions, stats);
        MobWatcher watcher = new MobWatcher(platform, settingsManager, rules);

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new MobListener(platform, rules, watcher), this);
        pluginManager.registerEvents(new PlayerListener(positions), this);

        PluginCommand command = getCommand("letmedespawn");
        // getCommand returns null when plugin.yml declares no such command; the plugin then runs
        // without it.
        if (command != null) {
            LetMeDespawnCommand executor = new LetMeDespawnCommand(
                    settingsManager, watcher, stats, version());
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        positions.start();
        watcher.start();
        setupMetrics(settingsManager, stats);

        getLogger().info("LetMeDespawn enabled (" + platform.name() + " scheduling)");
    }

    private static String version() {
        // The implementation version comes from the jar manifest; fall back to a
        // placeholder when it is absent.
        String version = LetMeDespawnPlugin.class.getPackage().getImplementationVersion();
        return version != null ? version : "unknown";
    }

    @Override
    public void onDisable() {
        // Null when the metrics setting was off at enable.
        if (metrics != null) {
            metrics.shutdown();
        }
        if (platform != null) {
            platform.cancelAll();
        }
    }

    private void setupMetrics(SettingsManager settingsManager, DespawnStats stats) {
        // The metrics flag is read only here, at enable; a later reload does not start or stop
        // metrics.
        if (!settingsManager.get().metrics()) {
            return;
        }

        this.metrics = new Metrics(this, BSTATS_ID);

        // Each supplier calls settingsManager.get() at report time, so the charts follow reloads
        // and command changes.
        metrics.addCustomChart(new SimplePie("standard_spawner_despawn",
                () -> String.valueOf(settingsManager.get().standardSpawnerDespawn())));
        metrics.addCustomChart(new SimplePie("trial_spawner_despawn",
                () -> String.valueOf(settingsManager.get().trialSpawnerDespawn())));

        metrics.addCustomChart(new SimplePie("uses_persistence_enablers",
                () -> String.valueOf(!settingsManager.get().persistenceEnablers().isEmpty())));

        // Mobs that vanilla would have kept but we let go, counted since last report.
        metrics.addCustomChart(new SingleLineChart("despawned_mobs", stats::drainForReport));
    }
}
