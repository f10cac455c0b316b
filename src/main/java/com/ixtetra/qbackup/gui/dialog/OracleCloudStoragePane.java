/*
 * Builds the storage form for an Oracle cloud connection (identity domain, user name, password,
 * endpoint, container name, prefix and service instance name), each bound to the given
 * OracleCloudStorageConfig through a BeanBinder. Changes in these fields rerun updateState, which
 * stores the binder's validation message for getStatusMessage and runs the caller's onChanged
 * callback, while getStorageConfig hands back the edited config.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.OracleCloudStorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;

import javafx.scene.control.TextField;
import javafx.stage.Window;

class OracleCloudStoragePane extends StoragePaneBase {

    private final TextField identityDomainIdField = new TextField();
    private final TextField userNameField = new TextField();
    private final PasswordInputBox passwordField = new PasswordInputBox();
    private final TextField endpointField = new TextField();
    private final PathField containerChooser;
    private final TextField prefixField = new TextField();
    private final TextField serviceInstanceNameField = new TextField();

    private Runnable onChanged;
    private BeanBinder<StorageConfig> binder;
    private String errorMessage;

    @Override
    public String getKeyPrefix() {
        return "project.OracleCloudStoragePane.";
    }

    public OracleCloudStoragePane(Window parent,
        ProfileViewModel profileViewModel,
        OracleCloudStorageConfig config,
        Runnable onChanged) {
        this.onChanged = onChanged;
        passwordField.getShowPasswordBox().setText(translateWithPrefix("showPassword"));
        // The container chooser stays disabled until the connection fields are filled in
        containerChooser = new PathField(parent,
            profileViewModel,
            config,
            config::getContainerName,
            identityDomainIdField.textProperty()
                .isEmpty()
                .or(userNameField.textProperty().isEmpty())
                .or(passwordField.getPasswordProperty().isEmpty())
                .or(endpointField.textProperty().isEmpty()));
        // Only the identity domain, user name, password and endpoint feed the container chooser's
        // condition; prefix and service instance name can stay empty without affecting it.
        addField(translateWithPrefix("identityDomainIdLabel"), identityDomainIdField, true, null);
        addField(translateWithPrefix("userNameLabel"), userNameField, true, null);
        addField(translateWithPrefix("passwordLabel"), passwordField, true, null);
        addField(translateWithPrefix("endpointLabel"),
            endpointField,
            true,
            translateWithPrefix("endpointDescription"));

        addField(translateWithPrefix("containerNameLabel"), containerChooser, true, null);
        addField(translateWithPrefix("prefixLabel"),
            prefixField,
            false,
            translateWithPrefix("prefixDescription"));

        addField(translateWithPrefix("serviceInstanceNameLabel"),
            serviceInstanceNameField,
            false,
            translateWithPrefix("serviceInstanceNameDescription"));

        // bindFields must run before updateState, since updateState reads the binder it creates.
        bindFields(config);
        updateState();
    }

    private void bindFields(OracleCloudStorageConfig config) {
        binder = new BeanBinder<>(config);
        binder.bindTextField(identityDomainIdField, "identityDomainId");
        binder.bindTextField(userNameField, "userName");
        binder.bindStringProperty(passwordField.getPasswordProperty(), "password");
        binder.bindTextField(endpointField, "endpoint");
        // The container name is bound through the chooser's text property, so a chosen container
        // is stored as containerName.
        binder.bindStringProperty(containerChooser.textProperty(), "containerName");
        binder.bindTextField(prefixField, "prefix");
        binder.bindTextField(serviceInstanceNameField, "serviceInstanceName");
        binder.setOnChange(this::updateState);
    }

    @Override
    public StorageConfig getStorageConfig() {
        // Returns the binder's bean, the config passed to bindFields, with whatever the bound
        // fields have written into it.
        return binder.getBean();
    }

    @Override
    public String getStatusMessage() {
        return errorMessage;
    }

    private void updateState() {
        // Runs once at construction and again after every bound change, so the status always
        // reflects the latest edit before the caller is notified.
        errorMessage = binder.getValidationMessage();
        onChanged.run();
    }
}
