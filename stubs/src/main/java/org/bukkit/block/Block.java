// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {

    void setType(Material type);

    BlockState getState();
}
