/*
 * Forwards player joins and quits to the shared position map, so nearest-player checks see new
 * players and stop seeing departed ones.
 */
package com.ixrolio.letmedespawn.listener;

import com.ixrolio.letmedespawn.despawn.PlayerPositions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps {@link PlayerPositions} current as players come and go.
 */
public final class PlayerListener implements Listener {

    private final PlayerPositions positions;

    public PlayerListener(PlayerPositions positions) {
        this.positions = positions;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // On a non-regionized server this returns at once, since the global timer already covers
        // every online player.
        positions.track(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Drops the entry right away; the per-player task's end-callback also removes it once that
        // task stops.
        positions.forget(event.getPlayer());
    }
}
