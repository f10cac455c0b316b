/*
 * Shows a project's name, storage type and location while a ReadInputTask runs in the background
 * with the project and the deleteBucket choice, then closes with a BooleanOutcome once the task
 * ends. A one-second Timeline copies the status text shared with the task into a label. Cancel,
 * the close request, hiding and the cleanup action registered with the model all go through
 * cancelDeletion. Saved GUI state is applied in the constructor and updated from the dialog when
 * it is hidden.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.model.BooleanOutcome;
import com.ixtetra.qbackup.gui.tasks.ReadInputTask;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.storage.StorageType;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageDeleteDialog extends EscapableDialog<BooleanOutcome> {
    private static final Logger LOG = LoggerFactory.getLogger(StorageDeleteDialog.class);

    @Override
    public String getKeyPrefix() {
        return "StorageDeleteDialog.";
    }

    private final ProfileViewModel app;
    private final Label progressLabel;

    /**
     * Stored once so the Runnable removed from the cleanups is the same one that was added.
     */
    private final Runnable cancelAction;
    /**
     * Handed to the worker and read by the timeline each second; an AtomicReference makes a value
     * stored on another thread visible on the FX thread.
     */
    private final AtomicReference<String> statusText;

    private final CancelFlag cancelToken;
    private ReadInputTask worker;

    private Timeline timeline;

    public StorageDeleteDialog(ProfileViewModel app, String name, Project project, boolean deleteBucket) {
        super(app.getWindow());

        this.progressLabel = new Label();
        this.cancelAction = this::cancelDeletion;
        this.statusText = new AtomicReference<>();
        this.cancelToken = new CancelFlag();

        this.app = app;

        setTitle(translateWithPrefix("title"));

        StorageType storageType = project.getConfig().getStorageType();
        StorageConfig storageConfig = project.getConfig().getStorageConfig();
        // A missing storage config or type shows as an empty label rather than failing.
        String storage = storageConfig == null ? null : storageConfig.description();

        FormPane formPane = new FormPane();
        formPane.addField(translateWithPrefix("projectNameLabel"), new Label(name));
        formPane.addField(translateWithPrefix("storageTypeLabel"), new Label(
            storageType == null ? null : storageType.toString()));
        formPane.addField(translateWithPrefix("storageLocationLabel"), new Label(storage));
        formPane.addNode(progressLabel);
        formPane.setPadding(new Insets(10));

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(formPane);
        dialogPane.getButtonTypes().setAll(DialogButtons.cancelButton);
        dialogPane.setPrefWidth(360);

        setResizable(true);

        applyState();
        registerCancelAction();

        setOnCloseRequest(evt -> cancelDeletion());
        setOnHidden(evt -> {
            cancelDeletion();
            unregisterCancelAction();
            updateState();
        });

        startTimer();
        // The timer stops before the result is set, so no later tick touches the label once the
        // outcome is decided.
        startDeletion(project, deleteBucket, o -> {
            stopTimer();
            setResult(o);
            close();
        });
    }

    private void registerCancelAction() {
        app.getCleanups().add(cancelAction);
    }

    private void unregisterCancelAction() {
        app.getCleanups().remove(cancelAction);
    }

    private void updateState() {
        app.getGuiState().getStorageDeleteDialogState().update(this);
    }

    private void applyState() {
        app.getGuiState().getStorageDeleteDialogState().apply(this);
    }

    private void startDeletion(Project project, boolean deleteBucket, Consumer<BooleanOutcome> callback) {
        LOG.debug("");

        // Cleared before each start so a flag left set by an earlier cancel does not stop the new
        // run at once.
        cancelToken.reset();
        worker = new ReadInputTask(project, deleteBucket, cancelToken, statusText);
        // All three end states route to one handler, so the running flag is cleared however the
        // task ends.
        worker.setOnSucceeded(evt -> onDeletionFinished(callback));
        worker.setOnCancelled(evt -> onDeletionFinished(callback));
        worker.setOnFailed(evt -> onDeletionFinished(callback));
        app.storageDeleteRunningProperty().set(true);
        worker.start();
    }

    private void onDeletionFinished(Consumer<BooleanOutcome> callback) {
        LOG.debug("{}", worker.getState());

        worker.setOnSucceeded(null);
        worker.setOnCancelled(null);
        worker.setOnFailed(null);
        boolean cancelled = worker.getState() == Worker.State.CANCELLED;
        Throwable error = null;
        if (worker.getState() == Worker.State.FAILED) {
            // A failed task with no recorded exception still yields an error, so a FAILED state is
            // never reported as success.
            error = worker.getException() != null ? worker.getException() :
                new QBackupException(ErrorCode.ERROR);
        }
        // Nulling the worker before the callback makes cancelDeletion do nothing when close
        // triggers the hidden handler.
        worker = null;
        app.storageDeleteRunningProperty().set(false);
        callback.accept(new BooleanOutcome(cancelled, error));
    }

    private void cancelDeletion() {
        if (worker != null) {
            LOG.debug("");
            // Sets the flag that was handed to the worker and also cancels the task itself, which
            // moves it to CANCELLED.
            cancelToken.cancel();
            worker.cancel();
        }
    }

    private void startTimer() {
        // The label stays empty until the first tick, one second after start.
        timeline = new Timeline(new KeyFrame(Duration.millis(1000), evt -> progressLabel.setText(statusText.get())));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void stopTimer() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }
}
