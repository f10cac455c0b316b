/*
 * Runs BackupProcess.start for the project on a background thread and passes the statistics object
 * on; the service yields no value, and an exception from the backup becomes its failure.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.h.walk.BackupProcess;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SyncTask extends Service<Void> {

    private final Project project;
    private final ProcessStatistics stats;

    public SyncTask(Project project, ProcessStatistics stats) {
        this.project = project;
        this.stats = stats;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                BackupProcess.start(project, stats);
                return null;
            }
        };
    }
}
