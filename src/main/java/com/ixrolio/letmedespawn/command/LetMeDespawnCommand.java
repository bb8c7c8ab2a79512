/*
 * Handles the /letmedespawn command and its tab completion. onCommand lowercases the first
 * argument to pick a subcommand and joins the rest into one value. For the two add subcommands it
 * checks that value against the server registries, then calls SettingsManager to change the
 * configuration. When something changes, the result is broadcast through
 * Command.broadcastCommandMessage; otherwise the sender alone gets a red reply. onTabComplete
 * offers subcommand names for the first argument. For the second it offers registry ids, which are
 * built lazily and cached in the volatile fields, or the current Settings lists, so remove only
 * suggests entries that exist.
 */
package com.ixrolio.letmedespawn.command;

import com.ixrolio.letmedespawn.config.Settings;
import com.ixrolio.letmedespawn.config.SettingsManager;
import com.ixrolio.letmedespawn.despawn.DespawnStats;
import com.ixrolio.letmedespawn.despawn.MobWatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.EntityType;

/**
 * {@code /letmedespawn} — the admin interface, with tab completion so you don't
 * have to type mob or item IDs by hand.
 */
public final class LetMeDespawnCommand implements TabExecutor {

    // Display colours.
    private static final String AQUA = "\u00A7b";
    private static final String GOLD = "\u00A76";
    private static final String RED = "\u00A7c";
    private static final String GRAY = "\u00A77";
    private static final String WHITE = "\u00A7f";

    /**
     * Kept in mixed case for display in tab completion, while onCommand matches the lowercased
     * form, so every switch label there is lowercase.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "add", "remove",
            "addPersistenceEnabler", "removePersistenceEnabler",
            "standardSpawnerDespawn", "trialSpawnerDespawn",
            "reload", "info");

    private final SettingsManager settings;
    private final MobWatcher watcher;
    private final DespawnStats stats;
    private final String version;

    /** Living entity types the server knows about, built once on first tab-complete. */
    private volatile List<String> entityIds;
    /** Item materials the server knows about, built once on first tab-complete. */
    private volatile List<String> itemIds;

    public LetMeDespawnCommand(SettingsManager settings, MobWatcher watcher,
                               DespawnStats stats, String version) {
        this.settings = settings;
        this.watcher = watcher;
        this.stats = stats;
        this.version = version;
    }

    // --- command entry point -------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after printing our own usage keeps Bukkit from also sending the usage
        // text from the plugin description.
        if (args.length == 0) {
            usage(sender, label);
            return true;
        }

        // Dispatch is case-insensitive; the mob/item value keeps its case. The add
        // checks lowercase it only for the registry lookup.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The remaining arguments are joined with spaces, so args ["add", "minecraft:zombie"] give
        // "minecraft:zombie" and ["add"] alone gives "". The trim drops spaces left by empty
        // trailing arguments.
        String value = args.length > 1 ? String.join(" ", List.of(args).subList(1, args.length)).trim() : "";

