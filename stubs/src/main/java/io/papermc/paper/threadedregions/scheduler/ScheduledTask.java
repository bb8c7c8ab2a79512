// Stand-in for the Paper 1.21 / Folia scheduler API: only the members the plugin and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    /**
     * No later run happens once this returns.
     */
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY
    }
}
