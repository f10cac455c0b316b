package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.config.ProcessPaneState;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.RestoreRequest;
import com.ixtetra.qbackup.gui.tasks.RestoreTask;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;

/**
 * Process pane that runs a RestoreTask built from the given request.
 */
class RestoreProcessPane extends ProcessPane {
    private RestoreRequest request;

    public RestoreProcessPane(ProfileViewModel app, ProcessPaneState viewState, RestoreRequest request) {
        super(app, viewState, app.restoreRunningProperty());
        this.request = request;
    }

    @Override
    Service<Void> createService(Project project, ProcessStatistics job) {
        return new RestoreTask(project, job, request);
    }
}
