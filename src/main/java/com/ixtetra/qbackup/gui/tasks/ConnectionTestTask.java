/*
 * Runs SftpClient.testConnection with the given configuration on a background thread; the service
 * yields no value, and any thrown exception becomes its failure cause, which SftpAuthenticator
 * reads through getException.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.l.sftp.SftpClient;
import com.ixtetra.qbackup.l.sftp.SftpConfig;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ConnectionTestTask extends Service<Void> {

    private final SftpConfig repository;

    public ConnectionTestTask(SftpConfig repository) {
        this.repository = repository;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws QBackupException {
                SftpClient.testConnection(repository);
                return null;
            }
        };
    }
}
