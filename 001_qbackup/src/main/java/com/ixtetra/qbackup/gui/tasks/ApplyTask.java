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
    private final CancelFlag progress;
    private final TransferStats source;

    public ApplyTask(Project repository, CancelFlag progress, TransferStats source) {
        this.repository = repository;
        this.progress = progress;
        this.source = source;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                BackupStorage.collectStats(repository, source, () -> progress.throwIfCancelled());
                return null;
            }
        };
    }
}
