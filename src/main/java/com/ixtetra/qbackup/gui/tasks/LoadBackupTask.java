/*
 * Reads a ResultGroup through LogStore.read for a path, process type and timestamp on a background
 * thread and offers it as the service value. The parameters are fixed at construction, so a
 * restart reads the same group again.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.ResultGroup;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.LogStore;

import java.nio.file.Path;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadBackupTask extends Service<ResultGroup> {

    private final Path path;
    private final ProcessType type;
    private final long timestamp;

    public LoadBackupTask(Path path, ProcessType type, long timestamp) {
        this.path = path;
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    protected Task<ResultGroup> createTask() {
        return new Task<ResultGroup>() {
            @Override
            protected ResultGroup call() throws QBackupException {
                return LogStore.read(path, type, timestamp);
            }
        };
    }
}
