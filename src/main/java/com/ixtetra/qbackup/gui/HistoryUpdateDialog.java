/*
 * Runs a ScanTask for one project as soon as the dialog is built, shows a running count while it
 * works, and closes with a pair of the task's value and exception. The constructor starts a
 * one-second Timeline that polls an AtomicLong also handed to the task, and finishWork reports
 * through a callback that stops the timer, sets the result and closes. Cancellation goes through
 * cancelWork, reached from the close request, the hidden event and the cleanup list on
 * ProfileViewModel. The worker field is null outside a run, which turns later cancel calls into
 * no-ops.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.tasks.ScanTask;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Pair;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryUpdateDialog extends EscapableDialog<Pair<Integer, Throwable>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HistoryUpdateDialog.class);

    private final Label countLabel = new Label();
    private final ProfileViewModel context;
    private final Project project;
    /**
     * Cancellation flag shared with the ScanTask; it is reset before each run and set by
     * cancelWork together with the task's own cancel.
     */
    private final CancelFlag tracker = new CancelFlag();
    /**
     * Held as one instance so the reference added to the context's cleanup list in register is the
     * same one removed in unregister; a new method reference would not compare equal.
     */
    private final Runnable cancelAction = this::cancelWork;

    private ScanTask worker;
    private Timeline timeline;

    @Override
    public String getKeyPrefix() {
        return "HistoryUpdateDialog.";
    }

    public HistoryUpdateDialog(ProfileViewModel context, Project project) {
        super(context.getWindow());
        this.context = context;
        this.project = project;

        initStyle(StageStyle.UTILITY);
        setResizable(true);
        setTitle(translateWithPrefix("title"));

        var messageLabel = new Label(translateWithPrefix("messageLabel"));

        var hbox = new HBox(messageLabel, countLabel);
        hbox.setSpacing(10);

        var dialogPane = getDialogPane();
        dialogPane.setContent(hbox);
        dialogPane.getButtonTypes().setAll(DialogButtons.cancelButton);
        dialogPane.setMinWidth(320);

        register();
        setOnCloseRequest(e -> cancelWork());
        // Hiding also removes the cleanup entry, so the context stops holding this dialog once it
        // is gone.
        setOnHidden(e -> {
            cancelWork();
            unregister();
        });

        // The same counter goes to the timer for display and to the task.
        var snapshotCount = new AtomicLong();
        startTimer(snapshotCount);
        startWork(snapshotCount, (r, e) -> {
            stopTimer();
            setResult(Pair.of(r, e));
            close();
        });
    }

    private void register() {
        context.getCleanups().add(cancelAction);
    }

    private void unregister() {
        context.getCleanups().remove(cancelAction);
    }

    private void startWork(AtomicLong snapshotCount, BiConsumer<Integer, Throwable> finishAction) {
        LOGGER.debug("");
        tracker.reset();

        worker = new ScanTask(context, project, tracker, snapshotCount);
        // The same handler covers success, cancellation and failure, so the dialog always closes
        // and the history update flag is always cleared.
        worker.setOnSucceeded(e -> finishWork(finishAction));
        worker.setOnCancelled(e -> finishWork(finishAction));
        worker.setOnFailed(e -> finishWork(finishAction));

        context.historyUpdateRunningProperty().set(true);
        worker.start();
    }

    private void finishWork(BiConsumer<Integer, Throwable> finishAction) {
        // Handlers are detached first so no later state change of the task calls back into the
        // dialog.
        worker.setOnSucceeded(null);
        worker.setOnCancelled(null);
        worker.setOnFailed(null);

        var result = worker.getValue();
        var exception = worker.getException();
        // Clearing the field makes any later cancelWork from the close or hidden handlers do
        // nothing.
        worker = null;

        context.historyUpdateRunningProperty().set(false);

        finishAction.accept(result, exception);
    }

    void cancelWork() {
        if (worker != null) {
            LOGGER.debug("");
            tracker.cancel();
            worker.cancel();
        }
    }

    private void startTimer(AtomicLong snapshotCount) {
        timeline = new Timeline(new KeyFrame(Duration.millis(1 * 1000), e -> {
            var count = snapshotCount.get();
            // A count of 0 leaves the label as it was, so it stays empty until the counter first
            // goes above zero.
            if (count > 0) {
                countLabel.setText(String.valueOf(count));
            }
        }));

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
