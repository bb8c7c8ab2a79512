// Stand-in for the Paper 1.21 API: only the members the plugin, bStats and the stand-in server call.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    PluginManager getPluginManager();

    /**
     * Folia has no such scheduler and throws UnsupportedOperationException.
     */
    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
