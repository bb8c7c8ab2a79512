/*
 * Counts despawns as a lifetime total and as a count since the last report; drainForReport reads
 * and resets the latter, capped at Integer.MAX_VALUE.
 */
package com.ixrolio.letmedespawn.despawn;

import java.util.concurrent.atomic.LongAdder;

public final class DespawnStats {

    private final LongAdder total = new LongAdder();
    private final LongAdder sinceReport = new LongAdder();

    void recordDespawn() {
        total.increment();
        sinceReport.increment();
    }

    public long total() {
        return total.sum();
    }

    public int drainForReport() {
        return (int) Math.min(Integer.MAX_VALUE, sinceReport.sumThenReset());
    }
}
