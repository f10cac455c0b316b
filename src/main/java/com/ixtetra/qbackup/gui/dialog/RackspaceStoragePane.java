/*
 * Edits a Rackspace storage config for the storage tab. The fields are user name, API key, region,
 * container and an optional prefix. A BeanBinder ties each field to a config property and calls
 * updateError on any change. updateError stores the binder's validation message as the pane's
 * status and then calls onChange. The container field gets a condition that is true while the user
 * name or API key is empty or no region is chosen.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.RackspaceStorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.storage.RackspaceStorage;
import com.ixtetra.qbackup.storage.RackspaceStorage.Region;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

class RackspaceStoragePane extends StoragePaneBase {
    private final TextField userNameField = new TextField();
    private final PasswordInputBox apiKeyField = new PasswordInputBox();
    private final ComboBox<Region> regionBox = new ComboBox<>();
    private final PathField containerField;
    private final TextField prefixField = new TextField();
    /**
     * Called after every validation so the owning dialog can refresh its summary.
     */
    private Runnable onChange;
    /**
     * Owns the link between fields and the config; getStorageConfig returns its bean.
     */
    private BeanBinder<StorageConfig> binder;
    /**
     * Null when the binder reports no validation problem.
     */
    private String error;

    @Override
    public String getKeyPrefix() {
        return "project.RackspaceStoragePane.";
    }

    public RackspaceStoragePane(
            Window owner, ProfileViewModel context,
            RackspaceStorageConfig config,
            Runnable onChange
    ) {
        this.onChange = onChange;

        // Lets the combo box stretch to the full width of its form column.
        regionBox.setMaxWidth(Double.MAX_VALUE);

        apiKeyField.getShowPasswordBox().setText(translateWithPrefix("showApiKey"));

        // The last argument is true while any of user name, API key or region is missing, for
        // example when the region is NONE.
        containerField = new PathField(owner, context, config, config::getContainerName,
                userNameField.textProperty().isEmpty().or(
                        apiKeyField.getPasswordProperty().isEmpty()
                ).or(
                        regionBox.valueProperty().isEqualTo(RackspaceStorage.Region.NONE)
                        )
        );

        addField(translateWithPrefix("userNameLabel"), userNameField, true, null);
        addField(translateWithPrefix("apiKeyLabel"), apiKeyField, true, null);
        addField(translateWithPrefix("regionLabel"), regionBox, true, null);
        addField(translateWithPrefix("containerNameLabel"), containerField, true, null);
        // The prefix is the only optional field and has a description line.
        addField(translateWithPrefix("prefixLabel"), prefixField, false, translateWithPrefix("prefixDescription"));

        bindFields(config);
        // Computes the initial status once the fields show the config's values.
        updateError();
    }

    private void bindFields(RackspaceStorageConfig config) {
        binder = new BeanBinder<>(config);

        binder.bindTextField(userNameField, "userName");
        binder.bindStringProperty(apiKeyField.getPasswordProperty(), "apiKey");
        binder.bindStringProperty(containerField.textProperty(), "containerName");
        binder.bindTextField(prefixField, "prefix");

        // Every bound field change is validated again through updateError.
        binder.setOnChange(this::updateError);

        // All Region constants are offered, including NONE for "no region".
        for (Region region : Region.values()) {
            regionBox.getItems().add(region);
        }

        // Maps between the config's region code string and the combo's Region value using the two
        // helpers below.
        binder.bindComboBox(regionBox, "regionId", RackspaceStoragePane::parseRegion, RackspaceStoragePane::formatRegion);
    }

    /**
     * A missing code shows as NONE; any other code is looked up through Region.fromCode.
     */
    private static Region parseRegion(String code) {
        if (code == null) {
            return Region.NONE;
        } else {
            return Region.fromCode(code);
        }
    }

    private static String formatRegion(Region region) {
        // Writing NONE stores null in the config, which is the reverse of parseRegion.
        if (region == Region.NONE) {
            return null;
        } else {
            return region.getCode();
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
        error = binder.getValidationMessage();
        onChange.run();
    }

}
