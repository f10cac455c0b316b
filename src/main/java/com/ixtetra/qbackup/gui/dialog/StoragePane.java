/*
 * Lets the user choose a storage type and shows that type's settings form below the chooser,
 * inside a scroll pane. The chosen type is bound to the ProjectConfig's storageConfig property: a
 * converter creates the matching child pane the first time the type is picked, swaps it into the
 * content area and stores that pane's config in the project. Child panes are cached per type, so
 * switching away and back keeps earlier edits. Each child reports changes through
 * updateValidation, which copies the visible pane's status message into this pane and calls the
 * owner's onChange callback.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.AzureStorageConfig;
import com.ixtetra.qbackup.config.B2StorageConfig;
import com.ixtetra.qbackup.config.GoogleCloudStorageConfig;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.OracleCloudStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.RackspaceStorageConfig;
import com.ixtetra.qbackup.config.S3CompatibleConfig;
import com.ixtetra.qbackup.config.S3Config;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.config.SwiftStorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.storage.StorageType;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Pane for storage settings.
 */
class StoragePane extends ScrollPane implements ProjectDialogPane {

    private final ComboBox<StorageType> storageTypeBox = new ComboBox<>();
    private final StackPane contentPane = new StackPane();

    /**
     * Created lazily by paneFor and kept for the life of the dialog, one per storage type.
     */
    private LocalStoragePane localPane;
    private SftpStoragePane sftpPane;
    private S3StoragePane s3Pane;
    private GoogleCloudStoragePane googleCloudPane;
    private AzureStoragePane azurePane;
    private OracleCloudStoragePane oracleCloudPane;
    private RackspaceStoragePane rackspacePane;
    private B2StoragePane b2Pane;
    private S3CompatibleStoragePane s3CompatiblePane;
    private SwiftStoragePane swiftPane;

    private final Window window;
    private final ProfileViewModel app;
    private final EditAction mode;
    private final ProjectConfig settings;
    private final Runnable onChange;

    private BeanBinder<ProjectConfig> settingsBinder;
    private String error;
    /**
     * True while paneFor runs a child constructor, so the child's own validation callback does not
     * reenter updateValidation before the new pane field is assigned.
     */
    private boolean building = false;

    @Override
    public String getKeyPrefix() {
        return "project.StoragePane.";
    }

    public StoragePane(Window window, ProfileViewModel app, EditAction mode, ProjectConfig settings, Runnable onChange) {
        this.window = window;
        this.app = app;
        this.mode = mode;
        this.settings = settings;
        this.onChange = onChange;

        storageTypeBox.setMaxWidth(Double.MAX_VALUE);

        FormPane settingsPane = new FormPane();
        settingsPane.addField(translateWithPrefix("storageTypeLabel"), storageTypeBox, true, null);

        // The content pane takes all spare vertical space, and the fit-to settings make the scroll
        // pane size its content to the viewport.
        VBox vBox = new VBox(settingsPane, contentPane);
        vBox.setSpacing(10);
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        setContent(vBox);
        setFitToWidth(true);
        setFitToHeight(true);

        setUp();
    }

    @Override
    public String getStatusMessage() {
        return error;
    }

    private void setUp() {
        // The button cell comes from the same factory, so the closed combo box shows the icon and
        // text the same way the list does.
        storageTypeBox.setItems(FXCollections.observableArrayList(StorageType.values()));
        storageTypeBox.setCellFactory(listView -> new StorageTypeCell());
        storageTypeBox.setButtonCell(storageTypeBox.getCellFactory().call(null));
        settingsBinder = new BeanBinder<>(settings);

        // From bean to combo, the converter ignores its argument and uses the project's storage
        // type. From combo to bean, it gets or builds the pane, puts it in the single child slot
        // of contentPane and returns that pane's config, which becomes the project's
        // storageConfig; a null type stores null.
        settingsBinder.bindComboBox(storageTypeBox, "storageConfig", bean -> settings.getStorageType(), storageType -> {
            if (storageType == null) {
                return null;
            }
            StoragePaneBase pane = paneFor(storageType);
            if (contentPane.getChildren().isEmpty()) {
                contentPane.getChildren().add(pane);
            } else {
                contentPane.getChildren().set(0, pane);
            }
            return pane.getStorageConfig();
        });

        settingsBinder.setOnChange(this::updateValidation);

        // When the project has no storage type yet, StorageType.current is selected, which also
        // builds and shows its pane through the converter.
        if (storageTypeBox.getValue() == null) {
            storageTypeBox.setValue(StorageType.current);
        }
        updateValidation();
    }

    private void updateValidation() {
        // Skipped while a child pane is being built; the status is read once paneFor returns.
        if (!building) {
            error = paneFor(storageTypeBox.getValue()).getStatusMessage();
            onChange.run();
        }
    }

