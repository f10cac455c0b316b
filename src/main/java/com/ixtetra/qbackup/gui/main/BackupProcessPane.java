/*
 * Process pane whose worker is a RestoreTask built from the project, the job statistics and the
 * RestoreRequest given at construction. The view model's restore-running property marks whether a
 * run is in progress.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.config.ProcessPaneState;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.RestoreRequest;
import com.ixtetra.qbackup.gui.tasks.RestoreTask;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;

class BackupProcessPane extends ProcessPane {
    private RestoreRequest request;

    public BackupProcessPane(ProfileViewModel app, ProcessPaneState viewState, RestoreRequest request) {
        super(app, viewState, app.restoreRunningProperty());
        this.request = request;
    }

    @Override
    Service<Void> createService(Project project, ProcessStatistics job) {
        return new RestoreTask(project, job, request);
    }
}
