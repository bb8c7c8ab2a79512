// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {

    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    Set<String> getScoreboardTags();

    boolean hasMetadata(String metadataKey);

    String getCustomName();

    void setCustomName(String name);

    boolean isInsideVehicle();

    PersistentDataContainer getPersistentDataContainer();

    EntityScheduler getScheduler();
}
