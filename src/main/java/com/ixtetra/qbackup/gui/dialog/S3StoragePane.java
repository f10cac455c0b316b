/*
 * Builds the Amazon S3 storage form and keeps an S3Config in step with it through a BeanBinder.
 * The user chooses between a credentials file with a profile name and keys typed into the form;
 * switching the choice clears the other group's fields. Region, storage class and encryption combo
 * boxes each get a blank first item, and a pair of static converters maps between the stored
 * strings and the combo items. Each binder change or toggle switch reruns refreshValidation, which
 * stores the first error and then calls the owner's onChange callback.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.SSEAlgorithm;
import com.amazonaws.services.s3.model.StorageClass;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.LabeledSeparator;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.config.S3Config;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.resources.I18n;
import com.ixtetra.qbackup.storage.S3Storage;
import com.ixtetra.qbackup.util.Strings;

import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Window;

class S3StoragePane extends StoragePaneBase {

    /**
     * Holds the two credential radio buttons, so exactly one credential source is selected once
     * bindFields has run.
     */
    private final ToggleGroup toggleGroup = new ToggleGroup();

    private final RadioButton credentialsFileRadio;
    private final FormPane credentialsPane = new FormPane();
    private final FilePathField credentialsPathChooser = new FilePathField();
    private final TextField profileName = new TextField();

    private final RadioButton saveKeysRadio;
    private final FormPane keysPane = new FormPane();
    private final TextField accessKeyId = new TextField();
    private final PasswordInputBox secretKeyField = new PasswordInputBox();

    /**
     * Built in the constructor rather than at the field, because its disable binding reads
     * saveKeysRadio, accessKeyId and secretKeyField, which must already exist.
     */
    private final PathField bucketChooser;
    private final TextField prefix = new TextField();
    private final ComboBox<String> region = new ComboBox<>();
    private final ComboBox<StorageClassOption> storageClass = new ComboBox<>();
    private final ComboBox<String> serverSideEncryption = new ComboBox<>();
    private final TextField endpoint = new TextField();

    private Runnable onChange;
    private BeanBinder<StorageConfig> settingsBinder;
    /**
     * Last message from refreshValidation, or null when every check passed; getStatusMessage
     * returns it.
     */
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.S3StoragePane.";
    }

    public S3StoragePane(Window window, ProfileViewModel app, EditAction mode, S3Config config, Runnable onChange) {
        this.onChange = onChange;

        credentialsFileRadio = new RadioButton(translateWithPrefix("credentialsFileRadioButton"));
        credentialsPathChooser.getPathField().setPromptText(S3Storage.credentialsFilePath());
        profileName.setPromptText("default");
        // A 20-pixel left inset sets each field group under its radio button.
        credentialsPane.setPadding(new Insets(0, 0, 0, 20));
        credentialsPane.addField(translateWithPrefix("credentialsPathLabel"), credentialsPathChooser);
        credentialsPane.addField(translateWithPrefix("profileNameLabel"), profileName);

        saveKeysRadio = new RadioButton(translateWithPrefix("saveAccessKeyAndSecretKeyRadioButton"));
        secretKeyField.getShowPasswordBox().setText(translateWithPrefix("showSecretAccessKey"));
        keysPane.setPadding(new Insets(0, 0, 0, 20));
        keysPane.addField(translateWithPrefix("accessKeyIdLabel"), accessKeyId, true, null);
        keysPane.addField(translateWithPrefix("secretAccessKeyLabel"), secretKeyField, true, null);

        toggleGroup.getToggles().addAll(credentialsFileRadio, saveKeysRadio);
        FormPane credentialsFormPane = new FormPane();
        credentialsFormPane.addNode(credentialsFileRadio);
        credentialsFormPane.addNode(credentialsPane);
        credentialsFormPane.addNode(saveKeysRadio);
        credentialsFormPane.addNode(keysPane);

        // The binding is true only while the keys option is selected and either key field is
        // empty; it goes false as soon as both keys are filled or the credentials file option is
        // chosen.
        bucketChooser = new PathField(window, app, config, config::getBucketName,
                saveKeysRadio.selectedProperty().and(accessKeyId.textProperty().isEmpty()
                        .or(secretKeyField.getPasswordProperty().isEmpty())));
        region.setMaxWidth(Double.MAX_VALUE);
        storageClass.setMaxWidth(Double.MAX_VALUE);
        serverSideEncryption.setMaxWidth(Double.MAX_VALUE);

        addNode(new LabeledSeparator(translateWithPrefix("credentialsLabel")));
        addNode(credentialsFormPane);

        addSeparator();

        addField(translateWithPrefix("bucketNameLabel"), bucketChooser, true, null);
        addField(translateWithPrefix("prefixLabel"), prefix, false, translateWithPrefix("prefixDescription"));
        addField(translateWithPrefix("regionLabel"), region, false, translateWithPrefix("regionDescription"));
        addField(translateWithPrefix("storageClassLabel"), storageClass, false, translateWithPrefix("storageClassDescription"));
        addField(translateWithPrefix("serverSideEncryptionComboBox"), serverSideEncryption, false, translateWithPrefix("serverSideEncryptionDescription"));
        addField(translateWithPrefix("endpointLabel"), endpoint, false, translateWithPrefix("endpointDescription"));

        bindFields(window, mode, config);
        refreshValidation();
    }

    private void bindFields(Window window, EditAction mode, S3Config settings) {

        // Only the group whose radio is selected stays enabled.
        keysPane.disableProperty().bind(saveKeysRadio.selectedProperty().not());
        credentialsPane.disableProperty().bind(credentialsFileRadio.selectedProperty().not());

        String credentialsFileNotFound = translateWithPrefix("credentialsFileNotFound");

        // Switching to the credentials file clears both keys and shows the file warning; switching
        // to keys clears the file path and profile name and removes the warning, so the saved
        // config never mixes the two credential sources.
        toggleGroup.selectedToggleProperty().addListener((e, oldValue, newValue) -> {
            if (credentialsFileRadio.equals(newValue)) {
                credentialsPathChooser.showWarning(window, credentialsFileNotFound);
                accessKeyId.setText(null);
                secretKeyField.getPasswordProperty().set(null);

            } else {
                credentialsPathChooser.setPath(null);
                profileName.setText(null);
                credentialsPathChooser.showWarning(window, null);
            }
            refreshValidation();
        });

        // The toggle listener calls refreshValidation, which reads settingsBinder, so the binder
        // has to exist before any toggle is selected below.
        settingsBinder = new BeanBinder<>(settings);
        settingsBinder.bindTextField(credentialsPathChooser.getPathField(), "credentialsPath");
        settingsBinder.bindTextField(profileName, "profileName");
        settingsBinder.bindTextField(accessKeyId, "accessKeyId");
        settingsBinder.bindStringProperty(secretKeyField.getPasswordProperty(), "secretAccessKey");
        settingsBinder.bindStringProperty(bucketChooser.textProperty(), "bucketName");
        settingsBinder.bindTextField(prefix, "prefix");
        settingsBinder.bindTextField(endpoint, "endpoint");
        settingsBinder.setOnChange(this::refreshValidation);

        // When an existing profile has neither key filled in, the credentials file option is
        // chosen; a new profile, or one that has a key, starts on the keys option. The check reads
        // the bound fields, so it has to run after the bindings above.
        if (mode == EditAction.UPDATE
                && Strings.isNullOrEmpty(accessKeyId.getText())
                && Strings.isNullOrEmpty(secretKeyField.getPasswordProperty().get())) {
            toggleGroup.selectToggle(credentialsFileRadio);
        } else {
            toggleGroup.selectToggle(saveKeysRadio);
        }

        // The blank first entry represents an unset region.
        region.getItems().add("");
        Stream.of(Region.values()).map(Enum::name).forEach(region.getItems()::add);
        // normalizeRegion turns the stored region string into an item name and regionDisplayName
        // turns an item name back into the region's toString form.
        settingsBinder.bindComboBox(region, "region", S3StoragePane::normalizeRegion, S3StoragePane::regionDisplayName);

        // A null item stands for no storage class; StorageClassOption supplies every other entry,
        // limited to S3Storage.STORAGE_CLASSES.
        storageClass.getItems().add(null);
        S3Storage.STORAGE_CLASSES.stream().map(StorageClassOption::new).forEach(storageClass.getItems()::add);
        settingsBinder.bindComboBox(storageClass, "storageClass", S3StoragePane::parseStorageClass, S3StoragePane::formatStorageClass);

        serverSideEncryption.getItems().add("");
        Stream.of(SSEAlgorithm.values()).map(Enum::name).forEach(serverSideEncryption.getItems()::add);
        // Stored values use the algorithm string and the items use the enum name; for example,
        // "aws:kms" shows as KMS and is saved back as "aws:kms".
        settingsBinder.bindComboBox(serverSideEncryption, "serverSideEncryption", S3StoragePane::normalizeEncryption, S3StoragePane::encryptionFromName);
    }

    /**
     * Null and unrecognised strings both map to the blank item. An empty string is looked up as
     * fromValue(null), so it maps to the region whose string value is null rather than to blank.
     */
    private static String normalizeRegion(String value) {
        if (value == null) {
            return "";
        } else if (value.isEmpty()) {
            return Region.fromValue(null).name();
        } else {
            try {
                return Region.fromValue(value).name();
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
    }

    /**
     * A name with no matching region, including the blank item, gives null. A region whose
     * toString is null gives "", which pairs with the empty-string case in normalizeRegion.
     */
    private static String regionDisplayName(String value) {
        for (Region region : Region.values()) {
            if (region.name().equals(value)) {
                String regionName = region.toString();
                return regionName != null ? regionName : "";
            }
        }
        return null;
    }

    /**
     * Gives null, meaning the blank item, for empty input, an unknown storage class or one outside
     * S3Storage.STORAGE_CLASSES.
     */
    private static StorageClassOption parseStorageClass(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        StorageClass storageClass;
        try {
            storageClass = StorageClass.fromValue(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (S3Storage.STORAGE_CLASSES.contains(storageClass)) {
            return new StorageClassOption(storageClass);
        }
        return null;
    }

    private static String formatStorageClass(StorageClassOption option) {
        return option == null ? null : option.storageClass.toString();
    }

    /**
     * Null, empty and unrecognised algorithm strings all map to the blank item.
     */
    private static String normalizeEncryption(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return "";
        } else {
            try {
                return SSEAlgorithm.fromString(value).name();
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
    }

    /**
     * Gives null when no algorithm has this name, which is the case for the blank item.
     */
    private static String encryptionFromName(String value) {
        return Stream.of(SSEAlgorithm.values())
                .filter(algorithm -> algorithm.name().equals(value))
                .map(SSEAlgorithm::toString)
                .findFirst().orElse(null);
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
     * Key checks apply only in keys mode, and the access key is checked before the secret key, so
     * at most one key message shows. Binder validation is used only when neither key message is
     * set, and onChange runs on every path.
     */
    private void refreshValidation() {
        error = null;
        if (saveKeysRadio.isSelected()) {
            if (Strings.isNullOrEmpty(accessKeyId.getText())) {
                error = translateWithPrefix("accessKeyIdIsEmpty");
            } else if (Strings.isNullOrEmpty(secretKeyField.getPasswordProperty().get())) {
                error = translateWithPrefix("secretAccessKeyIsEmpty");
            }
        }
        if (error == null) {
            error = settingsBinder.getValidationMessage();
        }
        onChange.run();
    }

    private static class StorageClassOption {

        private final StorageClass storageClass;

        public StorageClassOption(StorageClass storageClass) {
            this.storageClass = storageClass;
        }

        @Override
        public String toString() {
            // The label comes from the enum resource bundle under the storage class name, and a
            // null class shows as an empty string.
            return storageClass == null ? "" : I18n.enumBundle.getString("storage.s3.StorageClass." + storageClass.name());
        }
    }
}
