/*
 * Asks for a single glob pattern, creating a new one when the initial value is null and editing
 * the given one otherwise. The initial value also picks the "add" or "edit" title. A string
 * binding compiles the current text as a glob on the default file system and puts any error
 * message into the label under the field. A second binding disables OK while the text is blank or
 * that label shows an error. On OK the dialog returns the field text, and on cancel it returns
 * null.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.FileSystems;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PatternInputDialog extends EscapableDialog<String> {
    @Override
    public String getKeyPrefix() {
        return "project.PatternInputDialog.";
    }

    public PatternInputDialog(Window owner, String initialValue) {
        super(owner);

        TextField nameField = new TextField(initialValue);
        Label messageLabel = new Label();

        FormPane pane = new FormPane();
        pane.addField(translateWithPrefix("patternLabel"), nameField);
        pane.addNode(messageLabel);
        pane.setPrefWidth(320.0d);
        pane.setPadding(new Insets(10));

        // Utility style gives the dialog a plain, minimal window frame.
        initStyle(StageStyle.UTILITY);
        setResizable(true);
        setTitle(translateWithPrefix(initialValue == null ? "title.add" : "title.edit"));

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(pane);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);
        // Minimum sizes keep the field and the error label from collapsing when the user shrinks
        // the resizable window.
        dialogPane.setMinHeight(180d);
        dialogPane.setMinWidth(320d);

        // Shows the glob syntax error of the entered pattern, if any.
        messageLabel.textProperty().bind(
                new StringBinding() {
                    {
                        // Registering the text property makes the label recompute on every
                        // keystroke.
                        super.bind(new Observable[]{nameField.textProperty()});
                    }
                    @Override
                    protected String computeValue() {
                        String text = nameField.getText();
                        // Blank text shows no error; OK is still disabled by the blank check in
                        // the other binding.
                        if (Strings.isBlank(text)) {
                            return null;
                        }
                        try {
                            // The matcher is built only to validate the syntax and is then
                            // discarded; an unclosed class such as "[a" throws, and its message
                            // becomes the label text.
                            FileSystems.getDefault().getPathMatcher("glob:" + text);
                        } catch (Throwable e) {
                            // Any throwable is turned into a message, so a bad pattern can never
                            // escape the binding as an exception.
                            return e.getMessage();
                        }

                        return null;
                    }
                }
        );

        dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(
                new BooleanBinding() {
                    {
                        // Depends on both the text and the error label, so OK re-evaluates after
                        // the label binding updates.
                        super.bind(new Observable[]{nameField.textProperty(), messageLabel.textProperty()});
                    }
                    @Override
                    protected boolean computeValue() {
                        // "*.tmp" gives a null label and so enables OK; an empty or
                        // whitespace-only field keeps it disabled.
                        return Strings.isBlank(nameField.getText())
                            || !Strings.isBlank(messageLabel.getText());
                    }
                }
        );

        // Deferred until the dialog is shown so the focus request takes effect.
        Platform.runLater(nameField::requestFocus);

        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return nameField.getText();
            }

            return null;
        });
    }
}
