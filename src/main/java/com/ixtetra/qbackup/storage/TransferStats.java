package com.ixtetra.qbackup.storage;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Accumulates the number of stored objects and their bytes; the counters share one lock so that the
 * count and the byte total are always updated together.
 */
public class TransferStats {

    private long count;
    private long totalBytes;
    /**
     * The label is held separately from the lock, so reading or setting it never waits on
     * addObject.
     */
    private final AtomicReference<String> label = new AtomicReference<>();

    public synchronized void addObject(long nrBytes) {
        // No overflow check is done; negative byte counts are added as they are.
        this.totalBytes += nrBytes;
        this.count++;
    }

    public synchronized long getCount() {
        return this.count;
    }

    public synchronized long getTotalBytes() {
        return this.totalBytes;
    }

    public String getLabel() {
        return this.label.get();
    }

    public void setLabel(String label) {
        this.label.set(label);
    }
}
