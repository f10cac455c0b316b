package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.GoogleCloudStorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.storage.GoogleCloudStorage;
import com.ixtetra.qbackup.storage.GoogleCloudStorage.BucketStorageClass;
import com.ixtetra.qbackup.storage.GoogleCloudStorage.Location;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Google Cloud Storage form. Without a key file the default application credentials are used,
 * and without a project id the one in the key file; location and storage class apply to a bucket
 * created from the bucket picker.
 */
class GoogleCloudStoragePane extends StoragePaneBase {

    private final FilePathField keyPathField = new FilePathField();
    private final TextField projectIdField = new TextField();
    private final PathField bucketField;
    private final TextField prefixField = new TextField();
    private final ComboBox<Location> locationBox = new ComboBox<>();
    private final ComboBox<BucketStorageClass> storageClassBox = new ComboBox<>();

    private Runnable onChange;
    private BeanBinder<StorageConfig> binder;
    /**
     * Message from the most recent refresh, as returned by the binder.
     */
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.GoogleCloudStoragePane.";
    }

    public GoogleCloudStoragePane(Window window, ProfileViewModel app, GoogleCloudStorageConfig config, Runnable onChange) {
        this.onChange = onChange;

        // The warning polls the typed path, or the default path shown as prompt when the field is
        // empty.
        keyPathField.getPathField().setPromptText(GoogleCloudStorage.defaultCredentialsPath());
        keyPathField.showWarning(window, translateWithPrefix("serviceAccountKeyFileNotFound"));
        // Both combo boxes fill the column width instead of sizing to their content.
        locationBox.setMaxWidth(Double.MAX_VALUE);
        storageClassBox.setMaxWidth(Double.MAX_VALUE);

        // Every field may be left to its default, so the bucket picker is never disabled; a
        // listing failure is shown by the picker.
        bucketField = new PathField(window, app, config, config::getBucketName, Bindings.createBooleanBinding(() -> false));

        // Only the bucket passes true; every other field may stay empty and fall back to a
        // default.
        addField(translateWithPrefix("serviceAccountKeyPathLabel"), keyPathField, false, translateWithPrefix("serviceAccountKeyPathDescription"));
        addField(translateWithPrefix("projectIdLabel"), projectIdField, false, translateWithPrefix("projectIdDescription"));
        addField(translateWithPrefix("bucketNameLabel"), bucketField, true, null);
        addField(translateWithPrefix("prefixLabel"), prefixField, false, translateWithPrefix("prefixDescription"));
        addField(translateWithPrefix("locationLabel"), locationBox, false, translateWithPrefix("locationDescription"));
        addField(translateWithPrefix("storageClassLabel"), storageClassBox, false, translateWithPrefix("storageClassDescription"));

        bindFields(config);
        refresh();
    }

    private void bindFields(GoogleCloudStorageConfig config) {
        binder = new BeanBinder<>(config);
        // Config property names are strings, so they must track renames in the config class.
        binder.bindTextField(keyPathField.getPathField(), "serviceAccountKeyPath");
        binder.bindTextField(projectIdField, "projectId");
        binder.bindStringProperty(bucketField.textProperty(), "bucketName");
        binder.bindTextField(prefixField, "prefix");

        // The items are filled before binding, so the stored codes can be selected. NONE stands
        // for no value and is stored as null.
        locationBox.getItems().addAll(Location.values());
        // fromCode turns the stored code into a value for the box, and the lambda turns the
        // selection back into a code.
        binder.bindComboBox(locationBox, "location", Location::fromCode,
                (Location location) -> location == null || location == Location.NONE ? null : location.getCode());
        storageClassBox.getItems().addAll(BucketStorageClass.values());
        binder.bindComboBox(storageClassBox, "storageClass", BucketStorageClass::fromCode,
                (BucketStorageClass storageClass) -> storageClass == null || storageClass == BucketStorageClass.NONE ? null : storageClass.getCode());

        // Set after the combo boxes are bound. The constructor's refresh() covers the initial
        // state.
        binder.setOnChange(this::refresh);
    }

    @Override
    public StorageConfig getStorageConfig() {
        // The bound config itself, holding every edit made so far.
        return binder.getBean();
    }

    @Override
    public String getStatusMessage() {
        return error;
    }

    private void refresh() {
        error = binder.getValidationMessage();
        onChange.run();
    }
}