    /**
     * Each branch builds its pane at most once, setting building around the constructor because
     * every child calls its onChange, which is updateValidation, before the constructor returns.
     */
    private StoragePaneBase paneFor(StorageType storageType) {
        switch (storageType) {
            case LOCAL:
                if (localPane == null) {
                    building = true;
                    localPane = new LocalStoragePane(window, configFor(StorageType.LOCAL), this::updateValidation);
                    building = false;
                }
                return localPane;
            case SFTP:
                if (sftpPane == null) {
                    building = true;
                    sftpPane = new SftpStoragePane(window, configFor(StorageType.SFTP), this::updateValidation);
                    building = false;
                }
                return sftpPane;
            case S3:
                if (s3Pane == null) {
                    building = true;
                    // S3 and S3-compatible panes also receive the edit mode, which the S3 pane
                    // uses to pick its starting credential option.
                    s3Pane = new S3StoragePane(window, app, mode, (S3Config) configFor(StorageType.S3), this::updateValidation);
                    building = false;
                }
                return s3Pane;
            case GOOGLE_CLOUD:
                if (googleCloudPane == null) {
                    building = true;
                    googleCloudPane = new GoogleCloudStoragePane(window, app, (GoogleCloudStorageConfig) configFor(StorageType.GOOGLE_CLOUD), this::updateValidation);
                    building = false;
                }
                return googleCloudPane;
            case AZURE:
                if (azurePane == null) {
                    building = true;
                    azurePane = new AzureStoragePane(window, app, (AzureStorageConfig) configFor(StorageType.AZURE), this::updateValidation);
                    building = false;
                }
                return azurePane;
            case ORACLE_CLOUD:
                if (oracleCloudPane == null) {
                    building = true;
                    oracleCloudPane = new OracleCloudStoragePane(window, app, (OracleCloudStorageConfig) configFor(StorageType.ORACLE_CLOUD), this::updateValidation);
                    building = false;
                }
                return oracleCloudPane;
            case RACKSPACE:
                if (rackspacePane == null) {
                    building = true;
                    rackspacePane = new RackspaceStoragePane(window, app, (RackspaceStorageConfig) configFor(StorageType.RACKSPACE), this::updateValidation);
                    building = false;
                }
                return rackspacePane;
            case B2:
                if (b2Pane == null) {
                    building = true;
                    b2Pane = new B2StoragePane(window, app, (B2StorageConfig) configFor(StorageType.B2), this::updateValidation);
                    building = false;
                }
                return b2Pane;
            case S3_COMPATIBLE:
                if (s3CompatiblePane == null) {
                    building = true;
                    s3CompatiblePane = new S3CompatibleStoragePane(window, app, mode, (S3CompatibleConfig) configFor(StorageType.S3_COMPATIBLE), this::updateValidation);
                    building = false;
                }
                return s3CompatiblePane;
            case SWIFT:
                if (swiftPane == null) {
                    building = true;
                    swiftPane = new SwiftStoragePane(window, app, (SwiftStorageConfig) configFor(StorageType.SWIFT), this::updateValidation);
                    building = false;
                }
                return swiftPane;
        }
        throw new AssertionError("Should not get here");
    }

    /**
     * Returns the project's existing config only when the type matches the project's current
     * storage type, so saved settings appear in that pane and every other type starts from a fresh
     * default config of its own class. The casts in paneFor depend on this class matching the
     * type.
     */
    private StorageConfig configFor(StorageType type) {
        if (type == settings.getStorageType()) {
            return settings.getStorageConfig();
        }
        switch (type) {
            case LOCAL:
                return new LocalStorageConfig();
            case SFTP:
                return new SftpConfig();
            case S3:
                return new S3Config();
            case GOOGLE_CLOUD:
                return new GoogleCloudStorageConfig();
            case AZURE:
                return new AzureStorageConfig();
            case ORACLE_CLOUD:
                return new OracleCloudStorageConfig();
            case RACKSPACE:
                return new RackspaceStorageConfig();
            case B2:
                return new B2StorageConfig();
            case S3_COMPATIBLE:
                return new S3CompatibleConfig();
            case SWIFT:
                return new SwiftStorageConfig();
        }
        throw new AssertionError("Should not get here");
    }

    private class StorageTypeCell extends ListCell<StorageType> {

        public StorageTypeCell() {
            setPadding(new Insets(5));
        }

        /**
         * Cells are reused as the list scrolls, so empty or null items clear both text and icon.
         */
        public void showItem(StorageType item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.toString());
                setGraphic(new ImageView(item.getIcon()));
            }
        }

        @Override
        public void updateItem(StorageType item, boolean empty) {
            showItem(item, empty);
        }
    }
}
