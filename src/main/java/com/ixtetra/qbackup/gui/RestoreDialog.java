/*
 * Builds the dialog that confirms a restore of chosen backup entries from one version and gathers
 * where and how to restore them. The user picks restore to a chosen directory or to the original
 * paths. Listeners on the radio buttons, directory field and file-tree checkbox update
 * destinationPath, destinationError and fileTreeSelected, then refresh the table's computed
 * restore-path column, which reads those fields as it renders. The OK button's disabled state is a
 * binding recomputed through the table's refresh trigger. On OK a RestoreRequest is built from the
 * given entries and a RestoreOptions; state is loaded in the constructor and saved on hide, with
 * the restore choices saved only after a confirmed restore.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.RestoreDialogState;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.h.store.PathResolver;
import com.ixtetra.qbackup.h.store.RestoreOptions;
import com.ixtetra.qbackup.entries.EntryUtils;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.DirectoryChooserField;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.gui.controls.WarningBar;
import com.ixtetra.qbackup.gui.model.FileEntry;
import com.ixtetra.qbackup.util.Formats;
import com.ixtetra.qbackup.util.Pair;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class RestoreDialog extends EscapableDialog<RestoreRequest> {

    private final RestoreTable pathTable = new RestoreTable();
    /**
     * Holds the two destination radios so exactly one mode is active once a toggle is selected.
     */
    private final ToggleGroup toggleGroup = new ToggleGroup();
    private final RadioButton directoryRadio;
    private final RadioButton originalPathRadio;
    /**
     * Holds the directory field and file-tree checkbox; disabled as a whole in original-path mode.
     */
    private final Pane directoryOptions;
    private final DirectoryChooserField directoryField = new DirectoryChooserField();
    private final CheckBox restoreFileTreeCheck;
    private final CheckBox overwriteCheck;
    private final CheckBox disableCacheCheck;
    /**
     * Shows the destination validation message, but only while directory mode is selected.
     */
    private final WarningBar descriptionLabel = new WarningBar();
    private final ProfileViewModel app;
    /**
     * Set by the result converter on OK; saveState stores the restore choices only when it is
     * true, so a cancel leaves the previous choices in place.
     */
    private boolean confirmed = false;
    /**
     * Last parsed directory field value; null when the text was blank or could not be parsed, but
     * still set for a relative path or an existing file, where destinationError is also set.
     */
    private Path destinationPath;
    /**
     * Directory text kept aside while original-path mode clears the field, and put back when
     * directory mode returns.
     */
    private String savedDestination;
    /**
     * Message from validateDestination, or null when the destination passed every check.
     */
    private String destinationError;
    /**
     * Mirrors the file-tree checkbox through its listener; read by PathResolver when computing
     * restore paths and passed into RestoreOptions.
     */
    private boolean fileTreeSelected;
    /**
     * Checkbox state kept aside while original-path mode forces the box off.
     */
    private boolean savedFileTree;

    @Override
    public String getKeyPrefix() {
        return "RestoreDialog.";
    }

    public RestoreDialog(ProfileViewModel app, long version, List<PathEntry> paths) {
        super(app.getWindow());
        this.app = app;
        setTitle(translateWithPrefix("title"));

        // Top
        Label versionLabel = new Label(String.format("[%s]  %s %s",
                Formats.formatLocalDateTime(version),
                translateWithPrefix("totalSizeLabel"),
                Formats.formatBytesWithRaw(EntryUtils.sumSizeOfNonErrors(paths))));

        // Options (overwrite, cache)
        overwriteCheck = new CheckBox(translateWithPrefix("overwriteCheckBox"));
        disableCacheCheck = new CheckBox(translateWithPrefix("disableCacheCheckBox"));
        HBox cacheCheckBox = new HBox(disableCacheCheck, FormPane.createHelpIcon(translateWithPrefix("disableCacheDescription")));
        cacheCheckBox.setSpacing(5);

        // Radio buttons for restore destination
        directoryRadio = new RadioButton(translateWithPrefix("directoryRadioButton"));
        originalPathRadio = new RadioButton(translateWithPrefix("originalPathRadioButton"));
        toggleGroup.getToggles().addAll(directoryRadio, originalPathRadio);
        // setDirectoryMode runs first because it changes the directory field, whose own listener
        // revalidates the destination; the description and table are updated after that.
        toggleGroup.selectedToggleProperty().addListener((observableValue, oldValue, newValue) -> {
            setDirectoryMode(directoryRadio.equals(newValue));
            updateDescription();
            pathTable.refreshRestorePaths();
        });

        // Directory field
        directoryField.setOwner(app.getWindow());
        // Every change of the field text is validated at once, and the error is shown and the
        // restore paths recomputed, so the OK binding sees the new destination.
        directoryField.pathProperty().addListener((obs, oldVal, newPath) -> {
            Pair<Path, String> validationResult = validateDestination(newPath);
            destinationPath = validationResult.getFirst();
            destinationError = validationResult.getSecond();
            updateDescription();
            pathTable.refreshRestorePaths();
        });

        // Keep file tree checkbox
        restoreFileTreeCheck = new CheckBox(translateWithPrefix("restoreFileTreeCheckBox"));
        // Keeping or flattening the file tree changes each resolved target path, so the column and
        // OK state are refreshed.
        restoreFileTreeCheck.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
            fileTreeSelected = newValue;
            pathTable.refreshRestorePaths();
        });

        // Directory option group
        directoryOptions = new VBox(directoryField, restoreFileTreeCheck);
        // The 20 px left inset places the directory options under their radio button.
        directoryOptions.setPadding(new Insets(0, 0, 0, 20));

        VBox radioContainer = new VBox(directoryRadio, directoryOptions, originalPathRadio);
        radioContainer.setSpacing(5);

        // Table for paths
        pathTable.getItems().setAll(paths.stream().map(RestoreEntry::new).collect(Collectors.toList()));

        // GUI
        VBox content = new VBox(versionLabel, new Separator(), overwriteCheck, cacheCheckBox, new Separator(), radioContainer, pathTable, descriptionLabel);
        content.setPadding(new Insets(5, 5, 0, 5));
        content.setSpacing(10);
        // The table takes any spare vertical space, leaving the other controls at their preferred
        // height.
        VBox.setVgrow(pathTable, Priority.ALWAYS);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setPadding(new Insets(5));
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setStyle("-fx-background-color: transparent;");

        // Dialog
        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(scrollPane);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefSize(680, 500);

        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        // Recomputed each time refreshTrigger flips; OK stays disabled if there are no entries,
        // any entry has no computable restore path, or the directory mode shows a destination error.
        okButton.disableProperty().bind(new BooleanBinding() {{
            // The binding depends only on refreshTrigger, so any new input read in computeValue
            // takes effect only when refreshRestorePaths runs after it changes.
            super.bind(pathTable.refreshTrigger);
        }

            @Override
            protected boolean computeValue() {
                // A RestorePathValue whose toString is null counts as unresolved; for example,
                // directory mode with nothing parsed from the field leaves destinationPath null,
                // every row resolves to null and OK stays disabled.
                return pathTable.getItems().isEmpty() ||
                        (directoryRadio.isSelected() && destinationError != null) ||
                        pathTable.getItems().stream()
                        .anyMatch(re -> re.getRestorePath().toString() == null);
            }
        });

        // In original-path mode fileTreeSelected is false, because setDirectoryMode unchecks the
        // box and its listener clears the field; the same paths list given to the constructor is
        // handed on.
        setResultConverter(buttonType -> {
            if(buttonType == ButtonType.OK) {
                confirmed = true;
                RestoreOptions options = new RestoreOptions(destinationPath, fileTreeSelected, overwriteCheck.isSelected(), disableCacheCheck.isSelected());
                return new RestoreRequest(paths, options);
            }
            return null;
        });

        setResizable(true);

        // Save and restore dialog state
        setOnHidden(e -> saveState());
        // Loaded before the check below, so an unresolved entry overrides a saved choice of
        // original paths.
        loadState();

        // If any entry has no original path, original-path restore is impossible, so directory
        // mode is forced and the other radio is disabled.
        if(hasUnresolvedPaths(paths)) {
            toggleGroup.selectToggle(directoryRadio);
            originalPathRadio.setDisable(true);
        }

        // Deferred to a later run on the FX thread, after the constructor returns; focus goes to
        // the browse button when OK is disabled, usually for lack of a valid destination, and to
        // OK otherwise.
        Platform.runLater(() -> {
            if(okButton.isDisabled()) {
                directoryField.getBrowseButton().requestFocus();
            } else {
                okButton.requestFocus();
            }
        });
    }

    /**
     * True when any entry's relative path has a null path; an empty list gives false.
     */
    private static boolean hasUnresolvedPaths(List<PathEntry> paths) {
        return paths.stream()
                .map(PathEntry::getPath)
                .map(RelativePath::getPath)
                .anyMatch(Objects::isNull);
    }

    /**
     * Swaps the directory settings in and out: typing /tmp/out and switching to original paths
     * stores /tmp/out and clears the field and checkbox, and switching back puts both back. Each
     * setPath also fires the field's path listener.
     */
    private void setDirectoryMode(boolean enabled) {
        if(enabled) {
            directoryField.setPath(savedDestination);
            restoreFileTreeCheck.setSelected(savedFileTree);
        } else {
            savedDestination = directoryField.getPath();
            directoryField.setPath(null);
            savedFileTree = restoreFileTreeCheck.isSelected();
            restoreFileTreeCheck.setSelected(false);
        }
        directoryOptions.setDisable(!enabled);
    }

    /**
     * Checks run in order and the first failure wins; the pair holds the parsed path (null if
     * blank or unparseable) and an error text, or null text when valid. For example, "backup"
     * parses but fails as not absolute.
     */
    private static Pair<Path, String> validateDestination(String destination) {
        Path destinationPath = null;

        if(Strings.isBlank(destination)) {
            return Pair.of(destinationPath, ErrorCode.ERROR_RESTORE_DESTINATION_PATH_EMPTY.getMessageText());
        }

        try {
            destinationPath = Paths.get(destination);
        } catch(InvalidPathException ex) {
            return Pair.of(destinationPath, ErrorCode.ERROR_RESTORE_DESTINATION_PATH_INVALID.getMessageText());
        }

        if(!destinationPath.isAbsolute()) {
            return Pair.of(destinationPath, ErrorCode.ERROR_RESTORE_DESTINATION_PATH_NOT_ABSOLUTE.getMessageText());
        }

        // An absolute path that does not exist yet passes; only an existing non-directory is
        // rejected.
        if(Files.exists(destinationPath) && !Files.isDirectory(destinationPath)) {
            return Pair.of(destinationPath, ErrorCode.ERROR_RESTORE_DESTINATION_PATH_NOT_DIRECTORY.getMessageText());
        }

        return Pair.of(destinationPath, null);
    }

    private void updateDescription() {
        // In original-path mode null is passed, so a directory error left from before is not
        // shown.
        descriptionLabel.setMessage(directoryRadio.isSelected() ? destinationError : null);
    }

    /**
     * Window and table layout are saved on every hide, whether confirmed or not.
     */
    private void saveState() {
        RestoreDialogState dialogState = app.getGuiState().getRestoreDialogState();
        dialogState.update(this);
        dialogState.setTableViewState(new TableViewState(pathTable));

        if(confirmed) {
            // In original-path mode the field is cleared, so the directory settings kept aside are saved.
            dialogState.setDestination(originalPathRadio.isSelected() ? savedDestination : directoryField.getPath());
            dialogState.setRestoreToOriginalPath(originalPathRadio.isSelected());
            dialogState.setRestoreFileTree(originalPathRadio.isSelected() ? savedFileTree : restoreFileTreeCheck.isSelected());
            dialogState.setOverwrite(overwriteCheck.isSelected());
            dialogState.setDisableCache(disableCacheCheck.isSelected());
        }
    }

    /**
     * Field and checkbox values are set before a toggle is selected; because the group starts with
     * no selection, selectToggle always fires the listener, which then applies setDirectoryMode
     * for the restored mode.
     */
    private void loadState() {
        RestoreDialogState restoreDialogState = app.getGuiState().getRestoreDialogState();
        restoreDialogState.getTableViewState().apply(pathTable);
        directoryField.setPath(restoreDialogState.getDestination());
        boolean restoreToOriginalPath = restoreDialogState.getRestoreToOriginalPath();
        restoreFileTreeCheck.setSelected(restoreDialogState.getRestoreFileTree());
        overwriteCheck.setSelected(restoreDialogState.getOverwrite());
        disableCacheCheck.setSelected(restoreDialogState.getDisableCache());
        restoreDialogState.apply(this);
        // Set before the toggle is selected, so directory mode finds the stored destination and
        // file-tree choice to put back.
        savedDestination = restoreDialogState.getDestination();
        savedFileTree = restoreDialogState.getRestoreFileTree();
        toggleGroup.selectToggle(restoreToOriginalPath ? originalPathRadio : directoryRadio);
    }

    /**
     * Computes an entry's target path each time toString is called, by the table cell and the OK
     * binding, reading the outer fields at that moment. With no destination it gives the entry's
     * own path in original-path mode and null in directory mode; with a destination it uses
     * PathResolver, and a swallowed QBackupException gives null.
     */
    private class RestorePathValue {
        private final PathEntry entry;

        public RestorePathValue(PathEntry entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            Path restorePath = null;

            if(destinationPath == null) {
                if(originalPathRadio.isSelected()) {
                    restorePath = new FileEntry(entry).getPath();
                }
            } else {
                try {
                    restorePath = PathResolver.resolve(destinationPath, entry, fileTreeSelected);
                } catch(InvalidPathException ex) {
                    // The placeholder keeps the cell showing text; being non-null, it does not
                    // count as unresolved in the OK binding.
                    restorePath = Paths.get("_INVALID_PATH_");
                } catch(QBackupException ex) {
                    // silently ignored
                }
            }

            return restorePath == null ? null : restorePath.toString();
        }
    }

    /**
     * Its getters are found by the PropertyValueFactory strings "path" and "restorePath".
     */
    public class RestoreEntry {
        private final FileEntry path;
        private final RestorePathValue restorePath;

        RestoreEntry(PathEntry entry) {
            this.path = new FileEntry(entry);
            this.restorePath = new RestorePathValue(entry);
        }

        public FileEntry getPath() {
            return path;
        }

        public RestorePathValue getRestorePath() {
            return restorePath;
        }
    }

    private class RestoreTable extends SelectionTableView<RestoreEntry> {

        private final TableColumn<RestoreEntry, RestorePathValue> restorePathColumn;
        /**
         * Its value has no meaning; each flip invalidates the OK button binding so it is
         * recomputed.
         */
        private final BooleanProperty refreshTrigger = new SimpleBooleanProperty();

        public RestoreTable() {
            addColumn(ColumnBuilder.<RestoreEntry, FileEntry>create("path")
                    .withTitle(RestoreDialog.this.translateWithPrefix("pathColumn"))
                    .withValueFactory(new PropertyValueFactory<>("path"))
                    .withGraphicFunction(FileEntry::createGraphic)
                    .withWidth(320)
                    .build());

            restorePathColumn = addColumn(ColumnBuilder.<RestoreEntry, RestorePathValue>create("restorePath")
                    .withTitle(RestoreDialog.this.translateWithPrefix("restorePathColumn"))
                    .withValueFactory(new PropertyValueFactory<>("restorePath"))
                    .withWidth(320)
                    .build());

            getStyleClass().add("no-selection-highlight");
        }

        // Toggling visibility forces the restore path cells to be recomputed
        public void refreshRestorePaths() {
            restorePathColumn.setVisible(false);
            restorePathColumn.setVisible(true);
            // Flipped after the column refresh so the OK binding is recomputed from the same state
            // the cells now show.
            refreshTrigger.set(!refreshTrigger.get());
        }

        /**
         * Returns the column so the constructor can keep the restore-path column for
         * refreshRestorePaths.
         */
        private <T> TableColumn<RestoreEntry, T> addColumn(TableColumn<RestoreEntry, T> column) {
            column.setSortable(false);
            getColumns().add(column);
            return column;
        }

    }

}
