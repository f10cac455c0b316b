/*
 * Immutable record of one path's outcome in a run: a start time, its FileResult, the path text, an
 * error code and a message. ResultGroup gathers a list of these under one PathResult.
 */
package com.ixtetra.qbackup.entries;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.process.FileResult;

public class EntryResult {

    private final long startTime;
    private final FileResult fileResult;
    private final String path;
    private final ErrorCode statusCode;
    private final String message;

    /**
     * Values are stored without checks. The path is kept as a plain string, not as a RelativePath.
     */
    public EntryResult(long startTime,
                       FileResult fileResult, String path,
                       ErrorCode statusCode, String message) {
        this.startTime = startTime;
        this.fileResult = fileResult;
        this.path = path;
        this.statusCode = statusCode;
        this.message = message;
    }

    public long getStartTime() {
        return startTime;
    }

    public FileResult getFileResult() {
        return fileResult;
    }

    public String getPath() {
        return path;
    }

    public ErrorCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
