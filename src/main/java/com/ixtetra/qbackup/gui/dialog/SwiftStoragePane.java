/*
 * Builds the OpenStack Swift storage form and binds its auth URL, project, region, user, password,
 * container and prefix fields to the given SwiftStorageConfig through a BeanBinder. The "..."
 * button fills the auth URL from a list of known Swift storage types. Each binder change reruns
 * validation and then calls the owner's onChange callback.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.config.SwiftStorageConfig;
import com.ixtetra.qbackup.gui.ObjectSelectDialog;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.storage.SwiftStorageType;

import java.util.Arrays;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

class SwiftStoragePane extends StoragePaneBase {

    private final TextField authUrl = new TextField();
    private final Button browseButton = new Button("...");
    private final TextField projectId = new TextField();
    private final TextField regionId = new TextField();
    private final TextField userId = new TextField();
    private final PasswordInputBox passwordField = new PasswordInputBox();
    private final PathField containerChooser;
    private final TextField prefix = new TextField();

    private Runnable onChange;
    private BeanBinder<StorageConfig> settingsBinder;
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.SwiftStoragePane.";
    }

    public SwiftStoragePane(Window window, ProfileViewModel app, SwiftStorageConfig config, Runnable onChange) {
        this.onChange = onChange;

        // The auth URL field grows to fill the row, and the browse button keeps its natural width
        // beside it.
        HBox authUrlPane = new HBox(authUrl, browseButton);
        authUrlPane.setAlignment(Pos.CENTER);
        HBox.setHgrow(authUrl, Priority.ALWAYS);

        passwordField.getShowPasswordBox().setText(translateWithPrefix("showPassword"));
        // The binding is true while any of the auth URL, project, region, user or password fields
        // is empty, and false only once all five are filled.
        containerChooser = new PathField(window, app, config, config::getContainerName,
                authUrl.textProperty().isEmpty().or(projectId.textProperty().isEmpty()).or(regionId.textProperty().isEmpty())
                        .or(userId.textProperty().isEmpty()).or(passwordField.getPasswordProperty().isEmpty()));

        addField(translateWithPrefix("authUrlLabel"), authUrlPane, true, null);
        addField(translateWithPrefix("projectIdLabel"), projectId, true, null);
        addField(translateWithPrefix("regionIdLabel"), regionId, true, translateWithPrefix("regionIdDescription"));
        addField(translateWithPrefix("userIdLabel"), userId, true, null);
        addField(translateWithPrefix("passwordLabel"), passwordField, true, null);
        addField(translateWithPrefix("containerNameLabel"), containerChooser, true, null);
        addField(translateWithPrefix("prefixLabel"), prefix, false, translateWithPrefix("prefixDescription"));

        bindFields(window, config);

        refreshValidation();
    }

    private void bindFields(Window window, SwiftStorageConfig config) {
        // Lists every SwiftStorageType in a selection dialog and copies the chosen type's auth URL
        // into the field; if the dialog closes without a choice, the field is left unchanged.
        browseButton.setOnAction(e -> new ObjectSelectDialog<SwiftStorageType>(window, Arrays.asList(SwiftStorageType.values())).showAndWait()
                .ifPresent(swiftStorageType -> authUrl.setText(swiftStorageType.getAuthUrl())));

        settingsBinder = new BeanBinder<>(config);
        settingsBinder.bindTextField(authUrl, "authUrl");
        settingsBinder.bindTextField(projectId, "projectId");
        settingsBinder.bindTextField(regionId, "regionId");
        settingsBinder.bindTextField(userId, "userId");
        settingsBinder.bindStringProperty(passwordField.getPasswordProperty(), "password");
        settingsBinder.bindStringProperty(containerChooser.textProperty(), "containerName");
        settingsBinder.bindTextField(prefix, "prefix");
        settingsBinder.setOnChange(this::refreshValidation);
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
