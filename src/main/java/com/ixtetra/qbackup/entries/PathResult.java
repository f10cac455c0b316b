/*
 * Immutable carrier read through getters. ResultGroup pairs one with its list of per-entry
 * EntryResult records.
 */
package com.ixtetra.qbackup.entries;

import com.ixtetra.qbackup.ErrorCode;

/**
 * Outcome of one run, with its log options, an error code and message.
 */
public class PathResult {

    private final BackupLogOptions logOptions;
    private final ErrorCode statusCode;
    private final String message;

    /**
     * Fields are stored as given with no checks, so any of the three may be null.
     */
    public PathResult(BackupLogOptions logOptions, ErrorCode statusCode, String message) {
        this.logOptions = logOptions;
        this.statusCode = statusCode;
        this.message = message;
    }

    public BackupLogOptions getLogOptions() {
        return logOptions;
    }

    public ErrorCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
