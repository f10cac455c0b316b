/*
 * Calls RestoreRunner.restoreEntries on a background thread, with the repository and statistics
 * target fixed at construction. Entries and options are read from the request each time the task
 * runs, not when the service is built. The service yields no value, and an exception from the
 * restore becomes its failure.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.gui.RestoreRequest;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.h.store.RestoreRunner;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Restores the entries and options of a restore request into the repository. Progress is reported
 * through the given statistics object.
 */
public class RestoreTask extends Service<Void> {

    private final Project repository;
    private final ProcessStatistics target;
    private final RestoreRequest selection;

    public RestoreTask(Project repository, ProcessStatistics target, RestoreRequest selection) {
        this.repository = repository;
        this.target = target;
        this.selection = selection;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                RestoreRunner.restoreEntries(repository, selection.getEntries(), selection.getOptions(), target);
                return null;
            }
        };
    }
}
