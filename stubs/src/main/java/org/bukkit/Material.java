// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR(true),
    WATER(false),
    DIRT(true),
    GRASS_BLOCK(true),
    TRIAL_SPAWNER(true),
    DIAMOND(true),
    DIAMOND_SWORD(true),
    IRON_SWORD(true),
    IRON_HELMET(true),
    ROTTEN_FLESH(true);

    private final boolean item;

    Material(boolean item) {
        this.item = item;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the material has an item form; block-only materials such as water have none.
     */
    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return () -> this;
    }

    /**
     * Uppercases the name, drops a minecraft: prefix and turns white space into underscores.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
