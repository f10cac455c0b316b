package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.command.ConnectionOptions;
import com.ixtetra.qbackup.config.ProjectPaneState;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.gui.HistoryUpdateDialog;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.RestoreRequest;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.gui.model.WorkerState;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Right side of the main window: the history of the selected project above, and below it the
 * backup progress, the storage view, the log and, once a restore has run, the restore progress.
 */
final class ProjectPane extends SplitPane implements ViewLifecycle {

    private final ProfileViewModel app;
    private final ProjectPaneState state;
    private final HistoryTableView historyTable = new HistoryTableView();
    /** The table's own list: replacing the table's items would drop its default sort order. */
    private final ObservableList<ItemModel> entries = historyTable.getItems();
    private final ProjectTaskPane backupPane;
    private final StorageView storageView;
    private final LogPane logPane;
    private BackupProcessPane restorePane;

    private final TabPane tabPane = new TabPane();
    private final Tab processTab;
    private final Tab storageTab;
    private final Tab logTab;
    private final Tab restoreTab;

    @Override
    public String getKeyPrefix() {
        return "main.ProjectPane.";
    }

    public ProjectPane(ProfileViewModel app, ProjectPaneState state) {
        this.app = app;
        this.state = state;

        // This exact list is shared through the view model; the storage view listens to it for
        // changes to the backup history.
        app.entriesProperty().set(entries);
        state.getHistoryTableViewState().apply(historyTable);
        // The table's current row is published as the selected entry.
        historyTable.selectedItemProperty().addListener((o, oldValue, newValue) -> app.selectedEntryProperty().set(newValue));

        backupPane = new ProjectTaskPane(app, state.getProcessPaneState());
        storageView = new StorageView(app, state.getStorageViewState(), this::runRestore);
        logPane = new LogPane(app, state.getLogPaneState());

        processTab = createTab("processTab", Icon.LG_BACKUP, backupPane);
        storageTab = createTab("storageTab", Icon.SM_STORAGE, storageView);
        logTab = createTab("logTab", Icon.SM_LOG, logPane);
        // The restore tab starts without content and stays off the tab bar until the first
        // restore.
        restoreTab = createTab("restoreTab", Icon.SM_RESTORE, null);
        tabPane.getTabs().addAll(processTab, storageTab, logTab);
        // The old tab is told it is hidden before the new tab is told it is ready.
        tabPane.getSelectionModel().selectedItemProperty().addListener((o, oldTab, newTab) -> {
            if (oldTab != null && oldTab.getContent() instanceof ViewLifecycle) {
                ((ViewLifecycle) oldTab.getContent()).onHidden();
            }
            if (newTab != null && newTab.getContent() instanceof ViewLifecycle) {
                ((ViewLifecycle) newTab.getContent()).onReady();
            }
        });

        setOrientation(Orientation.VERTICAL);
        getItems().addAll(historyTable, tabPane);
        setDividerPositions(state.getDividerPosition());
        // The header fills its toolbar only once the window is shown, which makes this pane
        // shorter; placing the divider again after that keeps the saved fraction from drifting.
        Platform.runLater(() -> Platform.runLater(() -> setDividerPositions(state.getDividerPosition())));

        // Each change of project reloads the history table.
        app.selectedProfileProperty().addListener((o, oldValue, newValue) -> reloadHistory());
    }

    private Tab createTab(String key, Icon icon, Node content) {
        Tab tab = new Tab(translateWithPrefix(key), content);
        tab.setGraphic(createIcon(icon));
        tab.setClosable(false);
        return tab;
    }

    @Override
    public void onDispose() {
        backupPane.onDispose();
        if (restorePane != null) {
            restorePane.onDispose();
        }
        storageView.onDispose();
        logPane.onDispose();
        // With two items there is exactly one divider, at index 0.
        state.setDividerPosition(getDividerPositions()[0]);
        state.setHistoryTableViewState(new TableViewState(historyTable));
    }

