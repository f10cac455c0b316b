/*
 * A process pane for backups. Its busy state follows the model's backupRunningProperty, and each
 * run gets a new SyncTask for the authenticated project that reports into the given statistics.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.tasks.SyncTask;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.config.ProcessPaneState;
import com.ixtetra.qbackup.store.Project;

import javafx.concurrent.Service;

class ProjectTaskPane extends ProcessPane {

    public ProjectTaskPane(ProfileViewModel appState, ProcessPaneState state) {
        super(appState, state, appState.backupRunningProperty());
    }

    @Override
    Service<Void> createService(Project authenticatedProject, ProcessStatistics stats) {
        return new SyncTask(authenticatedProject, stats);
    }
}
