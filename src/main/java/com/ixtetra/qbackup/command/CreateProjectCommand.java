/*
 * Creates a new project in the workspace from a template for the chosen storage type and prints
 * the path of its config file. Unlike the connected commands, it loads nothing and sets no
 * proxies; the project name and the storage type are both required options.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.store.Project;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.kohsuke.args4j.Option;

@SuppressWarnings("WeakerAccess")
public class CreateProjectCommand extends BaseCommand {
    private final CreateProjectOptions options;

    public CreateProjectCommand(String[] args) throws QBackupException {
        options = new CreateProjectOptions(args);
    }

    @Override
    public CommonOptions getOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        // The project path is resolved first, so a bad --workspace is reported before an unknown
        // storage type.
        Path path = resolvePath(options.getProject());

        // The input is lowercased and then compared exactly with each type ID, so "--storage SFTP"
        // is looked up as "sftp"; the first match wins.
        String storageTypeName = options.getStorage().toLowerCase();
        StorageType storageType = Stream.of(StorageType.values())
            .filter(r -> r.getTypeId().equals(storageTypeName))
            .findFirst()
            .orElseThrow(() -> new QBackupException(ErrorCode.ERROR_CLI_UNSUPPORTED_STORAGE, options.getStorage()));

        Project project = Project.create(path, ProjectConfig.template(storageType));

        System.out.println(project.getConfigPath());
    }

    @SuppressWarnings("unused")
    static class CreateProjectOptions extends CommonOptions {
        @Option(
            name = "--project",
            usage = "The project name",
            metaVar = "<value>",
            required = true)
        private String project;

        @Option(
            name = "--storage",
            usage = "The type of storage: local|sftp|s3|google|azure|oracle|rackspace|b2|s3-compatible|swift",
            metaVar = "<value>",
            required = true)
        private String storage;

        public CreateProjectOptions() {
        }

        public CreateProjectOptions(String[] args) throws QBackupException {
            super(args);
        }

        public String getProject() {
            return project;
        }

        public String getStorage() {
            return storage;
        }
    }
}
