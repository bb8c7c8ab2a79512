// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    /**
     * The material of the item that places this block.
     */
    Material getPlacementMaterial();
}
