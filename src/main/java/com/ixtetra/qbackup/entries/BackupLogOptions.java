package com.ixtetra.qbackup.entries;

/**
 * Immutable choice of which file results a run writes to its log. The constructor order is the
 * order of the flags in a log header.
 */
public final class BackupLogOptions {

    private final boolean logCreated;
    private final boolean logUpdated;
    private final boolean logNotUpdated;
    private final boolean logFailed;

    /**
     * Arguments are all booleans, so swapping two compiles silently but changes what is logged and
     * the header order.
     */
    public BackupLogOptions(boolean logCreated, boolean logUpdated, boolean logNotUpdated, boolean logFailed) {
        this.logCreated = logCreated;
        this.logUpdated = logUpdated;
        this.logNotUpdated = logNotUpdated;
        this.logFailed = logFailed;
    }

    public boolean isLogCreated() {
        return logCreated;
    }

    public boolean isLogUpdated() {
        return logUpdated;
    }

    public boolean isLogNotUpdated() {
        return logNotUpdated;
    }

    public boolean isLogFailed() {
        return logFailed;
    }

    /**
     * False means the run writes no file results to its log.
     */
    public boolean isAnyEnabled() {
        return logCreated || logUpdated || logNotUpdated || logFailed;
    }
}
