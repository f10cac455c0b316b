/*
 * Shows a path field and an optional password, and when OK is pressed runs the workspace export or
 * import inside the result converter, so the file work is done as the dialog closes. The mode
 * picks the chooser kind and, through one shared suffix, the title and password description keys.
 * Saved GUI state restores the size and last path on open, and saveState writes them back when the
 * dialog hides. OK stays disabled while the path is blank, so the converter only ever sees a
 * non-blank path.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.ExportImportState;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

/**
 * Exports all projects of the workspace to one file, or imports the projects of such a file into
 * the workspace, which is saved afterwards. A blank password means no encryption. The result is
 * empty when the work is done, holds the error when it failed, and is null on cancel.
 */
public class WorkspaceExportImportDialog extends EscapableDialog<Optional<Throwable>> {

    public enum ExportImportMode {
        EXPORT, IMPORT
    }

    private final ProfileViewModel app;
    private final FilePathField pathField;
    /**
     * Set only by the result converter on OK; saveState reads it after the dialog hides to decide
     * whether the path is stored.
     */
    private boolean confirmed;

    @Override
    public String getKeyPrefix() {
        return "WorkspaceExportImportDialog.";
    }

    public WorkspaceExportImportDialog(ProfileViewModel app, ExportImportMode mode) {
        super(app.getWindow());
        this.app = app;

        boolean export = mode == ExportImportMode.EXPORT;
        // The suffix selects the mode's translation keys, e.g. title.export for EXPORT and
        // title.import for IMPORT.
        String suffix = export ? ".export" : ".import";
        setTitle(translateWithPrefix("title" + suffix));

        // Export asks for a save chooser so a new file can be named; import asks for an open
        // chooser to pick an existing file.
        pathField = new FilePathField(export ? FilePathField.Mode.SAVE : FilePathField.Mode.OPEN);
        pathField.setOwner(app.getWindow());

        PasswordInputBox passwordBox = new PasswordInputBox();
        passwordBox.getShowPasswordBox().setText(translateWithPrefix("showPassword"));

        FormPane form = new FormPane();
        form.addField(translateWithPrefix("pathLabel"), pathField, true, null);
        form.addField(translateWithPrefix("passwordLabel"), passwordBox, false, translateWithPrefix("passwordDescription" + suffix));
        form.setPadding(new Insets(10));

        setResizable(true);

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(form);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefWidth(480);

        // The binding depends on pathProperty, so OK is enabled again as soon as the path text
        // stops being blank.
        dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(
                Bindings.createBooleanBinding(() -> Strings.isBlank(pathField.getPath()), pathField.pathProperty()));

        setResultConverter(buttonType -> {
            if (buttonType != ButtonType.OK) {
                return null;
            }
            confirmed = true;
            // A blank or empty password is turned into null before it reaches the workspace.
            String password = Strings.defaultIfBlank(passwordBox.getPasswordProperty().get(), null);
            Workspace workspace = app.getProfileManager();
            try {
                if (export) {
                    // Paths.get can throw InvalidPathException for text that is not a valid path;
                    // it is caught below and returned in the result like a workspace failure.
                    workspace.writeFile(Paths.get(pathField.getPath()), password);
                } else {
                    workspace.readFile(Paths.get(pathField.getPath()), password);
                }
                // Imported projects are listed in workspace.xml only once it is saved.
                workspace.save();
                return Optional.empty();
            } catch (QBackupException | InvalidPathException e) {
                return Optional.of(e);
            }
        });

        // Registered for every way the dialog hides, so the size is saved on cancel as well as on
        // OK.
        setOnHidden(event -> saveState());
        restoreState();

        // Deferred with runLater so focus is requested after the dialog has been shown.
        Platform.runLater(pathField::requestFocus);
    }

    /**
     * The size is kept on every close, the path only when OK was pressed.
     */
    private void saveState() {
        ExportImportState state = app.getGuiState().getWorkspaceExportImportDialogState();
        state.update(this);
        if (confirmed) {
            state.setPath(pathField.getPath());
        }
    }

    /**
     * Called at the end of the constructor, after the path field exists, so the saved size and
     * path can both be applied.
     */
    private void restoreState() {
        ExportImportState state = app.getGuiState().getWorkspaceExportImportDialogState();
        state.apply(this);
        pathField.setPath(state.getPath());
    }
}
