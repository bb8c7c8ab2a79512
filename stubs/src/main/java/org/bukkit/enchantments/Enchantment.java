// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.enchantments;

public abstract class Enchantment {

    public static final Enchantment VANISHING_CURSE = new Enchantment() {
    };
}
