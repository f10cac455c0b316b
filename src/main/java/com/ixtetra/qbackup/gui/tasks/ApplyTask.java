/*
 * Background wrapper around BackupStorage.collectStats as a JavaFX Service. Each start builds a
 * new Task from the same repository, cancel flag and TransferStats, which are handed on unchanged.
 * The task returns null, so callers learn only of completion, failure or cancellation. The cancel
 * flag is checked only when collectStats calls back.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.gui.CancelFlag;
import com.ixtetra.qbackup.storage.BackupStorage;
import com.ixtetra.qbackup.storage.TransferStats;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs BackupStorage.collectStats for the repository, with a callback that makes the long
 * operation stop when the cancel flag is set.
 */
public class ApplyTask extends Service<Void> {

    private final Project repository;
    private final CancelFlag cancelFlag;
    private final TransferStats progress;

    public ApplyTask(Project repository, CancelFlag cancelFlag, TransferStats progress) {
        this.repository = repository;
        this.cancelFlag = cancelFlag;
        this.progress = progress;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                BackupStorage.collectStats(repository, progress, () -> cancelFlag.throwIfCancelled());
                return null;
            }
        };
    }
}
