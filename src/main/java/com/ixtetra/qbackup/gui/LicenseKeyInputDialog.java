/*
 * Edits the stored license id and key for the profile, prefilled from the license file if a record
 * loads. Both text fields feed a StringBinding that checks the pair with LicenseManager.isValidKey
 * whenever either changes. The binding's text drives the warning row's visibility and, together
 * with a rule that rejects one field filled and the other empty, the OK button's disabled state.
 * On OK the converter deletes the license file when both fields are blank or saves the pair
 * otherwise. It returns an empty Optional on success or the QBackupException on failure, and null
 * for any other button.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LicenseRecord;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.storage.LicenseManager;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class LicenseKeyInputDialog extends EscapableDialog<Optional<Throwable>> {

    @Override
    public String getKeyPrefix() {
        return "LicenseKeyInputDialog.";
    }

    public LicenseKeyInputDialog(Window owner, ProfileViewModel context) {
        super(owner);

        var idField = new TextField();
        var licenseKeyField = new TextField();

        // The same path is reused by the result converter for delete or save.
        Path licensePath = context.getProfileManager().getLicenseFile();
        LicenseRecord license = LicenseManager.loadLicense(licensePath);
        // A null record leaves both fields empty, so pressing OK without typing deletes the
        // license file.
        if (license != null) {
            idField.setText(license.getId());
            licenseKeyField.setText(license.getLicenseKey());
        }

        Label validationErrorLabel = new Label();
        ImageView icon = new ImageView(Icon.SM_WARNING.getImage());
        HBox hbox = new HBox(icon, validationErrorLabel);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        hbox.setPadding(new Insets(5, 10, 0, 10));
        hbox.setSpacing(5);
        // The row is only hidden, not removed from layout, so it keeps its space while the input
        // is valid.
        hbox.visibleProperty().bind(validationErrorLabel.textProperty().isEmpty().not());

        var form = new FormPane();
        form.addField(translateWithPrefix("idLabel"), idField);
        form.addField(translateWithPrefix("licenseKeyLabel"), licenseKeyField);
        form.addNode(hbox);

        form.setPrefWidth(320);
        form.setPadding(new Insets(10));
        initStyle(StageStyle.UTILITY);
        setResizable(true);
        setTitle(translateWithPrefix("title"));

        var dialogPane = getDialogPane();
        dialogPane.setContent(form);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setMinWidth(320);

        // disable OK button if the registration is invalid, or contains errors
        dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(
                validationErrorLabel.textProperty().isNotEmpty()
                        .or(idField.textProperty().isEmpty().and(licenseKeyField.textProperty().isNotEmpty()))
                        .or(idField.textProperty().isNotEmpty().and(licenseKeyField.textProperty().isEmpty()))
        );

        // validate the registration each time it's changed
        validationErrorLabel.textProperty().bind(new StringBinding() {
            {
                // Registers both text properties as dependencies so any edit to either field
                // invalidates and recomputes the message.
                super.bind(idField.textProperty(), licenseKeyField.textProperty());
            }

            @Override
            protected String computeValue() {
                // Both fields must be non-blank before the key is checked, so a half-filled form
                // gets no message; the OK button's one-empty rule blocks that case instead.
                if (!Strings.isBlank(idField.getText()) && !Strings.isBlank(licenseKeyField.getText())) {
                    if (!LicenseManager.isValidKey(idField.getText(), licenseKeyField.getText())) {
                        return translateWithPrefix("invalidLicenseKey");
                    }
                }
                // A null text counts as empty for the isEmpty and isNotEmpty bindings, so the
                // warning hides and validation no longer disables OK.
                return null;
            }
        });

        // Deferred so the focus request runs after the current setup has finished.
        Platform.runLater(idField::requestFocus);

        setResultConverter(buttonType -> {
            if (buttonType != ButtonType.OK) {
                return null;
            }
            try {
                // Both blank means remove, for example id "" and key "" deletes the file; any
                // other pair that reaches here is saved as entered.
                if (Strings.isBlank(idField.getText()) && Strings.isBlank(licenseKeyField.getText())) {
                    LicenseManager.deleteLicense(licensePath);
                } else {
                    LicenseManager.saveLicense(new LicenseRecord(idField.getText(), licenseKeyField.getText()), licensePath);
                }
                return Optional.empty();
            } catch (QBackupException e) {
                // Failures are returned as the dialog result rather than thrown, so the caller
                // decides how to report them.
                return Optional.of(e);
            }
        });
    }

}
