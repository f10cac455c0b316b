/*
 * Finds backup snapshots that are not yet in the local index and appends them. The task reads the
 * known BACKUP ids from the index under the repository's logs path, opens storage through the view
 * model and asks it for every snapshot except those ids. Each progress callback checks the cancel
 * flag and increments the shared AtomicLong, which other threads can read. The value of
 * IndexStore.appendNew becomes the service result.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.gui.CancelFlag;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.storage.PackStore;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.Project;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ScanTask extends Service<Integer> {

    private final ProfileViewModel view;
    private final Project repository;
    private final CancelFlag cancelFlag;
    private final AtomicLong counter;

    public ScanTask(ProfileViewModel view, Project repository, CancelFlag cancelFlag, AtomicLong counter) {
        this.view = view;
        this.repository = repository;
        this.cancelFlag = cancelFlag;
        this.counter = counter;
    }

    @Override
    protected Task<Integer> createTask() {
        return new Task<Integer>() {
            @Override
            protected Integer call() throws QBackupException {
                Path path = repository.getLogsPath();
                Set<Long> existingIds = IndexStore.readIds(path, ProcessType.BACKUP);

                PackStore storage = view.openStorage(repository);
                List logs = storage.readSnapshotsExcept(existingIds, () -> {
                    cancelFlag.throwIfCancelled();
                    counter.incrementAndGet();
                });

                // Runs only after readSnapshotsExcept returns normally, so an interrupted read
                // appends nothing.
                return IndexStore.appendNew(path, ProcessType.BACKUP, logs);
            }
        };
    }
}
