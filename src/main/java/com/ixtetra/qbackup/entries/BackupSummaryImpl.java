/*
 * Immutable holder that backs BackupSummary with values fixed at construction, while all
 * serialization and ordering come from the interface defaults. Elapsed time is the only value
 * computed rather than stored.
 */
package com.ixtetra.qbackup.entries;

import com.ixtetra.qbackup.process.ProcessState;

public class BackupSummaryImpl implements BackupSummary {

    private final long startTime;
    private final long endTime;
    private final long totalSize;
    private final long writtenSize;

    private final long numFiles;
    private final long numCreated;
    private final long numUpdated;
    private final long numNotUpdated;
    private final long numFailed;

    private final EntryStatus result;
    private final ProcessState status;

    /**
     * Arguments are stored as given with no checks. The counts are not required to add up, and
     * endTime may precede startTime. toMap reads result and status, so both need to be non-null
     * before it is called.
     */
    public BackupSummaryImpl(long startTime, long endTime, long totalSize, long writtenSize,
                             long numFiles, long numCreated, long numUpdated, long numNotUpdated, long numFailed,
                             EntryStatus result, ProcessState status) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalSize = totalSize;
        this.writtenSize = writtenSize;
        this.numFiles = numFiles;
        this.numCreated = numCreated;
        this.numUpdated = numUpdated;
        this.numNotUpdated = numNotUpdated;
        this.numFailed = numFailed;
        this.result = result;
        this.status = status;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * Derived from the two stored times, so it cannot drift from them. With start 1000 and end
     * 4500 it yields 3500, and it is negative if the end is earlier.
     */
    @Override
    public long getElapsedMillis() {
        return endTime - startTime;
    }

    @Override
    public long getTotalSizeInBytes() {
        return totalSize;
    }

    @Override
    public long getWrittenSizeInBytes() {
        return writtenSize;
    }

    @Override
    public long getNumFiles() {
        return numFiles;
    }

    @Override
    public long getNumCreatedFiles() {
        return numCreated;
    }

    @Override
    public long getNumUpdatedFiles() {
        return numUpdated;
    }

    @Override
    public long getNumNotUpdatedFiles() {
        return numNotUpdated;
    }

    @Override
    public long getNumFailedFiles() {
        return numFailed;
    }

    @Override
    public EntryStatus getResult() {
        return result;
    }

    @Override
    public ProcessState getStatus() {
        return status;
    }

    /**
     * Prints pretty JSON from the interface's toText, so the printed form matches the serialized
     * summary.
     */
    @Override
    public String toString() {
        return toText(true);
    }
}
