/*
 * Base for the CLI commands: subclasses supply execute() and their parsed options, and this class
 * turns the --workspace option into the folder that project names are resolved against.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class BaseCommand {
    public abstract void execute() throws QBackupException;

    public abstract CommonOptions getOptions();

    public Path resolvePath(String projectName) throws QBackupException {
        return Workspace.projectPath(getWorkspacePath(), projectName);
    }

    public Path getWorkspacePath() throws QBackupException {
        String workspace = getOptions().getWorkspace();
        // Without --workspace, or with only blanks, the default qBackup folder is used instead of
        // failing.
        if (Strings.isBlank(workspace)) {
            return Workspace.getQbackupDir();
        }
        Path workspacePath;
        try {
            workspacePath = Paths.get(workspace);
        } catch (InvalidPathException e) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_INVALID_PATH, e);
        }

        // A relative value such as "ws" is refused rather than resolved against the current
        // directory.
        if (!workspacePath.isAbsolute()) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_PATH_NOT_ABSOLUTE);
        }

        return workspacePath;
    }
}
