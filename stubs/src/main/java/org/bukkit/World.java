// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    UUID getUID();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    void loadChunk(int x, int z);

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);
}
