/*
 * Edits an S3-compatible storage config for the storage tab. Two radio buttons choose the
 * credential source: a credentials file with a profile, or an access key and secret key stored in
 * the config. Only the chosen source's sub-form is enabled, and switching sources clears the other
 * source's fields. A BeanBinder writes each field to the config and calls updateError on change.
 * The endpoint can also be filled from a preset list. updateError first requires both keys in
 * stored-key mode, then falls back to the binder's validation, and always calls onChange.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.S3CompatibleConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ObjectSelectDialog;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.LabeledSeparator;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.storage.S3CompatibleStorageType;
import com.ixtetra.qbackup.storage.S3Storage;
import com.ixtetra.qbackup.util.Strings;

import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

class S3CompatibleStoragePane extends StoragePaneBase {
    /**
     * Makes the two credential radio buttons mutually exclusive; its listener drives the clearing
     * behavior.
     */
    private final ToggleGroup modeGroup = new ToggleGroup();
    private final RadioButton saveKeysRadio;
    private final RadioButton credentialsFileRadio;
    /**
     * Indented under its radio button; enabled only while the credentials-file option is selected.
     */
    private final FormPane credentialsPane = new FormPane();
    private final FilePathField credentialsFileField = new FilePathField();
    private final TextField profileField = new TextField();
    /**
     * Indented under its radio button; enabled only while stored keys are selected.
     */
    private final FormPane keysPane = new FormPane();
    private final TextField accessKeyField = new TextField();
    private final PasswordInputBox secretKeyField = new PasswordInputBox();
    private final TextField endpointField = new TextField();
    /**
     * Opens a list of known storage types whose endpoint fills the endpoint field.
     */
    private final Button browseButton = new Button("...");
    private final PathField bucketField;
    private final TextField prefixField = new TextField();
    private Runnable onChange;
    /**
     * Created in bindFields; updateError relies on it, so no toggle may be selected before it
     * exists.
     */
    private BeanBinder<StorageConfig> binder;
    /**
     * Null when both the key checks and the binder validation pass.
     */
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.S3CompatibleStoragePane.";
    }

    public S3CompatibleStoragePane(
            Window owner, ProfileViewModel context,
            EditAction editAction,
            S3CompatibleConfig config,
            Runnable onChange
    ) {
        this.onChange = onChange;

        credentialsFileRadio = new RadioButton(
                translateWithPrefix("credentialsFileRadioButton")
        );

        // A blank path field shows S3Storage's credentials file path as a hint.
        credentialsFileField.getPathField().setPromptText(S3Storage.credentialsFilePath());

        // A blank profile field shows "default" as a hint.
        profileField.setPromptText("default");

        credentialsPane.setPadding(new Insets(0, 0, 0, 20));
        credentialsPane.addField(translateWithPrefix("credentialsPathLabel"), credentialsFileField);
        credentialsPane.addField(translateWithPrefix("profileNameLabel"), profileField);

        saveKeysRadio = new RadioButton(
                translateWithPrefix("saveAccessKeyAndSecretKeyRadioButton")
        );

        secretKeyField.getShowPasswordBox().setText(translateWithPrefix("showSecretAccessKey"));

        keysPane.setPadding(new Insets(0, 0, 0, 20));
        keysPane.addField(translateWithPrefix("accessKeyIdLabel"), accessKeyField, true, null);
        keysPane.addField(translateWithPrefix("secretAccessKeyLabel"), secretKeyField, true, null);

        modeGroup.getToggles().addAll(credentialsFileRadio, saveKeysRadio);

        FormPane authPane = new FormPane();
        authPane.addNode(credentialsFileRadio);
        authPane.addNode(credentialsPane);
        authPane.addNode(saveKeysRadio);
        authPane.addNode(keysPane);
        
        addNode(new LabeledSeparator(translateWithPrefix("credentialsLabel")));
        addNode(authPane);
        addSeparator();

        HBox endpointBox = new HBox(endpointField, browseButton);
        endpointBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(endpointField, Priority.ALWAYS);

        // True only in stored-key mode while either key is empty; with the credentials file chosen
        // it is always false.
        bucketField = new PathField(owner, context, config, config::getBucketName,
                saveKeysRadio.selectedProperty().and(accessKeyField.textProperty().isEmpty().or(
                        secretKeyField.getPasswordProperty().isEmpty()))
        );

        addField(translateWithPrefix("endpointLabel"), endpointBox, true, translateWithPrefix("endpointDescription"));
        addField(translateWithPrefix("bucketNameLabel"), bucketField, true, null);
        addField(translateWithPrefix("prefixLabel"), prefixField, false, translateWithPrefix("prefixDescription"));

        // bindFields selects a toggle, which already runs updateError; this call guarantees a
        // status in every case.
        bindFields(owner, editAction, config);
        updateError();
    }

    private void bindFields(Window window, EditAction editAction, S3CompatibleConfig config) {
        // Disables the sub-form of whichever source is not selected.
        keysPane.disableProperty().bind(saveKeysRadio.selectedProperty().not());
        credentialsPane.disableProperty().bind(credentialsFileRadio.selectedProperty().not());

        String credentialsFileWarning = translateWithPrefix("credentialsFileNotFound");

        // Switching the credential source clears the fields of the other one.
        modeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (credentialsFileRadio.equals(newValue)) {
                // Choosing the credentials file shows a warning on the path field and empties both
                // key fields.
                credentialsFileField.showWarning(window, credentialsFileWarning);
                accessKeyField.setText(null);
                secretKeyField.getPasswordProperty().set(null);
            } else {
                // Choosing stored keys empties the path and profile and clears the path warning by
                // passing null.
                credentialsFileField.setPath(null);
                profileField.setText(null);
                credentialsFileField.showWarning(window, null);
            }

            // Revalidates because the key checks depend on which radio button is selected.
            updateError();
        });

        browseButton.setOnAction(event -> {
            ObjectSelectDialog<S3CompatibleStorageType> dialog = new ObjectSelectDialog<>(
                    window, Arrays.asList(S3CompatibleStorageType.values())
            );

            // Cancelling the chooser leaves the endpoint unchanged; a choice overwrites it with
            // that type's endpoint.
            dialog.showAndWait().ifPresent(selected -> endpointField.setText(selected.endpoint()));
        });

        // Built after the toggle listener but before any toggle is selected, so the listener's
        // updateError call finds it.
        binder = new BeanBinder<>(config);

        binder.bindTextField(credentialsFileField.getPathField(), "credentialsPath");
        binder.bindTextField(profileField, "profileName");
        binder.bindTextField(accessKeyField, "accessKeyId");
        binder.bindStringProperty(secretKeyField.getPasswordProperty(), "secretAccessKey");
        binder.bindTextField(endpointField, "endpoint");
        binder.bindStringProperty(bucketField.textProperty(), "bucketName");
        binder.bindTextField(prefixField, "prefix");

        binder.setOnChange(this::updateError);

        // An existing project without stored keys uses the credentials file.
        if (editAction == EditAction.UPDATE
                && Strings.isBlank(accessKeyField.getText())
                && Strings.isBlank(secretKeyField.getPasswordProperty().get())) {
            // Selecting this runs the listener, which empties the already blank key fields.
            modeGroup.selectToggle(credentialsFileRadio);
        } else {
            // Every other case, including every new project, uses stored keys, and the listener
            // empties the path and profile fields that are by now bound to the config.
            modeGroup.selectToggle(saveKeysRadio);
        }
    }

    @Override
    public StorageConfig getStorageConfig() {
        return binder.getBean();
    }

    @Override
    public String getStatusMessage() {
        return error;
    }

    private void updateError() {
        // Reset first, so a fixed problem never lingers from the previous run.
        error = null;

        if (saveKeysRadio.isSelected()) {
            // The access key is checked first: with both keys blank, the error names the access
            // key.
            if (Strings.isBlank(accessKeyField.getText())) {
                error = translateWithPrefix("accessKeyIdIsEmpty");
            } else if (Strings.isBlank(secretKeyField.getPasswordProperty().get())) {
                error = translateWithPrefix("secretAccessKeyIsEmpty");
            }
        }

        // The binder's validation runs only when the key checks found nothing, so at most one
        // message is kept.
        if (error == null) {
            error = binder.getValidationMessage();
        }

        // Runs even when there is no error, so the dialog can clear an earlier summary.
        onChange.run();
    }
}
