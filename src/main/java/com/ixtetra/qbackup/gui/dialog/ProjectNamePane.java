/*
 * Provides the project-name field for the project dialog and validates it on every change. After
 * each check it stores the error, or null when the name is valid, and calls the onChange callback
 * so the owner can refresh. A blank name and a name the workspace cannot turn into a path are
 * always errors. A duplicate name, or a target directory that is not empty, is checked only when
 * adding or renaming.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;

class ProjectNamePane extends FormPane implements ProjectDialogPane {
    private final TextField nameField = new TextField();
    private final ProfileViewModel context;
    private final EditAction mode;
    private final String originalName;
    private final Runnable onChange;
    private final Workspace workspace;
    /**
     * Null means the current name is valid; it is read through getStatusMessage.
     */
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.ProjectNamePane.";
    }

    public ProjectNamePane(ProfileViewModel context, EditAction mode, String currentProjectName, Runnable onChange) {
        this.context = context;
        this.mode = mode;
        this.onChange = onChange;

        workspace = context.getProfileManager();
        originalName = currentProjectName;

        addField(translateWithPrefix("nameLabel"), nameField, true, null);

        setPadding(new Insets(10, 10, 5, 10));

        // Must run before the final updateError so that the initial text is already in the field.
        bindListeners();

        // Covers the case where setting the initial text fires no change event, as when the text
        // is unchanged.
        updateError();
    }

    private void bindListeners() {
        // Added before the text is set, so setting the initial name runs validation too.
        nameField.textProperty().addListener((observable, oldValue, newValue) -> updateError());

        if (mode == EditAction.UPDATE) {
            nameField.setText(originalName);
        } else {
            // A new project starts with a name proposed by the workspace instead of an empty
            // field.
            nameField.setText(context.getProfileManager().newProjectName());
        }

        // Deferred until the pane is shown; selecting all lets typing replace the proposed name.
        Platform.runLater(() -> {
            nameField.requestFocus();
            nameField.selectAll();
        });
    }

    @Override
    public String getStatusMessage() {
        return error;
    }

    String getProjectName() {
        // A blank field yields null, not an empty or whitespace-only name.
        return Strings.defaultIfBlank(nameField.getText(), null);
    }

    /**
     * Returns null both for a blank name and when the workspace rejects the name with
     * QBackupException.
     */
    private Path resolvePath() {
        String projectName = nameField.getText();

        if ((Strings.isBlank(projectName))) {
            return null;
        }

        try {
            return workspace.projectPath(projectName);
        } catch (QBackupException e) {
            return null;
        }
    }

    private void updateError() {
        error = computeError();
        onChange.run();
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty, then unresolvable, then
     * duplicate, then a non-empty directory.
     */
    private String computeError() {
        String projectName = nameField.getText();
        if ((Strings.isBlank(projectName))) {
            return ErrorCode.ERROR_PROJECT_NAME_IS_EMPTY.getMessageText();
        }

        Path projectPath = resolvePath();
        if (projectPath == null) {
            return ErrorCode.ERROR_PROJECT_INVALID_PROJECT_NAME.getMessageText();
        }

        // Keeping the edited project's own name skips the duplicate and directory checks; renaming
        // "docs" to "docs2" runs them for "docs2".
        if (mode == EditAction.ADD || !Objects.equals(originalName, projectName)) {
            if (workspace.hasProject(projectName)) {
                return ErrorCode.ERROR_WORKSPACE_PROJECT_ALREADY_EXISTS.getMessageText();
            }

            try {
                // The target directory must be empty; an I/O failure while checking shows the
                // exception's own message as the error.
                return FileUtils.isEmptyDir(projectPath) ? null : ErrorCode.ERROR_PROJECT_DIRECTORY_NOT_EMPTY.getMessageText();
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        return null;
    }

}
