/*
 * Loads config.yml into a Settings record and rewrites list and boolean entries on request. Every
 * write saves the file and then runs load again, so get returns a snapshot built from what is on
 * disk. Load, setBoolean and editList are synchronized on the manager. Get reads the volatile
 * field without locking and sees either the old snapshot or the new one whole.
 */
package com.ixrolio.letmedespawn.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SettingsManager {

    public static final String MOB_NAMES = "mobNames";
    public static final String PERSISTENCE_ENABLERS = "persistenceEnablers";
    public static final String STANDARD_SPAWNER_DESPAWN = "enableStandardSpawnerDespawn";
    public static final String TRIAL_SPAWNER_DESPAWN = "enableTrialSpawnerDespawn";

    private static final String CHECK_INTERVAL = "advanced.check-interval-ticks";
    private static final String SOFT_RANGE = "advanced.enderman-despawn-range.soft";
    private static final String HARD_RANGE = "advanced.enderman-despawn-range.hard";
    private static final String METRICS = "advanced.metrics";

    // Per-tick despawn chance for an idle enderman beyond the soft range.
    private static final double VANILLA_SOFT_DESPAWN_CHANCE = 1.0 / 800.0;

    private final JavaPlugin plugin;
    private final Logger logger;
    private volatile Settings settings;

    public SettingsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public Settings get() {
        return settings;
    }

    /**
     * Writes the default file only when none exists, rereads the file from disk and rebuilds the
     * snapshot. List entries are cleaned before both the stored names and the parsed key sets are
     * made from them.
     */
    public synchronized void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        config.options().copyDefaults(true);

        List<String> mobNames = cleanList(config.getStringList(MOB_NAMES));
        List<String> enablers = cleanList(config.getStringList(PERSISTENCE_ENABLERS));

        int checkInterval = clamp(config.getInt(CHECK_INTERVAL, 20), 1, 1200);
        int softRange = clamp(config.getInt(SOFT_RANGE, 32), 0, 1024);
        // The soft range is the lower bound for the hard range, so a file with soft 64 and hard 32
        // yields hard 64. Both ranges are stored squared, so 32 becomes 1024.0.
        int hardRange = clamp(config.getInt(HARD_RANGE, 128), softRange, 1024);

        // The per-tick chance compounded over one check interval.
        double effectiveChance = 1.0 - Math.pow(1.0 - VANILLA_SOFT_DESPAWN_CHANCE, checkInterval);

        // With the default interval of 20 ticks the stored chance is 1 - (799/800)^20, about
        // 0.0247 per check.
        this.settings = new Settings(
                List.copyOf(mobNames),
                List.copyOf(enablers),
                parse(mobNames, MOB_NAMES),
                parse(enablers, PERSISTENCE_ENABLERS),
                config.getBoolean(STANDARD_SPAWNER_DESPAWN, true),
                config.getBoolean(TRIAL_SPAWNER_DESPAWN, true),
                checkInterval,
                (double) softRange * softRange,
                (double) hardRange * hardRange,
                effectiveChance,
                config.getBoolean(METRICS, true));
    }

    // ids are stored in config.yml as typed, never normalised
    public boolean addMobName(String id) {
        return editList(MOB_NAMES, set -> set.add(id));
    }

    public boolean removeMobName(String id) {
        return editList(MOB_NAMES, set -> set.remove(id));
    }

    public boolean addPersistenceEnabler(String id) {
        return editList(PERSISTENCE_ENABLERS, set -> set.add(id));
    }

    public boolean removePersistenceEnabler(String id) {
        return editList(PERSISTENCE_ENABLERS, set -> set.remove(id));
    }

    public synchronized void setBoolean(String key, boolean value) {
        plugin.getConfig().set(key, value);
        saveAndReload();
    }

    /**
     * Edits the raw list as a LinkedHashSet, which keeps file order and drops duplicates. When the
     * predicate reports no change, such as adding an id already present, nothing is written and
     * false is returned.
     */
    private synchronized boolean editList(String key, Predicate<Set<String>> edit) {
        Set<String> values = new LinkedHashSet<>(plugin.getConfig().getStringList(key));
        if (!edit.test(values)) {
            return false;
        }
        plugin.getConfig().set(key, new ArrayList<>(values));
        saveAndReload();
        return true;
    }

    private void saveAndReload() {
        plugin.saveConfig();
        load();
    }

    /**
     * Trims entries and removes null, blank and duplicate ones while keeping first order: ["
     * zombie", "zombie", ""] becomes ["zombie"].
     */
    private static List<String> cleanList(List<String> raw) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : raw) {
            if (s != null && !s.isBlank()) {
                out.add(s.trim());
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Ids are lowercased before parsing, so ZOMBIE and zombie give the same key, and an id with no
     * namespace falls under minecraft. Ids that do not parse are logged and skipped, and the
     * returned set is unmodifiable.
     */
    private Set<NamespacedKey> parse(List<String> ids, String key) {
        Set<NamespacedKey> out = new HashSet<>();
        for (String id : ids) {
            NamespacedKey parsed = NamespacedKey.fromString(id.toLowerCase(Locale.ROOT));
            if (parsed != null) {
                out.add(parsed);
            } else {
                logger.warning("Ignoring invalid id '" + id + "' in " + key);
            }
        }
        return Set.copyOf(out);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
