/*
 * Prints the recorded backups of a project as JSON, oldest first. It loads and validates the
 * project without touching proxies or the encryption password, reads the backup entries from the
 * project's logs folder, turns each summary into a map and serializes the list.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.JsonMapper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.kohsuke.args4j.Option;

public class ListBackupCommand extends BaseCommand {
    private final ListBackupOptions options;

    public ListBackupCommand(String[] args) throws QBackupException {
        options = new ListBackupOptions(args);
    }

    @Override
    public CommonOptions getOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        Project project = loadProject();

        // Sorting ascending by start time puts the oldest backup first, the reverse of the order
        // in which restore searches.
        List<BackupSummary> summaries = IndexStore.read(project.getLogsPath(), ProcessType.BACKUP)
            .stream()
            .sorted(Comparator.comparing(BackupSummary::getStartTime))
            .collect(Collectors.toList());

        List<Map<String, Object>> serialized = summaries.stream().map(BackupSummary::toMap).collect(Collectors.toList());
        // Formatting is on unless --no-format was given.
        String result = JsonMapper.toJson(serialized, true, !options.getNoFormat());

        System.out.println(result);
    }

    private Project loadProject() throws QBackupException {
        // No proxy options exist for this command; only the project's logs path on the local file
        // system is read.
        Project project = Project.load(resolvePath(options.getProject()));
        project.validate();
        return project;
    }

    @SuppressWarnings("unused")
    static class ListBackupOptions extends CommonOptions {
        /**
         * Declared here rather than inherited, because these options extend CommonOptions instead
         * of ConnectionOptions.
         */
        @Option(
            name = "--project",
            usage = "The project name",
            required = true,
            metaVar = "<value>")
        private String project;

        @Option(
            name = "--no-format",
            usage = "Outputs without format")
        private boolean noFormat;

        public ListBackupOptions() {
        }

        public ListBackupOptions(String[] args) throws QBackupException {
            super(args);
        }

        public String getProject() {
            return project;
        }

        public boolean getNoFormat() {
            return noFormat;
        }
    }
}
