// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface Player extends LivingEntity {

    boolean isOnline();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean getAffectsSpawning();

    void setAffectsSpawning(boolean affects);
}
