// Stand-in server's scheduler: one queue for the Bukkit scheduler, the global region and every entity, run on the tick.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            // Any delay and period are accepted here, while Folia throws IllegalArgumentException
            // for an initial delay or period below one.
            return schedule(plugin, task, this, null, initialDelayTicks, periodTicks);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancel(plugin, this);
        }
    };
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /**
     * A period below one runs the task once. The source is the scheduler or entity the task was given to.
     */
    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, Object source, Runnable retired, long delay,
                  long period) {
        Task task = new Task(plugin, body, source, retired, tick + delay, period);
        tasks.add(task);
        return task;
    }

    /**
     * Runs the tasks whose tick has come; those scheduled meanwhile wait for a later tick.
     */
    void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > tick) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", e);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancel(Plugin plugin, Object source) {
        for (Task task : tasks) {
            if (task.plugin == plugin && task.source == source) {
                task.cancel();
            }
        }
    }

    /**
     * Stops the tasks of a removed entity and runs the retired callbacks of those that had runs to come.
     */
    void retire(Object source) {
        for (Task task : List.copyOf(tasks)) {
            if (task.source == source && task.cancel() == ScheduledTask.CancelledState.CANCELLED_BY_CALLER
                    && task.retired != null) {
                task.retired.run();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a period of zero runs the task once, while Bukkit's runTaskTimer treats zero as one
        // and repeats the task every tick.
        return schedule(plugin, scheduled -> task.run(), this, null, delay, period)::cancel;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        cancel(plugin, this);
    }

    static final class Task implements ScheduledTask {

        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final Object source;
        private final Runnable retired;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, Object source, Runnable retired, long due,
                     long period) {
            this.plugin = plugin;
            this.body = body;
            this.source = source;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            // Only CANCELLED_BY_CALLER or CANCELLED_ALREADY come back here; Folia also reports
            // ALREADY_EXECUTED for a one-shot task that has run, and NEXT_RUNS_CANCELLED for a
            // repeating task cancelled while it runs.
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
