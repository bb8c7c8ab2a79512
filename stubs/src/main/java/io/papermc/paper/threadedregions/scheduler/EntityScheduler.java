// Stand-in for the Paper 1.21 / Folia scheduler API: only the members the plugin and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks while the entity is in a world. Once it is removed its tasks stop and their retired callbacks
 * run; scheduling on a removed entity gives null.
 */
public interface EntityScheduler {

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);
}
