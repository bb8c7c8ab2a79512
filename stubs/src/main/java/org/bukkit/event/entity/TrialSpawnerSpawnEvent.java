// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.block.TrialSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class TrialSpawnerSpawnEvent extends EntityEvent implements Cancellable {

    private final TrialSpawner spawner;
    private boolean cancelled;

    public TrialSpawnerSpawnEvent(Entity spawnee, TrialSpawner spawner) {
        super(spawnee);
        this.spawner = spawner;
    }

    public TrialSpawner getTrialSpawner() {
        return spawner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
