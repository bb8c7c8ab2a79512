// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType.class);
    Registry<Material> MATERIAL = new SimpleRegistry<>(Material.class);

    T get(NamespacedKey key);

    /**
     * Every constant of an enum by its key; a constant without a key is left out.
     */
    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

        SimpleRegistry(Class<T> type) {
            for (T value : type.getEnumConstants()) {
                try {
                    values.put(value.getKey(), value);
                } catch (IllegalArgumentException noKey) {
                    // EntityType.UNKNOWN
                }
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return values.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return values.values().iterator();
        }
    }
}