        switch (sub) {
            case "add" -> {
                // The order matters: the empty check runs first, so a missing value prints usage
                // rather than "Unknown mob ''".
                if (needsValue(sender, label, value, "add <mob>") || !isKnownEntity(sender, value)) {
                    return true;
                }
                // addMobName returns whether the list changed. The value is stored in the case the
                // sender typed, not the lowercased registry key.
                reply(sender, settings.addMobName(value),
                        AQUA + "Added '" + value + "' to LetMeDespawn configuration.",
                        "Mob '" + value + "' is already in the configuration.");
            }
            case "remove" -> {
                if (needsValue(sender, label, value, "remove <mob>")) {
                    return true;
                }
                // Removal needs no registry check, so entries the server no longer
                // knows can still be removed.
                reply(sender, settings.removeMobName(value),
                        GOLD + "Removed '" + value + "' from LetMeDespawn configuration.",
                        "Mob '" + value + "' is not in the configuration.");
            }
            // Same pattern as add, but validated against item materials instead of entity types.
            case "addpersistenceenabler" -> {
                if (needsValue(sender, label, value, "addPersistenceEnabler <item>")
                        || !isKnownItem(sender, value)) {
                    return true;
                }
                reply(sender, settings.addPersistenceEnabler(value),
                        AQUA + "Added '" + value + "' to persistence enablers.",
                        "Item '" + value + "' is already a persistence enabler.");
            }
            case "removepersistenceenabler" -> {
                if (needsValue(sender, label, value, "removePersistenceEnabler <item>")) {
                    return true;
                }
                // Like remove, there is no registry check here, so stale item names can still be
                // cleared.
                reply(sender, settings.removePersistenceEnabler(value),
                        GOLD + "Removed '" + value + "' from persistence enablers.",
                        "Item '" + value + "' is not a persistence enabler.");
            }
            // The SettingsManager path constant is what gets written; the second string is only
            // used in the usage line and the third in the broadcast.
            case "standardspawnerdespawn" ->
                    setBoolean(sender, label, value, SettingsManager.STANDARD_SPAWNER_DESPAWN,
                            "standardSpawnerDespawn", "Standard spawner despawn");
            case "trialspawnerdespawn" ->
                    setBoolean(sender, label, value, SettingsManager.TRIAL_SPAWNER_DESPAWN,
                            "trialSpawnerDespawn", "Trial spawner despawn");
            case "reload" -> {
                // Reloading rereads the config as it stands, with no registry validation of the
                // loaded names.
                settings.load();
                Command.broadcastCommandMessage(sender, AQUA + "Reloaded the LetMeDespawn configuration.");
            }
            case "info" -> info(sender);
            default -> usage(sender, label);
        }
        return true;
    }

    private void setBoolean(CommandSender sender, String label, String value,
                            String path, String name, String display) {
        // Six words are accepted in any case, so "ON" parses to true. Anything else, including an
        // empty value, yields null and prints usage without writing.
        Boolean parsed = switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes" -> true;
            case "false", "off", "no" -> false;
            default -> null;
        };
        if (parsed == null) {
            sender.sendMessage(RED + "Usage: /" + label + " " + name + " <true|false>");
            return;
        }
        settings.setBoolean(path, parsed);
        Command.broadcastCommandMessage(sender, AQUA + display + " set to: " + parsed);
    }

    private void info(CommandSender sender) {
        Settings s = settings.get();
        sender.sendMessage(AQUA + "LetMeDespawn " + WHITE + version);
        sender.sendMessage(GRAY + "Mobs kept persistent on pickup: " + WHITE + s.mobNames());
        sender.sendMessage(GRAY + "Persistence enablers: " + WHITE + s.persistenceEnablers());
        sender.sendMessage(GRAY + "Standard spawner despawn: " + WHITE + s.standardSpawnerDespawn());
        sender.sendMessage(GRAY + "Trial spawner despawn: " + WHITE + s.trialSpawnerDespawn());
        // A live count read from MobWatcher at the moment info runs.
        sender.sendMessage(GRAY + "Mobs being watched: " + WHITE + watcher.size());
        // A cumulative count from DespawnStats, separate from the per-report count that the
        // metrics chart drains.
        sender.sendMessage(GRAY + "Despawned since startup that vanilla would have kept: " + WHITE + stats.total());
    }

    private static void usage(CommandSender sender, String label) {
        sender.sendMessage(AQUA + "LetMeDespawn commands:");
        sender.sendMessage(GRAY + "/" + label + " add|remove <mob>");
        sender.sendMessage(GRAY + "/" + label + " addPersistenceEnabler|removePersistenceEnabler <item>");
        sender.sendMessage(GRAY + "/" + label + " standardSpawnerDespawn|trialSpawnerDespawn <true|false>");
        sender.sendMessage(GRAY + "/" + label + " reload|info");
    }

    /** Returns {@code true} (and sends usage) when a mutating subcommand got no value. */
    private static boolean needsValue(CommandSender sender, String label, String value, String usage) {
        if (!value.isEmpty()) {
            return false;
        }
        sender.sendMessage(RED + "Usage: /" + label + " " + usage);
        return true;
    }

    /**
     * changed is the boolean returned by the SettingsManager add or remove call. Only a real
     * change is broadcast; a no-op goes to the sender alone, in red.
     */
    private static void reply(CommandSender sender, boolean changed, String done, String unchanged) {
        if (changed) {
            Command.broadcastCommandMessage(sender, done);
        } else {
            sender.sendMessage(RED + unchanged);
        }
    }

    // --- registry validation -------------------------------------------------------

    private static boolean isKnownEntity(CommandSender sender, String id) {
        // The id is lowercased because keys must be lowercase, and NamespacedKey.fromString
        // returns null for malformed input. A bare "Zombie" becomes "zombie", which resolves in
        // the minecraft namespace.
        NamespacedKey key = NamespacedKey.fromString(id.toLowerCase(Locale.ROOT));
        if (key != null && Registry.ENTITY_TYPE.get(key) != null) {
            return true;
        }
        sender.sendMessage(RED + "Unknown mob '" + id + "'.");
        return false;
    }

    private static boolean isKnownItem(CommandSender sender, String id) {
        if (findItem(id) != null) {
            return true;
        }
        sender.sendMessage(RED + "Unknown item '" + id + "'.");
        return false;
    }

    /**
     * Tries an exact registry lookup first, then falls back to Material.matchMaterial for ids the
     * key form cannot parse.
     */
    private static Material findItem(String id) {
        NamespacedKey key = NamespacedKey.fromString(id.toLowerCase(Locale.ROOT));
        Material material = key == null ? null : Registry.MATERIAL.get(key);
        if (material == null) {
            material = Material.matchMaterial(id); // falls back to its own normalisation
        }
        // Block-only materials and air are rejected here, so they cannot become persistence
        // enablers even when the lookup finds them.
        return material != null && material.isItem() && !material.isAir() ? material : null;
    }

    // --- tab completion ------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With one argument the sender is still typing the subcommand name.
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        // Nothing is suggested past the second argument, because every subcommand takes at most
        // one value.
        if (args.length != 2) {
            return List.of();
        }
        Settings s = settings.get();
        // The suggestions for the second argument depend on the subcommand. Removals draw from the
        // current Settings lists, while additions draw from the full registries.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> filter(entityIds(), args[1]);
            case "remove" -> filter(s.mobNames(), args[1]);
            case "addpersistenceenabler" -> filter(itemIds(), args[1]);
            case "removepersistenceenabler" -> filter(s.persistenceEnablers(), args[1]);
            case "standardspawnerdespawn", "trialspawnerdespawn" ->
                    filter(List.of("true", "false"), args[1]);
            default -> List.of();
        };
    }

    /**
     * A lazy cache: if two threads see null at the same time, both build the list and the last
     * write wins. Each write is an immutable copy, and the volatile field publishes it.
     */
    private List<String> entityIds() {
        List<String> ids = entityIds;
        if (ids == null) {
            entityIds = ids = keys(Registry.ENTITY_TYPE,
                    type -> type != EntityType.UNKNOWN && type.isAlive(),
                    EntityType::getKey);
        }
        return ids;
    }

    private List<String> itemIds() {
        List<String> ids = itemIds;
        if (ids == null) {
            // Uses the same item filter as findItem, so what tab completion suggests matches what
            // addPersistenceEnabler accepts.
            itemIds = ids = keys(Registry.MATERIAL,
                    material -> material.isItem() && !material.isAir(),
                    Material::getKey);
        }
        return ids;
    }

    /**
     * Walks a registry and keeps the string key of each entry that passes include. An entry whose
     * test or key lookup throws a RuntimeException is skipped rather than failing the whole list.
     */
    private static <T> List<String> keys(Iterable<T> registry, Predicate<T> include,
                                         Function<T, NamespacedKey> key) {
        List<String> out = new ArrayList<>();
        for (T value : registry) {
            try {
                if (include.test(value)) {
                    out.add(key.apply(value).toString());
                }
            } catch (RuntimeException ignored) {
                // skip entries that fail rather than abort the whole list
            }
        }
        // Sorting with null uses natural String order. List.copyOf then makes the cached list
        // unmodifiable.
        out.sort(null);
        return List.copyOf(out);
    }

    /** Case-insensitive prefix filter over both the full id and its part after ':'. */
    private static List<String> filter(Collection<String> values, String typed) {
        // Typing "zom" matches "minecraft:zombie" through the part after the colon, while
        // "minecraft:z" matches it through the full id. Matching ignores case, but the value
        // returned keeps its stored case.
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            String lower = value.toLowerCase(Locale.ROOT);
            int colon = lower.indexOf(':');
            if (lower.startsWith(prefix) || (colon >= 0 && lower.startsWith(prefix, colon + 1))) {
                out.add(value);
            }
        }
        return out;
    }
}
