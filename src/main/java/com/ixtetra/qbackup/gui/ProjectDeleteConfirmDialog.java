/*
 * Builds a dialog that lists the projects about to be deleted, with each one's storage type and
 * location, and asks whether to delete the projects, their storage, and optionally an empty
 * bucket. The constructor opens each project through the profile manager to fill the table. It
 * then links the checkboxes so the bucket option works only while storage deletion is checked, and
 * binds OK so at least one of the two main choices is needed. On OK the three checkbox states
 * become a ProjectDeleteResult, and any other button yields null. Dialog and table layout are read
 * from the shared GUI state at construction and written back when the dialog hides.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.ProjectDeleteConfirmDialogState;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Pair;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

public class ProjectDeleteConfirmDialog extends EscapableDialog<ProjectDeleteResult> {

    /**
     * Built during field initialisation, after the superclass constructor but before the
     * constructor body; its column titles already call translateWithPrefix, which works here
     * because getKeyPrefix returns a constant and needs no constructor state.
     */
    private final ProjectTable table = new ProjectTable();
    private final ProfileViewModel app;

    @Override
    public String getKeyPrefix() {
        // Joined in front of every key by translateWithPrefix, so "title" is looked up as
        // "ProjectDeleteConfirmDialog.title".
        return "ProjectDeleteConfirmDialog.";
    }

    public ProjectDeleteConfirmDialog(ProfileViewModel app, List<String> projects) {
        super(app.getWindow());
        this.app = app;
        setTitle(translateWithPrefix("title"));

        // Table
        List<ProjectEntry> entries = buildEntries(app, projects);
        // Rows appear in the same order as the project names passed in, and no column is sortable,
        // so that order is kept.
        table.setItems(FXCollections.observableArrayList(entries));

        // Checkboxes
        CheckBox deleteProjectCheckBox = new CheckBox(translateWithPrefix("projectCheckBox"));
        CheckBox deleteStorageCheckBox = new CheckBox(translateWithPrefix("storageCheckBox"));
        FormPane deleteOptionsLine = new FormPane();
        deleteOptionsLine.addNode(deleteProjectCheckBox);
        deleteOptionsLine.addNode(deleteStorageCheckBox);
        CheckBox deleteEmptyBucketCheckBox = new CheckBox();
        // If no storage type supports multipart, the bucket checkbox is hidden, never added to the
        // layout and never selected, so the result's third flag stays false.
        boolean hasMultipartStorage = app.getStorageTypes().stream().anyMatch(StorageType::supportsMultipart);
        deleteEmptyBucketCheckBox.setVisible(hasMultipartStorage);
        if(hasMultipartStorage) {
            deleteEmptyBucketCheckBox.setText(translateWithPrefix("deleteBucketIfEmpty"));
            // The bucket option is disabled whenever storage deletion is unchecked or the storage
            // checkbox itself is disabled.
            deleteEmptyBucketCheckBox.disableProperty().bind(deleteStorageCheckBox.selectedProperty().not().or(deleteStorageCheckBox.disabledProperty()));
            // The binding above only disables the box and does not clear it, so this handler
            // unchecks it when the user unchecks storage deletion; otherwise a stale true could
            // reach the result.
            deleteStorageCheckBox.setOnAction(e -> {
                if(!deleteStorageCheckBox.isSelected()) {
                    deleteEmptyBucketCheckBox.setSelected(false);
                }
            });
            HBox bucketCheckBoxBox = new HBox(deleteEmptyBucketCheckBox);
            // The 10 px left inset sets the bucket option under the storage option as a
            // sub-choice.
            bucketCheckBoxBox.setPadding(new Insets(0, 0, 0, 10));
            deleteOptionsLine.addNode(bucketCheckBoxBox);
        }

        // GUI
        FormPane content = new FormPane();
        content.addNode(table);
        content.addSeparator();
        content.addField(translateWithPrefix("optionsLabel"), deleteOptionsLine);
        content.addSeparator();
        content.setPadding(new Insets(10, 10, 0, 10));

        // Dialog
        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(content);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setMinSize(360, 240);
        dialogPane.setPrefHeight(360);

        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        // OK is enabled once the project or the storage box is checked, unless the project box is
        // disabled; for example, storage alone checked enables it, and neither checked disables
        // it.
        okButton.disableProperty().bind(deleteProjectCheckBox.selectedProperty().not().and(deleteStorageCheckBox.selectedProperty().not()).or(deleteProjectCheckBox.disabledProperty()));

        // Only the OK button produces a result; cancel or escape returns null, which the caller
        // must treat as no deletion.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return new ProjectDeleteResult(
                        deleteProjectCheckBox.isSelected(),
                        deleteStorageCheckBox.isSelected(),
                        deleteEmptyBucketCheckBox.isSelected());
            }
            return null;
        });

        setResizable(true);

        // Save and restore dialog state
        setOnHidden(e -> saveState());
        // Runs last, after content, sizes and resizability are set, so anything the stored state
        // applies is not overwritten by the defaults above.
        restoreState();
    }

    /**
     * Writes into the state object held by the shared GUI state, so the next dialog of this kind
     * starts from it; the table's layout is captured as a new snapshot each time.
     */
    private void saveState() {
        ProjectDeleteConfirmDialogState dialogState = app.getGuiState().getProjectDeleteConfirmDialogState();
        dialogState.update(this);
        dialogState.setTableViewState(new TableViewState(table));
    }

    /**
     * Applies the table's stored layout before the dialog's own stored state.
     */
    private void restoreState() {
        ProjectDeleteConfirmDialogState dialogState = app.getGuiState().getProjectDeleteConfirmDialogState();
        dialogState.getTableViewState().apply(table);
        dialogState.apply(this);
    }

    /**
     * Produces one entry per name, in input order, and opens every project to do so; cost grows
     * with the number of projects.
     */
    private List<ProjectEntry> buildEntries(ProfileViewModel app, List<String> projects) {
        return projects.stream()
                .map(projectName -> {
                    Pair<StorageType, String> info = loadStorageInfo(app, projectName);
                    StorageType type = info.getFirst();
                    String location = info.getSecond();
                    return new ProjectEntry(projectName, type, location);
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns a pair whose parts may be null: both when the project can't be opened, because the
     * QBackupException is swallowed, and the location alone when the project has no storage
     * config. Such rows show empty cells instead of stopping the dialog.
     */
    private static Pair<StorageType, String> loadStorageInfo(ProfileViewModel app, String projectName) {
        StorageType storageType = null;
        String storageLocation = null;
        try {
            Project project = app.getProfileManager().openProject(projectName);
            storageType = project.getConfig().getStorageType();
            StorageConfig storageConfig = project.getConfig().getStorageConfig();
            if(storageConfig != null) {
                storageLocation = storageConfig.description();
            }
        } catch(QBackupException ex) {
            // Silently ignored
        }
        return Pair.of(storageType, storageLocation);
    }

    /**
     * Public getters are needed because the table's PropertyValueFactory finds each column value
     * by a getter named after the property string.
     */
    public class ProjectEntry {
        private final String projectName;
        private final StorageType storageType;
        private final String storageLocation;

        public ProjectEntry(String projectName, StorageType storageType, String storageLocation) {
            this.projectName = projectName;
            this.storageType = storageType;
            this.storageLocation = storageLocation;
        }

        public String getProjectName() {
            return projectName;
        }

        public StorageType getStorageType() {
            return storageType;
        }

        public String getStorageLocation() {
            return storageLocation;
        }
    }

    /**
     * Every column goes through addColumn, which turns sorting off, so rows keep the order built
     * in buildEntries.
     */
    private class ProjectTable extends SelectionTableView<ProjectEntry> {

        public ProjectTable() {
            addColumn(ColumnBuilder.<ProjectEntry, String>create("projectName")
                    .withTitle(ProjectDeleteConfirmDialog.this.translateWithPrefix("projectNameColumn"))
                    .withValueFactory(new PropertyValueFactory<>("projectName"))
                    .withWidth(160)
                    .build());

            addColumn(ColumnBuilder.<ProjectEntry, String>create("storageType")
                    .withTitle(ProjectDeleteConfirmDialog.this.translateWithPrefix("storageTypeColumn"))
                    .withValueFactory(new PropertyValueFactory<>("storageType"))
                    .withWidth(160)
                    .build());

            addColumn(ColumnBuilder.<ProjectEntry, String>create("storageLocation")
                    .withTitle(ProjectDeleteConfirmDialog.this.translateWithPrefix("storageLocationColumn"))
                    .withValueFactory(new PropertyValueFactory<>("storageLocation"))
                    .withWidth(360)
                    .build());

            getStyleClass().add("no-selection-highlight");
        }

        private void addColumn(TableColumn<ProjectEntry, ?> column) {
            column.setSortable(false);
            getColumns().add(column);
        }
    }
}
