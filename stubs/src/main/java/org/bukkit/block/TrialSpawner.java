// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.block;

import org.bukkit.entity.Entity;

public interface TrialSpawner extends BlockState {

    boolean isTrackingEntity(Entity entity);

    void startTrackingEntity(Entity entity);

    void stopTrackingEntity(Entity entity);
}
