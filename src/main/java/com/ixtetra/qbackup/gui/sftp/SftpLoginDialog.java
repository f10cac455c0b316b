/*
 * Modal login prompt that returns a user name and password as Credentials. The user field starts
 * with the given name, and the OK button stays disabled until the password is non-blank. On OK the
 * result converter builds Credentials with a null passphrase; any other button gives null, so
 * showAndWait yields an empty Optional on cancel.
 */
package com.ixtetra.qbackup.gui.sftp;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.util.Strings;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.StageStyle;
import javafx.stage.Window;

class SftpLoginDialog extends EscapableDialog<Credentials> {

    @Override
    public String getKeyPrefix() {
        return "sftp.SftpLoginDialog.";
    }

    SftpLoginDialog(Window window, String userName) {
        super(window);

        TextField userField = new TextField(userName);
        PasswordField passwordField = new PasswordField();

        FormPane form = new FormPane();
        form.addField(translateWithPrefix("userLabel"), userField);
        form.addField(translateWithPrefix("passwordLabel"), passwordField);
        form.setMinWidth(280);
        form.setPadding(new Insets(10));

        initStyle(StageStyle.UTILITY);
        setResizable(true);
        setTitle(translateWithPrefix("title"));

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(form);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);

        Node okButton = dialogPane.lookupButton(ButtonType.OK);
        // Disabled at the start because the password field begins empty, and the listener below
        // reacts only to later edits.
        okButton.setDisable(true);
        passwordField.textProperty().addListener((observable, oldValue, newValue) -> okButton.setDisable(Strings.isBlank(newValue)));

        setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return new Credentials(userField.getText(), passwordField.getText(), null);
            }
            else {
                return null;
            }
        });

        // Focuses the password field when a user name is given and the user field when it is null;
        // the call is deferred until after construction.
        Platform.runLater((userName == null ? userField : passwordField)::requestFocus);
    }
}
