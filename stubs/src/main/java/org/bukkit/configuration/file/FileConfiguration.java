// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values and defaults as nested maps; a dotted path walks into them.
 */
public abstract class FileConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public abstract FileConfigurationOptions options();

    public abstract String saveToString();

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    /**
     * A stored value, else the default.
     */
    public Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    public boolean isSet(String path) {
        return find(values, path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return find(values, path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean value ? value : def;
    }

    /**
     * Strings, numbers and booleans of the list as strings; anything else in it is left out.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    out.add(String.valueOf(value));
                }
            }
        }
        return out;
    }

    /**
     * A null value removes the path.
     */
    public void set(String path, Object value) {
        // A Map value is stored as a plain map, and get on that path gives the map back; Bukkit
        // turns such maps into ConfigurationSection objects and returns those.
        put(values, path, value);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public void addDefaults(Map<String, Object> defaults) {
        defaults.forEach(this::addDefault);
    }

    /**
     * What is saved: the values, over the defaults when copyDefaults is set.
     */
    Map<String, Object> saved() {
        return options().copyDefaults() ? merge(defaults, values) : values;
    }

    private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(under);
        over.forEach((key, value) -> out.put(key, value instanceof Map && out.get(key) instanceof Map
                ? merge(section(out.get(key)), section(value)) : value));
        return out;
    }

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        // The path separator is always a dot in this stub; Bukkit takes it from the options'
        // pathSeparator.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    private static void put(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(node.get(parts[i]) instanceof Map)) {
                node.put(parts[i], new LinkedHashMap<String, Object>());
            }
            node = section(node.get(parts[i]));
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object map) {
        return (Map<String, Object>) map;
    }
}
