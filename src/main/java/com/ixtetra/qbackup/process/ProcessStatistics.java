package com.ixtetra.qbackup.process;

import com.ixtetra.qbackup.CancelException;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryStatus;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live totals of one run: written by the worker threads, read by the UI while the run goes on.
 * The status is RUNNING until the runner sets the final state, and the result is FAILURE until a
 * result is set, so neither is ever null.
 */
public final class ProcessStatistics implements BackupSummary {

    /**
     * Also set at construction, so the elapsed time makes sense before markStarted resets it.
     */
    private volatile long startTime = System.currentTimeMillis();
    /**
     * Zero means the run has not ended yet; getElapsedMillis depends on it.
     */
    private volatile long endTime;

    private final AtomicLong totalSize = new AtomicLong();
    private final AtomicLong writtenSize = new AtomicLong();

    private final AtomicLong numFiles = new AtomicLong();
    private final AtomicLong numCreated = new AtomicLong();
    private final AtomicLong numUpdated = new AtomicLong();
    private final AtomicLong numNotUpdated = new AtomicLong();
    private final AtomicLong numFailed = new AtomicLong();

    /**
     * A run that never sets a result reads as failed.
     */
    private volatile EntryStatus result = EntryStatus.FAILURE;
    private volatile ProcessState status = ProcessState.RUNNING;
    private volatile String currentFile;
    /**
     * Volatile so a cancel from the UI thread is seen by the workers at their next checkCancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Concurrent because workers add and remove files while the UI copies the map.
     */
    private final Map<Path, FileProgress> fileProgress = new ConcurrentHashMap<>();

    /**
     * Sets the start time to now; the start time is the id of the run's snapshot, log and
     * history entry.
     */
    public void markStarted() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Sets the end time to now; a later call moves it.
     */
    public void markEnded() {
        endTime = System.currentTimeMillis();
    }

    public void setStatus(ProcessState status) {
        this.status = status;
    }

    public void setResult(EntryStatus result) {
        this.result = result;
    }

    public void setCurrentFile(String currentFile) {
        this.currentFile = currentFile;
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public void requestCancel() {
        cancelRequested = true;
    }

    /**
     * Throws CancelException once requestCancel has been called.
     */
    public void checkCancelled() {
        if (cancelRequested) {
            // Unchecked, so it passes through lambdas. handleFileError rethrows it rather than
            // counting a failed file.
            throw new CancelException(ErrorCode.CANCEL.getMessageText());
        }
    }

    public void addBytesProcessed(long n) {
        totalSize.addAndGet(n);
    }

    /**
     * Counts bytes that reached their destination, e.g. each chunk a restore writes to a file.
     */
    public void addBytesWritten(long n) {
        writtenSize.addAndGet(n);
    }

    public void incrementFileCount() {
        numFiles.incrementAndGet();
    }

    public void incrementCreated() {
        numCreated.incrementAndGet();
    }

    public void incrementUpdated() {
        numUpdated.incrementAndGet();
    }

    public void incrementNotUpdated() {
        numNotUpdated.incrementAndGet();
    }

    public void incrementFailed() {
        numFailed.incrementAndGet();
    }

    public void startFile(Path path, long size) {
        // A second startFile for the same path replaces its progress, and the first endFile
        // removes it.
        fileProgress.put(path, new FileProgress(size));
    }

    public void endFile(Path path) {
        fileProgress.remove(path);
    }

    public void addFileBytes(Path path, long n) {
        FileProgress progress = fileProgress.get(path);
        // Bytes for a file that was never started or has already ended are dropped.
        if (progress != null) {
            progress.addTransferred(n);
        }
    }

    /**
     * A copy of the files in progress; the FileProgress values stay live.
     */
    public Map<Path, FileProgress> getFileProgress() {
        // The UI iterates the copy, so concurrent start and end calls cannot change it underneath.
        return new HashMap<>(fileProgress);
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
     * Until markEnded, the time elapsed so far.
     */
    @Override
    public long getElapsedMillis() {
        // Read once, so a markEnded between the test and the subtraction cannot mix two values.
        long end = endTime;
        // E.g. started at 1000, not ended, now 4500: 3500 ms.
        return (end != 0 ? end : System.currentTimeMillis()) - startTime;
    }

    @Override
    public long getTotalSizeInBytes() {
        return totalSize.get();
    }

    @Override
    public long getWrittenSizeInBytes() {
        return writtenSize.get();
    }

    @Override
    public long getNumFiles() {
        return numFiles.get();
    }

    @Override
    public long getNumCreatedFiles() {
        return numCreated.get();
    }

    @Override
    public long getNumUpdatedFiles() {
        return numUpdated.get();
    }

    @Override
    public long getNumNotUpdatedFiles() {
        return numNotUpdated.get();
    }

    @Override
    public long getNumFailedFiles() {
        return numFailed.get();
    }

    @Override
    public EntryStatus getResult() {
        return result;
    }

    @Override
    public ProcessState getStatus() {
        return status;
    }
}
