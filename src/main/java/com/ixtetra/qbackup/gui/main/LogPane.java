/*
 * Shows the log of the run selected in a ProfileViewModel: a header with a reload button and a
 * title, the log options recorded for that run, a message area that appears only when there is
 * text, and a table of per-path results. A change of selected profile or entry, or of that entry's
 * process state, calls refresh. refresh clears every display and starts a LoadBackupTask, whose
 * finish handler fills the options, message and table. While the pane is hidden (after onHidden
 * and before onReady), refresh only marks a reload as pending, and the next onReady performs it.
 * onDispose stops loading, detaches every listener and writes the table's column state back to the
 * LogPaneState.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.config.LogPaneState;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.entries.BackupLogOptions;
import com.ixtetra.qbackup.entries.EntryResult;
import com.ixtetra.qbackup.entries.PathResult;
import com.ixtetra.qbackup.entries.ResultGroup;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.UiHelper;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.FlatButtons;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.gui.tasks.LoadBackupTask;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Formats;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LogPane extends VBox implements ViewLifecycle {

    /**
     * Prefix for this pane's translated texts, such as "logOptionsLabel" and
     * "headerLabel.notSelected".
     */
    @Override
    public String getKeyPrefix() {
        return "main.LogPane.";
    }

    private static final Logger LOG = LoggerFactory.getLogger(LogPane.class);

    private final Label statusLabel = new Label();
    private final HBox optionsBox = new HBox();
    private final TextArea logArea = new TextArea();
    private final LogTableView logTable = new LogTableView();

    /**
     * Mirrors, through a binding, the process state of the selected entry; the reload button's
     * disable rule and statusListener both depend on it.
     */
    private final ObjectProperty<ProcessState> selectedStatus = new SimpleObjectProperty<>();

    private final ProfileViewModel model;
    private final LogPaneState tableStateStore;

    /**
     * The task most recently started by startWorker; onWorkerFinished sets it back to null.
     */
    private LoadBackupTask worker;
    private boolean visible;
    /**
     * Starts as true so the first onReady loads the current selection even if no selection change
     * happened beforehand.
     */
    private boolean pendingRefresh = true;

    public LogPane(ProfileViewModel model, LogPaneState tableStateStore) {
        this.model = model;
        this.tableStateStore = tableStateStore;

        final Button reloadButton = new FlatButtons.ReloadButton();
        reloadButton.setOnAction(event -> refresh());
        // Reload is enabled only with an entry selected, no load running, and that entry still
        // RUNNING; once a run leaves RUNNING, statusListener reloads its log without a click.
        reloadButton.disableProperty().bind(new BooleanBinding() {
            {
                // Registers the three observables as dependencies, so computeValue runs again
                // whenever any of them changes.
                super.bind(model.selectedEntryProperty(),
                        model.logLoadRunningProperty(),
                        selectedStatus);
            }

            @Override
            protected boolean computeValue() {
                return model.selectedEntryProperty().get() == null ||
                        model.logLoadRunningProperty().get() ||
                        selectedStatus.get() != ProcessState.RUNNING;
            }
        });
        final HBox buttonBox = new HBox(reloadButton);
        buttonBox.setPadding(new Insets(0));

        final HBox header = new HBox(buttonBox, statusLabel);

        // A single-element stream; it applies padding and left-centred alignment to the header.
        Stream.of(header)
                .forEach(h -> {
                    h.setPadding(new Insets(4, 0, 4, 0));
                    h.setAlignment(Pos.CENTER_LEFT);
                });

        final HBox tableOptions = new HBox(
                new Label(translateWithPrefix("logOptionsLabel")),
                optionsBox
        );
        tableOptions.setSpacing(8);
        tableOptions.setPadding(new Insets(4, 0, 4, 4));

        // Shades the header and the options bar alike.
        Stream.of(header, tableOptions)
                .forEach(c -> c.setStyle("-fx-background-color: #f1f1f1"));

        final VBox logAreaContainer = new VBox();
        logArea.setWrapText(true);
        logArea.setEditable(false);
        // the text area is only shown while it has text
        logArea.textProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Strings.isEmpty covers both the null that clearContents sets and an empty
                    // string, and either one removes the area from the layout.
                    if (Strings.isEmpty(newValue)) {
                        logAreaContainer.getChildren().clear();
                    } else {
                        logAreaContainer.getChildren().addAll(logArea);
                    }
                });

        // The options bar and the log table stay disabled while no entry is selected.
        Stream.of(tableOptions, logTable)
                .forEach(t -> t.disableProperty().bind(
                        model.selectedEntryProperty().isNull()));

        getChildren().addAll(header
                , new Separator()
                , tableOptions
                , logAreaContainer
                , logTable
        );

        // The log table takes all remaining vertical space.
        VBox.setVgrow(logTable, Priority.ALWAYS);
        
        // Restores the saved column layout of the log table before the listeners are attached.
        loadTableState();
        bindModel();
    }

    @Override
    public void onReady() {
        this.visible = true;
        if (pendingRefresh) {
            refresh();
        }
    }

    @Override
    public void onHidden() {
        this.visible = false;
    }

    @Override
    public void onDispose() {
        cancelWorker();
        unbindModel();
        saveTableState();
    }

    private void loadTableState() {
        tableStateStore.getTableViewState().apply(logTable);
    }

    private void saveTableState() {
        tableStateStore.setTableViewState(new TableViewState(logTable));
    }

    /**
     * Any change of the selected profile reloads the log.
     */
    private ChangeListener<? super Project> selectionListener
            = (observable, oldValue, newValue) -> refresh();
    /**
     * Reloads once the selected run leaves RUNNING, so RUNNING to SUCCEEDED fetches the final log;
     * a change to RUNNING or to null does nothing.
     */
    private ChangeListener<? super ProcessState> statusListener
            = (observable, oldValue, newValue) -> {
        if (newValue != null && newValue != ProcessState.RUNNING) {
            refresh();
        }
    };
    /**
     * Rebinds selectedStatus to the newly selected entry; with no selection it only unbinds, and
     * the property then keeps its last value.
     */
    private final ChangeListener<? super ItemModel> rowChangeListener
            = (observable, oldValue, newValue) -> {
        selectedStatus.unbind();
        if (newValue != null) {
            selectedStatus.bind(newValue.processStateProperty());
        }
        refresh();
    };
    /**
     * Held in a field so the same Runnable instance that was added to the model's cleanups can be
     * removed again, since a fresh method reference need not equal it.
     */
    private final Runnable cancelAction = this::cancelWorker;

    /**
     * Besides adding listeners, binds selectedStatus to an entry that is already selected, because
     * rowChangeListener sees only later changes.
     */
    private void bindModel() {
        model.selectedProfileProperty().addListener(selectionListener);
        model.selectedEntryProperty().addListener(rowChangeListener);
        model.getCleanups().add(cancelAction);
        selectedStatus.addListener(statusListener);
        final ItemModel m = model.selectedEntryProperty().get();
        if (m != null) {
            selectedStatus.bind(m.processStateProperty());
        }
    }

    /**
     * Undoes bindModel step for step and also removes the Shortcut+C accelerator from the log
     * table's copy item.
     */
    private void unbindModel() {
        model.selectedProfileProperty().removeListener(selectionListener);
        model.selectedEntryProperty().removeListener(rowChangeListener);
        model.getCleanups().remove(cancelAction);
        selectedStatus.removeListener(statusListener);
        selectedStatus.unbind();
        logTable.clearCopyShortcut();
    }

    /**
     * When hidden, only records that a reload is due; otherwise it clears the view, shows the "not
     * selected" title if there is no entry, or else shows the entry's title and starts loading its
     * log.
     */
    private void refresh() {
        if (!visible) {
            pendingRefresh = true;
            return;
        }
        pendingRefresh = false;

        clearContents();

        final ItemModel entry = model.selectedEntryProperty().get();
        if (entry == null) {
            updateTitle(null, null, translateWithPrefix("headerLabel.notSelected"));
            return;
        }
        // The start time and process type identify which log the task loads.
        final long timestamp = entry.startTimeProperty().get();
        final ProcessType processType = entry.processTypeProperty().get();
        
        final Path logDir = model.getSelectedProfile().getLogsPath();

        updateTitle(timestamp, processType, null);

        startWorker(logDir, processType, timestamp, result -> {
            // A null result, which is what a failed or cancelled load usually yields, leaves the
            // cleared view as it is.
            if (result == null) {
                return;
            }
            final PathResult pathResult = result.getResult();
            optionsBox.getChildren().setAll(createOptionsNode(pathResult.getLogOptions()));

            // The status code formats the message; an empty message becomes null, so the text
            // listener keeps the area hidden.
            String message = pathResult.getStatusCode().formatMessage(pathResult.getMessage());
            logArea.setText(Strings.defaultIfEmpty(message, null));
            logTable.setEntries(result.getItems());
        });
    }

    /**
     * Joins the non-null parts in the order name [time], type, status, each separated by a space;
     * with only a status given, the text becomes a leading space followed by that status.
     */
    private void updateTitle(Long timestamp, ProcessType processType, String status) {
        String title = "";
        if (timestamp != null) {
            title = String.format("%s [%s]", model.selectedNameProperty().get(),
                    Formats.formatLocalDateTime(timestamp));
        }
        if (processType != null) {
            title = String.format("%s %s", title, processType);
        }
        if (status != null) {
            title = String.format("%s %s", title, status);
        }
        statusLabel.setText(title);
    }

    /**
     * Null options count as all disabled and yield the "no option" label; otherwise it builds one
     * checked label for each enabled option, in the fixed order created, updated, not updated,
     * failed.
     */
    private Node createOptionsNode(BackupLogOptions logOptions) {
        if (logOptions == null) {
            logOptions = new BackupLogOptions(false, false,
                    false, false);
        }
        if (logOptions.isAnyEnabled()) {
            final HBox box = new HBox();
            if (logOptions.isLogCreated()) {
                addOptionLabel(box, "logCreatedFiles");
            }
            if (logOptions.isLogUpdated()) {
                addOptionLabel(box, "logUpdatedFiles");
            }
            if (logOptions.isLogNotUpdated()) {
                addOptionLabel(box, "logNotUpdatedFiles");
            }
            if (logOptions.isLogFailed()) {
                addOptionLabel(box, "logFailedFiles");
            }
            box.setSpacing(8);
            return box;
        } else {
            return new Label(translateWithPrefix("noOptionLabel"));
        }
    }

    /**
     * Adds a checkmark icon followed by the translated option name, 2 pixels apart.
     */
    private void addOptionLabel(Pane pane, String key) {
        final Label label = new Label(translateWithPrefix(key));
        final ImageView imageView = new ImageView(Icon.SM_CHECKMARK.getImage());
        final HBox checkedOption = new HBox(imageView, label);
        checkedOption.setSpacing(2);
        pane.getChildren().add(checkedOption);
    }

    /**
     * Requests cancellation of the running load and empties every display; setting the text to
     * null also hides the message area.
     */
    private void clearContents() {
        cancelWorker();

        statusLabel.setText(null);
        optionsBox.getChildren().clear();
        logArea.setText(null);
        logTable.setEntries(Collections.emptyList());
    }

    /**
     * Finish handlers are set before start so no outcome is missed; logLoadRunning stays true until
     * onWorkerFinished, which keeps reload disabled meanwhile.
     */
    private void startWorker(Path logDir, ProcessType processType, long timestamp, Consumer<ResultGroup> action) {
        LOG.debug("");
        // Replaces the reference to any earlier task with the new one.
        worker = new LoadBackupTask(logDir, processType, timestamp);

        worker.setOnSucceeded(event -> onWorkerFinished(action));
        worker.setOnCancelled(event -> onWorkerFinished(action));
        worker.setOnFailed(event -> onWorkerFinished(action));
        model.logLoadRunningProperty().set(true);
        worker.start();
    }

    private void onWorkerFinished(Consumer<ResultGroup> action) {
        // Detaches all three handlers first, so this task's finish logic runs only once.
        worker.setOnSucceeded(null);
        worker.setOnCancelled(null);
        worker.setOnFailed(null);

        // Reads the value and the state before the field is cleared; a failure is handed to the
        // model's error handler with its exception.
        final ResultGroup result = worker.getValue();
        if (worker.getState() == Worker.State.FAILED) {
            model.handleError(worker.getException(), true);
        }

        worker = null;
        // The running flag is cleared before the action runs, so the reload button's disable state
        // is updated by the time the view is filled.
        model.logLoadRunningProperty().set(false);
        action.accept(result);
    }

    private void cancelWorker() {
        if (worker != null) {
            LOG.debug("");
            // Only requests cancellation; the cancelled handler then releases the worker and
            // resets logLoadRunning.
            worker.cancel();
        }
    }

    /**
     * Shows the per-path results of one log, allows multiple selection and offers a context menu
     * that copies the selected rows' paths; each column reads an EntryResult property by name
     * through PropertyValueFactory.
     */
    private class LogTableView
            extends SelectionTableView<EntryResult>
            implements UiHelper {

        /**
         * Held in a field so that clearCopyShortcut can later remove its accelerator.
         */
        private final MenuItem copyMenuItem
                = new MenuItem(translateWithPrefix("copyPathMenuItem"));

        @Override
        public String getKeyPrefix() {
            return "main.LogPane.LogTableView.";
        }

        public LogTableView() {
            final ContextMenu contextMenu = buildContextMenu();

            // Every column gets the same context menu, so right-clicking in any column offers the
            // copy action.
            addColumn(ColumnBuilder.<EntryResult>createDateColumn("startTime")
                    .withTitle(translateWithPrefix("startTimeColumn"))
                    .withValueFactory(new PropertyValueFactory<>("startTime"))
                    .withContextMenu(contextMenu).withWidth(140.0)
                    .build());
            addColumn(ColumnBuilder.<EntryResult, Object>create("fileResult")
                    .withTitle(translateWithPrefix("fileResultColumn"))
                    .withValueFactory(new PropertyValueFactory<>("fileResult"))
                    .withContextMenu(contextMenu)
                    .withAlignment(Pos.CENTER).withWidth(80.0)
                    .build());
            addColumn(ColumnBuilder.<EntryResult, Object>create("path")
                    .withTitle(translateWithPrefix("pathColumn"))
                    .withValueFactory(new PropertyValueFactory<>("path"))
                    .withContextMenu(contextMenu)
                    .withWidth(320.0)
                    .build());
            addColumn(ColumnBuilder.<EntryResult, Object>create("message")
                    .withTitle(translateWithPrefix("messageColumn"))
                    .withValueFactory(new PropertyValueFactory<>("message"))
                    .withContextMenu(contextMenu)
                    .withWidth(100.0)
                    .build());

            applySelectionMode(SelectionMode.MULTIPLE);
            setPadding(new Insets(1, 0, 0, 0));
        }

        private void addColumn(TableColumn<EntryResult, ?> column) {
            getColumns().add(column);
        }

        /**
         * The copy item is disabled while nothing is selected and also fires on Shortcut+C; it
         * joins the selected paths with newlines, so selected rows with paths a and b give "a\nb",
         * and places the result on the system clipboard as plain text.
         */
        private ContextMenu buildContextMenu() {
            final String separator = "\n";

            copyMenuItem.disableProperty().bind(selectedItemProperty().isNull());
            copyMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
            copyMenuItem.setOnAction(event -> {
                final List<EntryResult> selected = getSelectedItems();
                // The disable binding should make this unreachable; if the item fires with an
                // empty selection anyway, it fails loudly instead of copying an empty string.
                if (selected.isEmpty()) {
                    throw new AssertionError("MenuItem must be disabled");
                }
                final String paths = selected.stream()
                        .map(EntryResult::getPath)
                        .collect(Collectors.joining(separator));
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putString(paths);
                clipboard.setContent(clipboardContent);
            });

            return new ContextMenu(copyMenuItem);
        }

        /**
         * Clears the selection before the rows are replaced, then calls sort() so the new rows
         * follow the table's current sort order.
         */
        public void setEntries(List<EntryResult> items) {
            clearSelection();
            getItems().setAll(items);
            sort();
        }

        /**
         * Removes the Shortcut+C accelerator from the copy item; unbindModel calls this when the
         * pane is disposed.
         */
        public void clearCopyShortcut() {
            copyMenuItem.setAccelerator(null);
        }
    }
}
