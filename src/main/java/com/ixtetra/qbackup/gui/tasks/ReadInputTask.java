/*
 * Runs BackupStorage.deleteAll for the repository on a background thread and passes the
 * deleteBucket flag through. For each value deleteAll reports, the callback checks the cancel flag
 * and then stores the value in the shared AtomicReference, where another thread can read the
 * latest status text. The service itself returns null.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.gui.CancelFlag;
import com.ixtetra.qbackup.storage.BackupStorage;
import com.ixtetra.qbackup.store.Project;

import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ReadInputTask extends Service<Void> {

    private final Project repository;
    private final boolean deleteBucket;
    private final CancelFlag cancelFlag;
    private final AtomicReference<String> statusText;

    public ReadInputTask(Project repository, boolean deleteBucket, CancelFlag cancelFlag, AtomicReference<String> statusText) {
        this.repository = repository;
        this.deleteBucket = deleteBucket;
        this.cancelFlag = cancelFlag;
        this.statusText = statusText;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                BackupStorage.deleteAll(repository, deleteBucket, value -> {
                    cancelFlag.throwIfCancelled();
                    statusText.set(value);
                });
                return null;
            }
        };
    }
}
