/*
 * Restores one backup of a project. It connects through the shared proxy and password handling,
 * picks a backup from the project's log entries, and hands it with the restore settings to the
 * restore runner, whose report is printed. The nested RestoreOptions parses the command line, and
 * its values are copied into the runner's own options type of the same simple name.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.h.store.RestoreRunner;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.Project;

import java.nio.file.Path;
import java.util.Comparator;

import org.kohsuke.args4j.Option;

public class RestoreCommand extends ConnectedCommand {
    private final RestoreOptions options;

    public RestoreCommand(String[] args) throws QBackupException {
        options = new RestoreOptions(args);
    }

    @Override
    public ConnectionOptions getConnectionOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        Project project = connect();

        BackupSummary backup = findBackup(project, options.getHash());

        // The runner's options type is fully qualified because the nested RestoreOptions hides its
        // simple name. The argument order is destination, file tree, overwrite, disable cache, and
        // swapping the booleans would still compile.
        String result = RestoreRunner.restoreSnapshot(
            project,
            backup,
            new com.ixtetra.qbackup.h.store.RestoreOptions(
                options.getDestination(),
                options.getRestoreFileTree(),
                options.getOverwrite(),
                options.getDisableCache()),
            new ProcessStatistics()).toText(!options.getNoFormat());

        System.out.println(result);
    }

    // Newest succeeded backup, optionally the one whose hash starts with the given prefix
    private static BackupSummary findBackup(Project project, String hash) throws QBackupException {
        return IndexStore.read(project.getLogsPath(), ProcessType.BACKUP)
            .stream()
            .sorted(Comparator.comparing(BackupSummary::getStartTime).reversed())
            .filter(b -> {
                // Backups in any state other than SUCCEEDED are never candidates, even when the
                // hash matches.
                if (b.getStatus() != ProcessState.SUCCEEDED) {
                    return false;
                }
                // Prefix match on the text of the backup's start value: with --hash ab12, an entry
                // whose text is ab12f0... is chosen, and a short prefix picks the newest of
                // several matches.
                if (hash != null && !b.getResult().getDetail().getStart().toText().startsWith(hash)) {
                    return false;
                }
                return true;
            })
            .findFirst()
            .orElseThrow(() -> new QBackupException(ErrorCode.ERROR_RESTORE_BACKUP_NOT_EXISTS));
    }

    @Override
    public CommonOptions getOptions() {
        return getConnectionOptions();
    }

    @SuppressWarnings("unused")
    static class RestoreOptions extends ConnectionOptions {
        @Option(
            name = "--hash",
            usage = "The hash of backup to be restored",
            metaVar = "<value>")
        private String hash;

        @Option(
            name = "--destination",
            usage = "The absolute path to destination folder",
            metaVar = "<value>")
        private Path destination;

        @Option(
            name = "--restore-file-tree",
            usage = "Creates file tree")
        private boolean restoreFileTree;

        @Option(
            name = "--overwrite",
            usage = "Overwrites if file exists")
        private boolean overwrite;

        @Option(
            name = "--disable-cache",
            usage = "Do not create cache")
        private boolean disableCache;

        @Option(
            name = "--no-format",
            usage = "Outputs without format")
        private boolean noFormat;

        public RestoreOptions() {
        }

        public RestoreOptions(String[] args) throws QBackupException {
            super(args);
        }

        public String getHash() {
            return hash;
        }

        public Path getDestination() {
            return destination;
        }

        public boolean getRestoreFileTree() {
            return restoreFileTree;
        }

        public boolean getOverwrite() {
            return overwrite;
        }

        public boolean getDisableCache() {
            return disableCache;
        }

        public boolean getNoFormat() {
            return noFormat;
        }
    }
}