    /**
     * Runs a backup of the selected project; onDone gets CANCELLED when the project could not be
     * prepared (for example the password dialog was cancelled) and FAILED when the run ended so.
     */
    void runBackup(ConnectionOptions options, boolean interactive, Consumer<Worker.State> onDone) {
        Project project = app.resolveConfig(options, interactive);
        if (project == null) {
            onDone.accept(Worker.State.CANCELLED);
            return;
        }
        // The process tab is selected before the run starts, so its progress is in view.
        tabPane.getSelectionModel().select(processTab);
        // A placeholder row shows the run while it is in progress; reloadHistory later replaces it
        // with the rows read from the logs.
        ItemModel row = addRunningRow(ProcessType.BACKUP);
        backupPane.startTask(project, row, result -> {
            reloadHistory();
            // The process pane only logs a failure; a failure before the run wrote its history
            // (a refused password, an invalid project) would otherwise go unnoticed.
            if (interactive && result.getError() != null) {
                app.handleError(result.getError(), true);
            }
            // The row has already left the table by this point, but it still holds the state the
            // run ended in.
            onDone.accept(finalState(result, row));
        });
    }

    void openStorage() {
        tabPane.getSelectionModel().select(storageTab);
    }

    void showLog() {
        tabPane.getSelectionModel().select(logTab);
    }

    void mergeHistory() {
        Project project = app.resolveConfig(null, true);
        if (project == null) {
            return;
        }
        // Null when the dialog closes without a result; the second value holds the error, if any.
        Pair<Integer, Throwable> result = new HistoryUpdateDialog(app, project).showAndWait().orElse(null);
        if (result != null && result.getSecond() != null) {
            app.handleError(result.getSecond(), true);
        }
        // History is reloaded even after an error or a cancelled dialog.
        reloadHistory();
    }

    private void runRestore(Project project, RestoreRequest request) {
        // Only one restore pane exists at a time; the previous one is disposed before it is
        // replaced.
        if (restorePane != null) {
            restorePane.onDispose();
        }
        restorePane = new BackupProcessPane(app, state.getProcessPaneState(), request);
        restoreTab.setContent(restorePane);
        // The tab is added on the first restore and reused after that.
        if (!tabPane.getTabs().contains(restoreTab)) {
            tabPane.getTabs().add(restoreTab);
        }
        tabPane.getSelectionModel().select(restoreTab);
        ItemModel row = addRunningRow(ProcessType.RESTORE);
        restorePane.startTask(project, row, result -> {
            reloadHistory();
            // Restore errors are always reported, while backup errors are reported only on
            // interactive runs.
            if (result.getError() != null) {
                app.handleError(result.getError(), true);
            }
        });
    }

    private ItemModel addRunningRow(ProcessType type) {
        ItemModel row = new ItemModel(type, new ProcessStatistics());
        entries.add(row);
        // Sorting puts the new row where the table's sort order places it before it is selected.
        historyTable.sort();
        historyTable.clearSelection();
        historyTable.getSelectionModel().select(row);
        return row;
    }

    /**
     * A service that returned normally still counts as failed or cancelled when the run itself
     * ended that way, so a chain of backups stops there.
     */
    private static Worker.State finalState(WorkerState result, ItemModel row) {
        if (result.getState() == Worker.State.SUCCEEDED) {
            ProcessState status = row.processStateProperty().get();
            if (status == ProcessState.FAILED) {
                return Worker.State.FAILED;
            }
            if (status == ProcessState.CANCELLED) {
                return Worker.State.CANCELLED;
            }
        }
        return result.getState();
    }

    /**
     * Reads the backup and restore history of the selected project and selects the newest run.
     */
    private void reloadHistory() {
        List<ItemModel> rows = new ArrayList<>();
        Project project = app.getSelectedProfile();
        // With no project selected, the table is emptied.
        if (project != null) {
            try {
                // A read error stops the loop, but rows read for earlier process types stay in the
                // table.
                for (ProcessType type : ProcessType.values()) {
                    IndexStore.read(project.getLogsPath(), type).forEach(s -> rows.add(new ItemModel(type, s)));
                }
            } catch (QBackupException e) {
                app.handleError(e, true);
            }
        }
        historyTable.clearSelection();
        entries.setAll(rows);
        historyTable.sort();
        if (!entries.isEmpty()) {
            // The sort is expected to put the newest run at index 0.
            historyTable.getSelectionModel().select(0);
        }
    }
}
