/*
 * Collects a list of absolute paths typed one per line into a text area and returns the raw text
 * when OK is pressed, or null otherwise. On every edit, a text listener splits the text into
 * non-empty lines and stores them in a list property. It also shows a warning whenever any line is
 * not an absolute path. The OK button stays disabled while the list is empty or a warning is
 * shown. The dialog's window state is read from the profile's GUI state when it is built and
 * written back when it is hidden.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.WarningBar;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class PathsInputDialog extends EscapableDialog<String> {
    /**
     * Supplies the GUI state store that holds this dialog's saved window state.
     */
    private final ProfileViewModel context;

    @Override
    public String getKeyPrefix() {
        return "project.PathsInputDialog.";
    }

    public PathsInputDialog(Window owner, ProfileViewModel context) {
        super(owner);

        this.context = context;

        setTitle(translateWithPrefix("title"));

        // Holds the cleaned line list and feeds the OK button's disable binding; a list that is
        // null or empty counts as empty.
        ListProperty<String> valueProperty = new SimpleListProperty<>();
        TextArea pathField = new TextArea();
        WarningBar messageLabel = new WarningBar();

        VBox content = new VBox();
        content.getChildren().addAll(
                new Label(translateWithPrefix("pathLabel")),
                pathField,
                messageLabel
        );
        content.setSpacing(5);
        content.setPadding(new Insets(10));

        VBox.setVgrow(pathField, Priority.ALWAYS);

        DialogPane pane = getDialogPane();
        pane.setContent(content);
        pane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);

        ((Button)pane.lookupButton(ButtonType.OK)).disableProperty().bind(
                valueProperty.emptyProperty().or(
                        messageLabel.messageProperty().isNotEmpty()
                )
        );

        // Translated once here, so the listener reuses the same string on every keystroke.
        String invalidPathMessage = translateWithPrefix("invalidPathSpecified");
        pathField.textProperty().addListener((o, oldValue, newValue) -> {
            // Blank lines are dropped before validation: "/data\n\nlogs" becomes ["/data",
            // "logs"], and "logs" is relative, so the warning appears.
            List<String> paths = Strings.splitLines(pathField.getText())
                    .stream()
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());

            valueProperty.set(FXCollections.observableArrayList(paths));
            // A null message clears the warning bar, which is what lets OK become enabled again.
            messageLabel.setMessage(filterRelative(paths).isEmpty() ? null : invalidPathMessage);
        });

        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                // Returns the unfiltered text, blank lines included, not the cleaned list, so
                // callers must split and filter it themselves.
                return pathField.getText();
            }

            return null;
        });

        setResizable(true);

        // Saving on hide records the size and position for both OK and cancel.
        setOnHidden(event -> saveState());
        restoreState();

        // Deferred so focus is requested after the dialog has been laid out and shown.
        Platform.runLater(pathField::requestFocus);
    }

    // Entries that are not absolute paths; unparsable entries count as such.
    private static List<String> filterRelative(List<String> paths) {
        return paths.stream()
                .filter(path -> {
                    try {
                        // Absoluteness follows the default file system's rules, so on Windows
                        // "/data" has no drive and counts as relative, while on Unix it is
                        // absolute.
                        return !Paths.get(path).isAbsolute();
                    } catch (InvalidPathException ignored) {
                        return true;
                    }
                })
                .collect(Collectors.toList());
    }

    private void saveState() {
        context.getGuiState().getPathsInputDialogState().update(this);
    }

    private void restoreState() {
        context.getGuiState().getPathsInputDialogState().apply(this);
    }
}
