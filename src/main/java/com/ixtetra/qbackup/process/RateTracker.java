package com.ixtetra.qbackup.process;

/**
 * Byte rate from successive samples of a run's elapsed time and byte total. A sample whose time
 * or bytes went backwards starts a new run.
 */
public final class RateTracker {

    private long lastMillis = -1;
    private long lastBytes;
    private long rate;

    public synchronized void update(long elapsedMillis, long bytes) {
        if (lastMillis < 0 || elapsedMillis < lastMillis || bytes < lastBytes) {
            rate = 0;
        } else if (elapsedMillis > lastMillis) {
            // E.g. 10000 bytes at 2000 ms, then 60000 at 3000 ms, gives 50000 bytes per second.
            rate = (bytes - lastBytes) * 1000 / (elapsedMillis - lastMillis);
        }
        lastMillis = elapsedMillis;
        lastBytes = bytes;
    }

    public synchronized long bytesPerSecond() {
        return rate;
    }
}
