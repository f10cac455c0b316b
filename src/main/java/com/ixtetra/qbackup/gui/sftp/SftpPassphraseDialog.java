/*
 * Shows a resizable utility dialog with a single password field labelled with the given name. It
 * returns the typed text when OK is pressed, or null for any other button. OK starts disabled, and
 * a listener keeps it disabled while the field is empty, so an empty string is never returned.
 */
package com.ixtetra.qbackup.gui.sftp;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.util.Strings;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.StageStyle;
import javafx.stage.Window;

class SftpPassphraseDialog extends EscapableDialog<String> {

    @Override
    public String getKeyPrefix() {
        return "sftp.SftpPassphraseDialog.";
    }

    SftpPassphraseDialog(Window parent, String name) {
        super(parent);
        PasswordField passphraseField = new PasswordField();

        FormPane formPane = new FormPane();
        formPane.addField(name, passphraseField);
        formPane.setMinWidth(280);
        formPane.setPadding(new Insets(10));

        initStyle(StageStyle.UTILITY);
        setResizable(true);
        setTitle(translateWithPrefix("title"));

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(formPane);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);

        Node okButton = dialogPane.lookupButton(ButtonType.OK);
        okButton.setDisable(true);

        ChangeListener<String> validator = (observable, oldValue, newValue) -> {
            okButton.setDisable(Strings.isEmpty(newValue));
        };
        passphraseField.textProperty().addListener(validator);

        setResultConverter(buttonType -> buttonType == ButtonType.OK ? passphraseField.getText() : null);

        // Queued with runLater so the focus request runs on a later pass of the event loop rather
        // than inside the constructor, before the dialog is shown.
        Platform.runLater(passphraseField::requestFocus);
    }

}
