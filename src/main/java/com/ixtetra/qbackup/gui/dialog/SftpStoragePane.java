/*
 * Builds the SFTP storage form and binds its host, port, path, user, private key path and password
 * fields to the given StorageConfig through a BeanBinder. Each binder change reruns validation and
 * then calls the owner's onChange callback. When focus leaves the port field, any empty,
 * non-numeric or invalid value is replaced with 22.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.util.Strings;
import com.ixtetra.qbackup.util.Validators;

import javafx.scene.control.TextField;
import javafx.stage.Window;

class SftpStoragePane extends StoragePaneBase {

    private final TextField host = new TextField();
    private final TextField port = new TextField();
    private final TextField path = new TextField();
    private final TextField user = new TextField();
    private final FilePathField privateKeyChooser = new FilePathField();
    private final PasswordInputBox passwordField = new PasswordInputBox();

    private Runnable onChange;
    private BeanBinder<StorageConfig> settingsBinder;
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.SftpStoragePane.";
    }

    public SftpStoragePane(Window window, StorageConfig config, Runnable onChange) {
        this.onChange = onChange;

        // The warning message is handed to the key chooser once, at build time.
        privateKeyChooser.showWarning(window, translateWithPrefix("privateKeyFileNotFound"));
        passwordField.getShowPasswordBox().setText(translateWithPrefix("showEncryptionPassword"));

        addField(translateWithPrefix("hostLabel"), host, true, null);
        addField(translateWithPrefix("portLabel"), port, true, null);
        addField(translateWithPrefix("pathLabel"), path, true, null);
        addField(translateWithPrefix("userLabel"), user);
        addField(translateWithPrefix("privateKeyPathLabel"), privateKeyChooser);
        addField(translateWithPrefix("passwordLabel"), passwordField);

        bindFields(config);

        refreshValidation();
    }

    private void bindFields(StorageConfig storageConfig) {

        settingsBinder = new BeanBinder<>(storageConfig);
        settingsBinder.bindTextField(host, "host");
        settingsBinder.bindIntegerField(port, "port");
        settingsBinder.bindTextField(path, "path");
        settingsBinder.bindTextField(user, "user");
        settingsBinder.bindTextField(privateKeyChooser.getPathField(), "privateKeyPath");
        settingsBinder.bindStringProperty(passwordField.getPasswordProperty(), "password");
        settingsBinder.setOnChange(this::refreshValidation);

        // The listener does its work only when focus is lost; gaining focus (newValue true)
        // returns at once.
        port.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                return;
            }
            if (!Strings.isNullOrEmpty(port.getText())) {
                try {
                    Integer portInt = Integer.parseInt(port.getText());
                    // A parsed port is kept only when SftpConfig's validation rules for "port"
                    // report no message. For example, "abc" throws NumberFormatException and drops
                    // through to the reset.
                    if (Validators.validateValue(SftpConfig.class, "port", portInt) == null) {
                        return;
                    }
                } catch (NumberFormatException ignored) {
                                /* nothing to do */
                }
            }
            // Reached for empty text, unparsable text or a value that fails validation, so the
            // field is never left holding such a value after focus moves away.
            port.setText(String.valueOf(22));
        });
    }

    @Override
    public StorageConfig getStorageConfig() {
        return settingsBinder.getBean();
    }

    @Override
    public String getStatusMessage() {
        return error;
    }

    /**
     * Stores the binder's current validation message, which may be null, before notifying the
     * owner.
     */
    private void refreshValidation() {
        error = settingsBinder.getValidationMessage();
        onChange.run();
    }
}
