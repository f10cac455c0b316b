/*
 * Represents a backup project directory: an absolute path holding project.xml with a
 * ProjectConfig, plus index and logs subdirectories. Static methods handle the directory as a
 * whole (existence check, load, create, save, move, copy, delete), each turning IO failures into a
 * QBackupException with a specific error code. Each Project holds its own clone of the config.
 * prepare validates a project and returns a copy with thread counts and storage defaults filled
 * in, leaving the original's config unchanged.
 */
package com.ixtetra.qbackup.store;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.storage.StorageException;
import com.ixtetra.qbackup.util.Validators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class Project {
    /**
     * Default thread counts, fixed at class load from the processor count. applyDefaults uses them
     * when the config asks for 0 threads.
     */
    public static final int localThreads = Runtime.getRuntime().availableProcessors();
    public static final int storageThreads = Runtime.getRuntime().availableProcessors();
    private final Path projectPath;
    private final ProjectConfig config;

    private Project(Path projectPath, ProjectConfig config) {
        this.projectPath = projectPath;
        // Cloned so that later changes to the caller's config object do not reach this project.
        this.config = config.clone();
    }

    public Project copy() {
        // The constructor clones again, so the copy gets a config instance separate from this
        // project's.
        return new Project(projectPath, config.clone());
    }

    public static boolean exists(Path projectPath) {
        // A project counts as existing when project.xml is present, whatever the state of the
        // index or logs directories.
        return Files.exists(configPath(projectPath));
    }

    public static Project load(Path projectPath) throws QBackupException {
        // The absolute check comes first, so a relative path that also does not exist reports
        // ERROR_PROJECT_PATH_NOT_ABSOLUTE. Errors from ProjectConfig.load propagate unchanged.
        if (!projectPath.isAbsolute()) {
            throw new QBackupException(ERROR_PROJECT_PATH_NOT_ABSOLUTE);
        } else if (!Files.exists(projectPath)) {
            throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_FOUND);
        }

        ProjectConfig config = ProjectConfig.load(configPath(projectPath));
        return new Project(projectPath, config);
    }

    /**
     * An existing path must be an empty directory. A missing path passes straight to config.save.
     * Unlike load, this method does not require an absolute path.
     */
    public static Project create(Path projectPath, ProjectConfig config) throws QBackupException {
        if (Files.exists(projectPath)) {
            if (!Files.isDirectory(projectPath)) {
                throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_DIRECTORY,
                      projectPath.toString());
            }

            try {
                if (!FileUtils.isEmptyDir(projectPath)) {
                    throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_EMPTY,
                          projectPath.toString());
                }
            } catch (IOException e) {
                throw new QBackupException(ERROR_IO, e);
            }
        }

        // The config is written before the Project is built, so a failed save returns no Project.
        config.save(configPath(projectPath));
        return new Project(projectPath, config);
    }

    /**
     * Unlike create, this overwrites the config without checking the directory's state or
     * contents.
     */
    public static Project save(Path projectPath, ProjectConfig config) throws QBackupException {
        config.save(configPath(projectPath));
        return new Project(projectPath, config);
    }

    public static void move(Path source, Path target) throws QBackupException {
        if (!Files.exists(source)) {
            throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_FOUND);
        }

        try {
            // Emptiness is checked before anything moves, so a non-empty target leaves the source
            // untouched.
            if (!FileUtils.isEmptyDir(target)) {
                throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_EMPTY);
            }

            // Only index, logs and project.xml are moved, one by one into target, and missing ones
            // are skipped. The source directory is then removed through deleteEmptyDirectory.
            for (ProjectDirectory file : ProjectDirectory.values()) {
                Path path = source.resolve(file.dirName);
                if (Files.exists(path)) {
                    FileUtils.moveTree(path, target);
                }
            }

            FileUtils.deleteEmptyDirectory(source);
        } catch (IOException e) {
            throw new QBackupException(ERROR_PROJECT_UNABLE_TO_MOVE, e);
        }
    }

    /**
     * Copies only project.xml, so the new project starts without index or logs. A source without
     * project.xml yields just the target directory. An existing target config makes Files.copy
     * fail, which is reported as ERROR_PROJECT_UNABLE_TO_COPY.
     */
    public static void copy(Path source, Path target) throws QBackupException {
        if (!Files.exists(source)) {
            throw new QBackupException(ERROR_PROJECT_DIRECTORY_NOT_FOUND);
        }

        Path sourceCfg = configPath(source);

        try {
            FileUtils.createDirectories(target);

            if (Files.exists(sourceCfg)) {
                Files.copy(sourceCfg, configPath(target));
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_PROJECT_UNABLE_TO_COPY, e);
        }
    }

    public static void delete(Path projectPath) throws QBackupException {
        try {
            // Deletes index, logs and project.xml where present, then the directory itself. The
            // project path is not checked for existence first.
            for (ProjectDirectory file : ProjectDirectory.values()) {
                Path path = projectPath.resolve(file.dirName);

                if (Files.exists(path)) {
                    FileUtils.deleteTree(path, p -> {});
                }
            }

            FileUtils.deleteEmptyDirectory(projectPath);
        } catch (IOException e) {
            throw new QBackupException(ERROR_PROJECT_UNABLE_TO_DELETE, e);
        }
    }

    /**
     * Validation runs on the original, and defaults are applied only to the copy. The argument's
     * config therefore keeps its own values, while the returned project has zero thread counts
     * replaced and storage defaults set.
     */
    public static Project prepare(Project project) throws QBackupException {
        project.validateConfig();
        Project newProject = project.copy();
        newProject.applyDefaults();

        return newProject;
    }

    private void validateConfig() throws QBackupException {
        // The encryptionPassword property is checked on its own. A failure there raises
        // StorageException carrying the property path, not a message.
        String path = Validators.firstInvalidProperty(this.config,
              Arrays.asList("encryptionPassword"));
        if (path != null) {
            throw new StorageException(ERROR_PROJECT_CONFIG_VALIDATION, path);
        }

        // Checked only after the encryptionPassword check passes, so a bad password is reported
        // even when other properties are also invalid.
        String message = Validators.validationMessage(this.config);
        if (message != null) {
            throw new QBackupException(ERROR_PROJECT_CONFIG_VALIDATION, message);
        }
    }

    public void validate() throws QBackupException {
        // Uses Validators.beanMessage, a separate check from the two that prepare runs. Both
        // report through ERROR_PROJECT_CONFIG_VALIDATION with a message.
        String message = Validators.beanMessage(this.config);
        if (message != null) {
            throw new QBackupException(ERROR_PROJECT_CONFIG_VALIDATION, message);
        }
    }

    private void applyDefaults() {
        ProjectConfig config = this.config;
        // Zero means use the default. For example, on an 8-processor machine maxLocalThreads 0
        // becomes 8, while a configured 4 stays 4.
        if (config.getMaxLocalThreads() == 0) {
            config.setMaxLocalThreads(localThreads);
        }

        if (config.getMaxStorageThreads() == 0) {
            config.setMaxStorageThreads(storageThreads);
        }

        // Storage defaults depend on the workspace containing this project, which is found from
        // the project path.
        Path workspace = Workspace.workspaceOf(this.projectPath);
        config.getStorageConfig().setDefaults(workspace);
    }

    public ProjectConfig getConfig() {
        // Returns the held config itself, not a clone, so changes made through it alter this
        // project.
        return this.config;
    }

    public void deleteLogs() throws QBackupException {
        Path logPath = getLogsPath();
        try {
            // A missing directory is not an error. Nothing is reported per deleted path.
            if (FileUtils.exists(logPath)) {
                FileUtils.deleteTree(logPath, path -> {});
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_PROJECT_UNABLE_TO_DELETE_LOG, e);
        }
    }

    public void deleteIndex() throws QBackupException {
        Path indexPath = getIndexPath();
        try {
            if (FileUtils.exists(indexPath)) {
                FileUtils.deleteTree(indexPath, path -> {});
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_PROJECT_UNABLE_TO_DELETE_INDEX, e);
        }
    }

    public Path getPath() {
        return projectPath;
    }

    public Path getConfigPath() {
        return configPath(projectPath);
    }

    public Path getIndexPath() {
        return projectPath.resolve(ProjectDirectory.INDEX.dirName);
    }

    public Path getLogsPath() {
        return projectPath.resolve(ProjectDirectory.LOGS.dirName);
    }

    public static Path configPath(Path projectPath) {
        return projectPath.resolve(ProjectDirectory.CONFIG.dirName);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Entries that make up a project on disk. move and delete walk all three, and CONFIG's dirName
     * is a file name rather than a directory.
     */
    private enum ProjectDirectory {
        INDEX("index"), LOGS("logs"), CONFIG("project.xml");

        private final String dirName;

        ProjectDirectory(String dirName) {
            this.dirName = dirName;
        }
    }
}
