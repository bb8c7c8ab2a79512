// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Enderman extends Mob, Enemy {

    BlockData getCarriedBlock();

    void setCarriedBlock(BlockData blockData);
}
