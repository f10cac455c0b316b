/*
 * Shows a project's storage details and live object count and byte totals while an ApplyTask runs
 * for the project, ending with a FlagOutcome. A TransferStats passed to the task is read into
 * three labels by a one-second Timeline. A clean finish keeps the dialog open with the final
 * figures, while cancellation or failure sets the result and closes. Cancel, the close request,
 * hiding and the cleanup action registered with the model all go through cancelUsageCalculation,
 * which sets the CancelFlag and cancels the task.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.model.FlagOutcome;
import com.ixtetra.qbackup.gui.tasks.ApplyTask;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.storage.TransferStats;
import com.ixtetra.qbackup.util.Formats;

import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageUsageDialog extends EscapableDialog<FlagOutcome> {
    private static final Logger LOG = LoggerFactory.getLogger(StorageUsageDialog.class);

    @Override
    public String getKeyPrefix() {
        return "StorageUsageDialog.";
    }

    private final ProfileViewModel app;

    /**
     * Kept in a field so the Runnable removed from the cleanups is the same one that was added.
     */
    private final Runnable cancelAction;

    /**
     * Handed to the worker and read by refreshLabels on the FX thread, both on every tick and once
     * after the task finishes.
     */
    private final TransferStats progress;

    private final CancelFlag cancelFlag;
    private ApplyTask worker;

    private final Label numObjectsLabel;
    private final Label sizeLabel;
    private final Label statusLabel;

    private Timeline timeline;

    public StorageUsageDialog(ProfileViewModel app, String name, Project project) {
        super(app.getWindow());

        this.cancelAction = this::cancelUsageCalculation;
        this.progress = new TransferStats();
        this.cancelFlag = new CancelFlag();
        this.numObjectsLabel = new Label();
        this.sizeLabel = new Label();
        this.statusLabel = new Label();

        this.app = app;

        setTitle(translateWithPrefix("title"));

        StorageType storageType = project.getConfig().getStorageType();
        StorageConfig storageConfig = project.getConfig().getStorageConfig();
        // A null storage config or type leaves the matching label empty.
        String storage = storageConfig == null ? null : storageConfig.description();

        HBox numObjects = new HBox(new Label(translateWithPrefix("numObjectsLabel")), numObjectsLabel);
        numObjects.setSpacing(10);
        HBox size = new HBox(new Label(translateWithPrefix("sizeLabel")), sizeLabel);
        size.setSpacing(10);
        // Local because only the finish callback below changes its text.
        Label progressLabel = new Label(translateWithPrefix("progressLabel.loading"));

        FormPane formPane = new FormPane();
        formPane.addField(translateWithPrefix("projectNameLabel"), new Label(name));
        formPane.addField(translateWithPrefix("storageTypeLabel"), new Label(
            storageType == null ? null : storageType.toString()));
        formPane.addField(translateWithPrefix("storageLocationLabel"), new Label(storage));
        formPane.addSeparator();
        formPane.addNode(numObjects);
        formPane.addNode(size);
        formPane.addSeparator();
        formPane.addNode(progressLabel);
        formPane.addNode(statusLabel);
        formPane.setPadding(new Insets(10));

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(formPane);
        dialogPane.getButtonTypes().setAll(DialogButtons.cancelButton);
        dialogPane.setPrefWidth(360);

        setResizable(true);

        registerCancelAction();

        // Closing while the task is still running cancels it; once the task has finished this does
        // nothing, because the worker is null.
        setOnCloseRequest(evt -> cancelUsageCalculation());
        setOnHidden(evt -> {
            cancelUsageCalculation();
            unregisterCancelAction();
        });

        startTimer();
        startUsageCalculation(project, o -> {
            stopTimer();
            // On a clean finish the dialog stays open and shows the final figures.
            if (!o.isCancelled() && o.getError() == null) {
                // One last refresh after the timer stops shows totals reached since the final
                // tick.
                refreshLabels();
                progressLabel.setText(translateWithPrefix("progressLabel.completed"));
            } else {
                setResult(o);
                close();
            }
        });
    }

    private void registerCancelAction() {
        app.getCleanups().add(cancelAction);
    }

    private void unregisterCancelAction() {
        app.getCleanups().remove(cancelAction);
    }

    private void startUsageCalculation(Project project, Consumer<FlagOutcome> callback) {
        LOG.debug("");

        // Cleared before the task starts so an earlier cancel cannot stop this run.
        cancelFlag.reset();
        worker = new ApplyTask(project, cancelFlag, progress);
        // All three end states share one handler, so the storage usage flag is always cleared.
        worker.setOnSucceeded(evt -> onUsageCalculationFinished(callback));
        worker.setOnCancelled(evt -> onUsageCalculationFinished(callback));
        worker.setOnFailed(evt -> onUsageCalculationFinished(callback));
        app.storageUsageRunningProperty().set(true);
        worker.start();
    }

    private void onUsageCalculationFinished(Consumer<FlagOutcome> callback) {
        LOG.debug("{}", worker.getState());

        // Handlers are removed first, so this method reports only once per task.
        worker.setOnSucceeded(null);
        worker.setOnCancelled(null);
        worker.setOnFailed(null);
        boolean cancelled = worker.getState() == Worker.State.CANCELLED;
        Throwable error = null;
        // A FAILED state without a recorded exception still becomes a generic QBackupException, so
        // it is never mistaken for success.
        if (worker.getState() == Worker.State.FAILED) {
            error = worker.getException() != null ? worker.getException() :
                new QBackupException(ErrorCode.ERROR);
        }
        // The worker is nulled before the callback, so cancelUsageCalculation does nothing when
        // close later hides the dialog.
        worker = null;
        app.storageUsageRunningProperty().set(false);
        callback.accept(new FlagOutcome(cancelled, error));
    }

    /**
     * Does nothing once the task has ended, since the worker is then null.
     */
    private void cancelUsageCalculation() {
        if (worker != null) {
            LOG.debug("");
            cancelFlag.cancel();
            worker.cancel();
        }
    }

    private void startTimer() {
        // Ticks every 1000 ms until stopTimer; a 3.5 s run gives ticks at 1, 2 and 3 s, plus the
        // final refresh in the finish callback.
        timeline = new Timeline(new KeyFrame(Duration.millis(1000), evt -> refreshLabels()));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void stopTimer() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    /**
     * Count and byte totals are formatted through Formats, and the status line is the current
     * label text of the stats.
     */
    private void refreshLabels() {
        numObjectsLabel.setText(Formats.formatCount(progress.getCount()));
        sizeLabel.setText(Formats.formatBytesWithRaw(progress.getTotalBytes()));
        statusLabel.setText(progress.getLabel());
    }
}
