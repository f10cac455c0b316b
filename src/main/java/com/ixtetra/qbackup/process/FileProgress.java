package com.ixtetra.qbackup.process;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of one file being transferred; updated by worker threads, read by the UI.
 */
public final class FileProgress {

    private final long size;
    /**
     * Atomic so several worker threads can add bytes while the UI reads without a lock.
     */
    private final AtomicLong transferred = new AtomicLong();

    FileProgress(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public long getTransferred() {
        return transferred.get();
    }

    void addTransferred(long n) {
        transferred.addAndGet(n);
    }
}
