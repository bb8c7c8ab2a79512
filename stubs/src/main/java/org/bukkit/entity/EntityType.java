// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ZOMBIE(true),
    SKELETON(true),
    ENDERMAN(true),
    PIG(true),
    PLAYER(true),
    ITEM(false),
    UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    /**
     * @throws IllegalArgumentException for UNKNOWN, which has no key
     */
    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) {
            throw new IllegalArgumentException("EntityType.UNKNOWN does not have a key");
        }
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAlive() {
        return alive;
    }
}
