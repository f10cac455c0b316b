/*
 * Shows the progress of one background run at a time: a header with a cancel button, the current
 * file and a write speed, above a table of per-file progress. startTask stores the row and its
 * statistics, starts a one-second Timeline and launches the Service that the subclass builds in
 * createService. The Service's terminal handler only records a WorkerState in result. The tick
 * that sees both that result and a job status other than RUNNING tears the run down and hands the
 * result to onFinished. The shared running property drives the cancel button, and cancelWork stays
 * in the app's cleanups until disposal.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.config.ProcessPaneState;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.UiHelper;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.FlatButtons;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.gui.model.WorkerState;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.RateTracker;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Formats;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ProcessPane extends VBox implements ViewLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ProcessPane.class);
    private final Label currentFileLabel = new Label();
    private final Label speedLabel = new Label();
    private final FileTableView fileTable = new FileTableView();
    /**
     * Resolved once when the pane is built and placed before every speed readout.
     */
    private final String speedPrefix = translateWithPrefix("writeSpeed");

    private final ProfileViewModel app;
    private final ProcessPaneState viewState;
    /**
     * Flag owned by the caller. It is true from launchService until the finishing tick and,
     * inverted, drives the cancel button's disable state.
     */
    private final BooleanProperty running;
    private final RateTracker speedMeter = new RateTracker();
    /**
     * Terminal state of the current Service; it is null while a run is in progress, and that is
     * what holds back the ticker's finish test.
     */
    private final ObjectProperty<WorkerState> result = new SimpleObjectProperty<>();
    /**
     * row, job and onFinished describe the current run and are nulled by the finishing tick.
     */
    private ItemModel row;
    private Consumer<WorkerState> onFinished;
    private ProcessStatistics job;
    private Timeline ticker;
    private Service<Void> worker;
    /**
     * Kept as one instance so unregisterCancelAction removes the exact Runnable that
     * registerCancelAction added; a fresh method reference would not compare equal.
     */
    private final Runnable cancelAction = this::cancelWork;

    @Override
    public String getKeyPrefix() {
        return "main.ProcessPane.";
    }

    ProcessPane(ProfileViewModel app, ProcessPaneState viewState, BooleanProperty running) {
        this.app = app;
        this.viewState = viewState;
        this.running = running;

        Button cancelButton = new FlatButtons.CancelButton();
        cancelButton.setOnAction(e -> cancelWork());
        // Cancel can only be clicked while a run is marked as running.
        cancelButton.disableProperty().bind(running.not());
        HBox cancelBox = new HBox(cancelButton);
        cancelBox.setPadding(new Insets(1, 0, 0, 0));

        HBox currentFile = new HBox(currentFileLabel);
        currentFile.setAlignment(Pos.CENTER_LEFT);
        HBox speed = new HBox(speedLabel);
        speed.setAlignment(Pos.CENTER_RIGHT);
        // The speed box keeps at least 160 pixels while the current-file box takes all spare
        // width.
        speed.setMinWidth(160);
        HBox header = new HBox(cancelBox, currentFile, speed);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle("-fx-background-color: #f1f1f1;");
        header.setPadding(new Insets(4, 4, 4, 0));
        HBox.setHgrow(currentFile, Priority.ALWAYS);

        getChildren().addAll(header, fileTable);
        VBox.setVgrow(fileTable, Priority.ALWAYS);

        // Applies the saved column layout, then adds cancelAction to the app's cleanup list;
        // onDispose removes it again.
        restoreTableState();
        registerCancelAction();
    }

    @Override
    public void onDispose() {
        // Cancels any run first, then drops the cleanup entry and stores the table layout in the
        // shared pane state.
        cancelWork();
        unregisterCancelAction();
        saveTableState();
    }

    private void restoreTableState() {
        TableViewState tableState = viewState.getTableViewState();
        tableState.apply(fileTable);
    }

    void saveTableState() {
        // Snapshots the current columns into a new TableViewState, replacing the stored one.
        viewState.setTableViewState(new TableViewState(fileTable));
    }

    private void registerCancelAction() {
        app.getCleanups().add(cancelAction);
    }

    private void unregisterCancelAction() {
        app.getCleanups().remove(cancelAction);
    }

    void clearView() {
        // The finishing tick calls this after stopping the ticker, so no later refresh refills the
        // labels or the table.
        currentFileLabel.setText(null);
        speedLabel.setText(null);
        fileTable.clearItems();
    }

    /**
     * Sets row, job and onFinished before the ticker starts, because the first tick dereferences
     * job and may call onFinished.
     */
    void startTask(Project project, ItemModel row, Consumer<WorkerState> onFinished) {
        this.row = row;
        this.job = row.asProcessStatistics();
        this.onFinished = onFinished;
        startTicker();
        launchService(project, job);
    }

    abstract Service<Void> createService(Project project, ProcessStatistics job);

    private void launchService(Project project, ProcessStatistics job) {
        logger.debug("");
        // The subclass supplies a fresh Service for each run, and one handler serves success,
        // cancellation and failure alike.
        worker = createService(project, job);
        worker.setOnSucceeded(this::onWorkerFinished);
        worker.setOnCancelled(this::onWorkerFinished);
        worker.setOnFailed(this::onWorkerFinished);

        running.set(true);
        // result is reset before start so a value left from a previous run cannot satisfy the
        // ticker's finish test.
        result.set(null);
        worker.start();
    }

    /**
     * Records the outcome only; the view is torn down later by the ticker once the job has also
     * stopped.
     */
    private void onWorkerFinished(WorkerStateEvent event) {
        Service<?> service = (Service<?>)event.getSource();
        logger.debug("{}", service.getState());

        service.setOnSucceeded(null);
        service.setOnCancelled(null);
        service.setOnFailed(null);

        Worker.State state = service.getState();
        Throwable error = null;
        // Only a failed Service carries an exception, which goes to the app's error handler;
        // success and cancellation record a null error.
        if (state == Worker.State.FAILED) {
            error = service.getException();
            app.handleError(error, false);
        }
        result.set(new WorkerState(state, error));
    }

    private void cancelWork() {
        // Does nothing before the first launch. Otherwise it asks the job to stop and cancels the
        // Service; after a run has finished, job is null and cancelling the finished Service has
        // no effect.
        if (worker != null) {
            logger.debug("");
            if (job != null) {
                job.requestCancel();
            }
            // A Service cancelled before its task has begun never runs it, and the job could not
            // record its end; such a Service is cancelled once its task runs.
            if (worker.getState() == Worker.State.SCHEDULED) {
                worker.setOnRunning(e -> worker.cancel());
            } else {
                worker.cancel();
            }
        }
    }

    private void startTicker() {
        // Fires once a second, starting one second after startTask, until the finishing tick stops
        // it.
        ticker = new Timeline(
                new KeyFrame(Duration.millis(1_000), event -> {
                    // The status is read before the refresh, and a run ends only when the worker
                    // has reported and the job has left RUNNING, in either order. Example: if the
                    // Service fails at 2.4 s while the job still reports RUNNING, the tick at 3 s
                    // only refreshes and a later tick that sees the job stopped finishes.
                    boolean jobStopped = !job.getStatus().equals(ProcessState.RUNNING);
                    refreshView();
                    if (result.get() != null && jobStopped) {
                        stopTicker();
                        clearView();
                        row = null;
                        job = null;
                        // Resetting running disables the cancel button again. onFinished is
                        // deferred with runLater and reads result when it runs.
                        running.set(false);
                        Platform.runLater(() -> onFinished.accept(result.get()));
                    }
                })
        );
        ticker.setCycleCount(Timeline.INDEFINITE);
        ticker.play();
    }

    private void stopTicker() {
        // Does nothing when no ticker exists.
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }

    private void refreshView() {
        // Between runs row and job are both null, so a tick changes nothing.
        if (row != null) {
            row.refresh();
            // Feeds elapsed time and written bytes; the meter derives bytes per second from
            // successive samples.
            speedMeter.update(row.elapsedMillisProperty().get(), row.writtenSizeProperty().get());
        }

        if (job != null) {
            currentFileLabel.setText(job.getCurrentFile());
            speedLabel.setText(String.format("%s %s/sec", speedPrefix, Formats.formatBytes(speedMeter.bytesPerSecond())));
            // The table is rebuilt from the job's file map on every tick.
            fileTable.setFiles(job.getFileProgress());
        }
    }

    /**
     * Immutable snapshot of one file's progress taken at a tick. The columns read it through the
     * property names path, fileSize and processedSize, so renaming a getter empties its column.
     */
    public class FileItem {
        private final Path path;
        private final long fileSize;
        private final long processedSize;

        public FileItem(Path path, com.ixtetra.qbackup.process.FileProgress item) {
            this.path = path;
            this.fileSize = item.getSize();
            this.processedSize = item.getTransferred();
        }

        public Path getPath() {
            return path;
        }

        public long getFileSize() {
            return fileSize;
        }

        public long getProcessedSize() {
            return processedSize;
        }
    }

    /**
     * Display-only table: its columns cannot be sorted, and any selection is cleared again right
     * away.
     */
    private class FileTableView extends SelectionTableView<FileItem> implements UiHelper {
        public FileTableView() {
            addColumn(
                    ColumnBuilder.<FileItem, Path>create("path")
                    .withTitle(translateWithPrefix("pathColumn"))
                    .withValueFactory(new PropertyValueFactory<>("path"))
                    .withWidth(320)
                    .withSortable(false)
                    .build()
            );
            addColumn(
                    ColumnBuilder.<FileItem>createSizeColumn("fileSize")
                    .withTitle(translateWithPrefix("fileSizeColumn"))
                    .withValueFactory(new PropertyValueFactory<>("fileSize"))
                    .withSortable(false)
                    .build()
            );
            addColumn(
                    ColumnBuilder.<FileItem>createSizeColumn("processedSize")
                    .withTitle(translateWithPrefix("processedSizeColumn"))
                    .withValueFactory(new PropertyValueFactory<>("processedSize"))
                    .withSortable(false)
                    .build()
            );
            // Making the alternate row colour equal to the normal one removes row striping.
            setStyle("-fx-control-inner-background-alt: -fx-control-inner-background;");
            installItemsListener();
            setPadding(new Insets(1, 0, 0, 0));
        }

        @Override
        public String getKeyPrefix() {
            return "main.ProcessPane.FileItemTableView.";
        }

        private void addColumn(TableColumn<FileItem, ?> column) {
            getColumns().add(column);
        }

        private void installItemsListener() {
            selectedItemProperty().addListener((ObservableValue<? extends FileItem> o, FileItem oldValue, FileItem newValue) -> {
                // Clears on a later pulse rather than inside the selection change notification.
                Platform.runLater(this::clearSelection);
            });
        }

        /**
         * Keeps existing rows in their order: each current path still in the map is rebuilt from
         * its new progress, and paths gone from the map are dropped. New paths are appended in
         * HashMap order, which is unspecified. Example: rows a, b and map {b, c} give rows b, c.
         * The map is copied so the removals leave the caller's map intact.
         */
        public void setFiles(Map<Path, com.ixtetra.qbackup.process.FileProgress> files) {
            clearSelection();
            final Map<Path, com.ixtetra.qbackup.process.FileProgress> remainingItems = new HashMap<>(files);
            List<FileItem> items = new ArrayList<>();
            getItems().forEach(item -> {
                Path path = item.getPath();
                com.ixtetra.qbackup.process.FileProgress newItem = remainingItems.remove(path);
                if (newItem != null) {
                    items.add(new FileItem(path, newItem));
                }
            });
            remainingItems.entrySet().forEach(entry -> {
                Path path = entry.getKey();
                com.ixtetra.qbackup.process.FileProgress item = entry.getValue();
                items.add(new FileItem(path, item));
            });
            // setAll replaces the whole list in a single change.
            getItems().setAll(items);
        }

        public void clearItems() {
            getItems().clear();
        }
    }
}
