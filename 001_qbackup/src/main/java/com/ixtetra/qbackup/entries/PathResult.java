package com.ixtetra.qbackup.entries;

import com.ixtetra.qbackup.ErrorCode;

/**
 * Outcome for one backup target, with an error code and message.
 */
public class PathResult {

    private final BackupLogOptions target;
    private final ErrorCode statusCode;
    private final String message;

    public PathResult(BackupLogOptions target, ErrorCode statusCode, String message) {
        this.target = target;
        this.statusCode = statusCode;
        this.message = message;
    }

    public BackupLogOptions getTarget() {
        return target;
    }

    public ErrorCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
