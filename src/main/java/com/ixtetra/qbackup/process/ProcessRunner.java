package com.ixtetra.qbackup.process;

import com.ixtetra.qbackup.CancelException;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupLogOptions;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryResult;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.LogStore;
import com.ixtetra.qbackup.store.Project;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of a process: the project is prepared, the run's log is opened under its start time,
 * execute does the work, and the final state goes into the log and the history.
 */
public abstract class ProcessRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessRunner.class);

    private final Project project;
    private final ProcessType type;
    protected final ProcessStatistics stats;
    protected final BackupLogOptions logOptions;
    private LogStore.LogWriter logWriter;

    protected ProcessRunner(Project project, ProcessType type, ProcessStatistics stats, BackupLogOptions logOptions) {
        this.project = project;
        this.type = type;
        this.stats = stats;
        this.logOptions = logOptions;
    }

    /**
     * Runs execute with the prepared project. A failure is rethrown after the log and the
     * history have recorded it.
     */
    public BackupSummary run() throws QBackupException {
        // Must come before the log is opened, because the log is named by the start time.
        stats.markStarted();
        stats.setStatus(ProcessState.RUNNING);
        Throwable failure = null;
        try {
            Project prepared = Project.prepare(project);
            // Set only after prepare succeeds. If preparing or opening fails, complete records
            // nothing in the log or the history.
            logWriter = LogStore.openWriter(project.getLogsPath(), type, stats.getStartTime(), logOptions);
            execute(prepared);
        } catch (Throwable t) {
            failure = t;
            // A wrapped QBackupException reaches the caller as itself.
            if (t instanceof RuntimeException) {
                throw Errors.toChecked((RuntimeException) t);
            }
            // Errors and QBackupException pass through unchanged. Precise rethrow keeps the throws
            // clause to QBackupException.
            throw t;
        } finally {
            // Runs on both paths, so the status is final even when execute throws.
            complete(failure);
        }
        return stats;
    }

    private void complete(Throwable failure) throws QBackupException {
        ErrorCode code = ErrorCode.SUCCESS;
        String message = null;
        if (failure != null) {
            QBackupException e = Errors.toAppException(failure);
            code = e.getCode();
            message = e.getMessage();
        }
        // Only a CANCEL code counts as cancelled; every other failure is FAILED.
        stats.setStatus(failure == null ? ProcessState.SUCCEEDED
                : code == ErrorCode.CANCEL ? ProcessState.CANCELLED : ProcessState.FAILED);
        stats.markEnded();
        // No writer means preparing or opening the log failed, so there is nothing to finish.
        if (logWriter == null) {
            return;
        }
        // A cancel may leave the thread interrupted, which would stop the log's copy; the run's
        // end is recorded all the same.
        Thread.interrupted();
        try {
            logWriter.finish(code, message);
            IndexStore.write(project.getLogsPath(), type, stats);
        } catch (QBackupException e) {
            // The failure of the run itself is what the caller gets.
            if (failure == null) {
                throw e;
            }
            LOG.error("Unable to record the run", e);
        }
    }

    protected abstract void execute(Project project) throws QBackupException;

    /**
     * Counts and logs a failed file. Lambdas call this, so it throws only unchecked: a cancel
     * always, any other error when the run must stop on errors.
     */
    protected void handleFileError(Path path, Throwable t) {
        // Checked first, so a cancel is neither counted nor logged as a failed file.
        if (Errors.findCause(CancelException.class, t) != null) {
            throw Errors.unwrap(t);
        }
        stats.incrementFailed();
        QBackupException e = Errors.toAppException(t);
        LOG.debug("{}", path, t);
        // The file is counted as failed whether or not it is logged.
        if (logOptions.isLogFailed()) {
            logEntry(FileResult.FAILED, path, e.getCode(), Errors.messageForPath(e, path));
        }
        // With continue-on-error the method returns and the caller moves on to the next file.
        if (!isContinueOnError()) {
            throw Errors.classify(t);
        }
    }

    protected boolean isContinueOnError() {
        return project.getConfig().getContinueOnError();
    }

    protected void logEntry(FileResult result, Path path, ErrorCode code, String message) {
        try {
            // Only usable once run has opened the writer, that is, from within execute.
            logWriter.append(new EntryResult(System.currentTimeMillis(), result, path.toString(), code, message));
        } catch (QBackupException e) {
            throw Errors.unwrap(e);
        }
    }
}
