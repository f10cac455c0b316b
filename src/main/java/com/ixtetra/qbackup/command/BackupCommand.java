/*
 * Runs a backup of the project named on the command line. Options are parsed once in the
 * constructor, connect() from the parent loads and validates the project, and the backup process
 * report is printed to standard output.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.h.walk.BackupProcess;

import org.kohsuke.args4j.Option;

public class BackupCommand extends ConnectedCommand {
    private final BackupOptions options;

    public BackupCommand(String[] args) throws QBackupException {
        options = new BackupOptions(args);
    }

    @Override
    public ConnectionOptions getConnectionOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        // The report is formatted unless --no-format was given, and a fresh statistics object is
        // passed for each run.
        String result = BackupProcess.start(connect(), new ProcessStatistics()).toText(!options.getNoFormat());
        System.out.println(result);
    }

    @Override
    public CommonOptions getOptions() {
        return getConnectionOptions();
    }

    @SuppressWarnings("unused")
    static class BackupOptions extends ConnectionOptions {
        @Option(
            name = "--no-format",
            usage = "Outputs without format")
        private boolean noFormat;

        public BackupOptions() {
        }

        public BackupOptions(String[] args) throws QBackupException {
            super(args);
        }

        public boolean getNoFormat() {
            return noFormat;
        }
    }
}
