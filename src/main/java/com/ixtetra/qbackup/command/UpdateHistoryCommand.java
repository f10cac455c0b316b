/*
 * Adds to the project's backup log the snapshots that storage reports beyond the IDs already
 * logged, then prints a count kept by a callback during the scan. The known IDs are read from the
 * logs first, then the storage is opened and scanned, and the new entries are appended to the same
 * log.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.storage.PackStore;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.Project;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class UpdateHistoryCommand extends ConnectedCommand {
    private final UpdateHistoryOptions options;

    public UpdateHistoryCommand(String[] args) throws QBackupException {
        options = new UpdateHistoryOptions(args);
    }

    @Override
    public ConnectionOptions getConnectionOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        Project project = Project.prepare(connect());

        Path logPath = project.getLogsPath();
        Set existingIds = IndexStore.readIds(logPath, ProcessType.BACKUP);

        // An AtomicLong gives the method reference a mutable counter; it is read only after the
        // store is closed.
        AtomicLong updated = new AtomicLong();
        try (PackStore store = PackStore.open(project, null)) {
            // A null store means no storage spec was found; try-with-resources accepts a null
            // resource and does not call close on it.
            if (store == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND);
            }

            IndexStore.appendNew(logPath, ProcessType.BACKUP, store.readSnapshotsExcept(existingIds, updated::incrementAndGet));
        }

        System.out.println("Updated count: " + updated.get());
    }

    @Override
    public CommonOptions getOptions() {
        return getConnectionOptions();
    }

    @SuppressWarnings("unused")
    static class UpdateHistoryOptions extends ConnectionOptions {
        public UpdateHistoryOptions() {
        }

        public UpdateHistoryOptions(String[] args) throws QBackupException {
            super(args);
        }
    }
}
