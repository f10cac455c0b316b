/*
 * Starts the program either without a window or as the JavaFX main window. main turns the
 * arguments into a command and sets up logging. For a hidden run it executes the command and
 * exits; otherwise it launches JavaFX, which calls start on a new instance. start opens the
 * workspace, builds a header toolbar over a split pane holding the project list and the project
 * pane, restores the saved layout and wires the closing steps. The static command carries the
 * parsed arguments from main into start, and actionHandler carries out the header's actions,
 * including deleting or backing up several selected projects one after another.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.LoggingConfigurator;
import com.ixtetra.qbackup.Main;
import com.ixtetra.qbackup.Messages;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.command.BackupCommand;
import com.ixtetra.qbackup.command.BaseCommand;
import com.ixtetra.qbackup.command.CommandRegistry;
import com.ixtetra.qbackup.command.CommonOptions;
import com.ixtetra.qbackup.config.MainApplicationState;
import com.ixtetra.qbackup.gui.Dialogs;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.LicenseKeyInputDialog;
import com.ixtetra.qbackup.gui.PreferencesDialog;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.ProjectDeleteConfirmDialog;
import com.ixtetra.qbackup.gui.ProjectDeleteResult;
import com.ixtetra.qbackup.gui.ShortcutBindings;
import com.ixtetra.qbackup.gui.StorageDeleteDialog;
import com.ixtetra.qbackup.gui.UiHelper;
import com.ixtetra.qbackup.gui.model.BooleanOutcome;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.OperatingSystem;
import com.sun.javafx.application.LauncherImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.concurrent.Worker;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainApplication extends Application implements UiHelper {

    private static final Logger logger = LoggerFactory.getLogger(MainApplication.class);
    private static BaseCommand command;

    private Stage stage;
    private HeaderPane header;
    private ProjectListPane projectList;
    private ProjectPane projectPane;
    private SplitPane splitPane;
    private Workspace workspace;
    private ProfileViewModel appState;
    private MainApplicationState layoutState;

    public static void main(String[] args) {
        boolean isHidden = false;
        try {
            command = CommandRegistry.createCommand(args);

            CommonOptions options = command.getOptions();
            LoggingConfigurator.init(options.getLogLevel(), options.getLogFile(), options.getLogVerbose());

            // With the hide option the command runs right here and the GUI is never launched. Exit
            // code 0 follows only if Main.run returns without throwing.
            if (command.getOptions().getHide()) {
                Main.run(command);
                isHidden = true;
            }
        } catch (Throwable t) {
            // Any failure while parsing arguments, configuring logging or running a hidden command
            // is logged in full. A short user message goes to stderr, and the process ends with
            // code 1.
            String msg = Errors.userMessage(t);
            logger.error(msg);
            logger.error("", t);
            System.err.println(msg);
            System.exit(1);
        }

        if (isHidden) {
            System.exit(0);
        }

        launchGui(args);
    }

    private static void launchGui(String[] args) {
        // Suppress stderr output while the JavaFX toolkit is launched
        PrintStream realSysErr = System.err;
        // The replacement stream drops every byte. The finally block restores the real stream, so
        // the failure message below still reaches the console.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {

            }
        }));

        Throwable error = null;
        try {
            if (OperatingSystem.isWindows()) {
                // On Windows the launch goes through the internal launcher, so AppPreloader can
                // set the native application name first.
                LauncherImpl.launchApplication(MainApplication.class, AppPreloader.class, args);
            } else {
                Application.launch(args);
            }
        } catch (Throwable t) {
            error = t;
        } finally {
            System.setErr(realSysErr);
        }
        // Both launch calls block until the application exits. Only a launch failure reaches this
        // branch; it is logged, summarised with its root message and ends the process with code 1.
        if (error != null) {

            logger.error("", error);
            String msg = String.format("Unable to load GUI window (%s).", Errors.rootMessage(error));
            if (OperatingSystem.isWindows()) {
                msg += " Try qbackupc command instead of qBackup.";
            }
            System.err.println(msg);

            System.exit(1);
        }
    }

    @Override
    public String getKeyPrefix() {
        return "main.MainApplication.";
    }

    public static class AppPreloader extends Preloader {

        @Override
        public void start(Stage primaryStage) throws Exception {
            com.sun.glass.ui.Application.GetApplication().setName("qBackup");
        }
    }

    /**
     * If the workspace fails to open, the error is shown in a dialog and start returns before any
     * window is set up. Any other failure is logged and shown as a stack trace.
     */
    @Override
    public void start(Stage stage) {
        try {
            try {
                workspace = Workspace.open(command.getWorkspacePath());
            } catch (QBackupException e) {
                Dialogs.showError(null, e);
                return;
            }

            this.stage = stage;
            appState = new ProfileViewModel(workspace, stage);
            layoutState = workspace.getGuiState().getMainApplicationState();
            stage.setScene(createScene());
            stage.setTitle(getAppTitle());
            // Linux gets QBACKUP_LOGO_16 and Windows gets QBACKUP_LOGO_48. Other systems set no
            // window icon.
            if (OperatingSystem.isLinux()) {
                stage.getIcons().add(Icon.QBACKUP_LOGO_16.getImage());
            } else if (OperatingSystem.isWindows()) {
                stage.getIcons().add(Icon.QBACKUP_LOGO_48.getImage());
            }

            // Guards the exit sequence from running twice: a second close request while the first
            // is still waiting on running tasks is ignored.
            AtomicBoolean closeHandled = new AtomicBoolean();

            stage.setOnCloseRequest(event -> {
                logger.debug("closeRequest");
                // The request is always consumed, so the window only closes through ExitTimer's
                // stage.close(). That call is not an external request and so raises no further
                // close request.
                event.consume();

                if (closeHandled.getAndSet(true)) {
                    logger.debug("closeRequest already called");
                    return;
                }

                if (appState.backupOrRestoreRunningProperty().get()) {
                    if (!Dialogs.confirm(stage, Messages.confirmExitApplication)) {
                        // Declining the confirmation resets the guard, so a later close request
                        // asks again.
                        closeHandled.set(false);
                        return;
                    }
                }

                // Cleanup failures are only logged, so the exit sequence still goes on.
                try {
                    appState.getCleanups().runAll();
                } catch (Throwable t) {
                    logger.error("", t);
                }

                // Closes at once when nothing is running; otherwise it waits for running tasks as
                // ExitTimer describes.
                new ExitTimer().startTimer();
            });
            stage.setOnHiding(event -> {
                try {
                    // Runs whenever the stage hides, including the close after a command-line
                    // backup. Views are disposed first, then the model, then the layout is saved.
                    // All three share one try, so a failure in an earlier step skips the later
                    // ones, including the save.
                    Stream.of(header, projectList, projectPane).forEach(r -> ((ViewLifecycle) r).onDispose());
                    appState.dispose();
                    saveLayout();
                } catch (Throwable t) {
                    logger.error("", t);
                }
            });
            // Applied before show, so the saved stage state is in place before the window first
            // appears.
            applyLayout();
            stage.setOnShown(event -> {
                // Deferred with runLater so this setup runs after the window is shown. Setting
                // loaded to true last enables the toolbar, whose disable binding header.build
                // creates just before.
                Platform.runLater(() -> {
                    ShortcutBindings.bindShortcuts(stage.getScene().getAccelerators(), appState.getHooks());
                    header.build();
                    projectList.reload();
                    appState.loadedProperty().set(true);
                    // For a backup command, the named project is selected and backed up, and the
                    // window closes when the backup finishes, whatever its state. If the project
                    // cannot be selected, the window closes at once.
                    if (command instanceof BackupCommand) {
                        BackupCommand backupCommand = (BackupCommand) command;
                        if (projectList.selectProject(backupCommand.getConnectionOptions().getProject())) {
                            projectPane.runBackup(backupCommand.getConnectionOptions(), false, state -> stage.close());
                        } else {
                            stage.close();
                        }
                    }
                });
            });
            stage.show();
        } catch (Throwable t) {
            logger.error("", t);
            Dialogs.showStackTrace(t);
        }
    }

    /**
     * Delays closing while any task is running by checking once a second, and closes once nothing
     * is running or the tick limit passes. getAndIncrement returns 0 on the first tick, so if
     * tasks never end the window closes on the 62nd tick, about 62 seconds.
     */
    private class ExitTimer {

        private final AtomicInteger ticks = new AtomicInteger();
        private Timeline timeline;

        private void startTimer() {
            if (appState.anyRunningProperty().get()) {
                timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
                    logger.debug("timer");
                    if (appState.anyRunningProperty().get()) {
                        if (ticks.getAndIncrement() > 60) {
                            stopAndClose();
                        }
                    } else {
                        stopAndClose();
                    }
                }));
                timeline.setCycleCount(Timeline.INDEFINITE);
                timeline.play();
            } else {
                stopAndClose();
            }
        }

        /**
         * Stops the timeline first so it cannot tick again after the stage is closed.
         */
        private void stopAndClose() {
            if (timeline != null) {
                timeline.stop();
                timeline = null;
            }
            stage.close();
        }
    }

    private static String getAppTitle() {
        String title = "qBackup";
        // Read from the JAR manifest. It is null when none is recorded, and the title is then just
        // the name.
        String version = MainApplication.class.getPackage().getImplementationVersion();
        if (version != null) {
            title += " " + version;
        }
        return title;
    }

    private void applyLayout() {
        layoutState.apply(stage);
    }

    private void saveLayout() {
        layoutState.update(stage);
        // The split pane holds two items, so index 0 is its only divider. A failed save is only
        // logged, so hiding still completes.
        layoutState.setDividerPosition(splitPane.getDividerPositions()[0]);
        try {
            workspace.save();
        } catch (QBackupException e) {
            logger.error("", e);
        }
    }

    /**
     * actionHandler is already set here because field initialisers run in the constructor, before
     * JavaFX calls start. Its methods read projectList and projectPane only when invoked.
     */
    private Scene createScene() {
        header = new HeaderPane(appState, actionHandler);
        projectList = new ProjectListPane(appState, layoutState.getProjectListPaneState());
        projectPane = new ProjectPane(appState, layoutState.getProjectPaneState());

        splitPane = new SplitPane(projectList, projectPane);
        splitPane.setOrientation(Orientation.HORIZONTAL);
        // Keeps the project list's width when the window resizes, so any extra space goes to the
        // project pane.
        SplitPane.setResizableWithParent(projectList, false);

        VBox vbox = new VBox(header, splitPane);
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        Scene scene = new Scene(vbox, layoutState.getSceneWidth(), layoutState.getSceneHeight());

        splitPane.setDividerPositions(layoutState.getDividerPosition());

        applyStyle(vbox);
        return scene;
    }

    private final HeaderPane.HeaderActions actionHandler = new HeaderPane.HeaderActions() {
        @Override
        public void newProject() {
            projectList.createProject();
        }

        @Override
        public void editProject() {
            projectList.editSelected();
        }

        @Override
        public void deleteProject() {
            List<String> projectNames = appState.selectedProfileNamesProperty().get();

            if (projectNames.isEmpty()) {
                return;
            }

            ProjectDeleteConfirmDialog dialog = new ProjectDeleteConfirmDialog(appState, projectNames);

            Optional<ProjectDeleteResult> choice = dialog.showAndWait();

            if (!choice.isPresent()) {
                logger.debug("ProjectDeleteDialog cancelled");
                return;
            }

            // The names returned are only those removed from the workspace. Every selected project
            // not in that list is selected again afterwards.
            List<String> deletedProjects = deleteFrom(projectNames, 0, choice.get());
            if (!deletedProjects.isEmpty()) {
                projectList.removeProjects(deletedProjects);
            }

            List<String> selectProjects = projectNames.stream().filter(p -> !deletedProjects.contains(p)).collect(Collectors.toList());
            if (!selectProjects.isEmpty()) {
                projectList.selectProjects(selectProjects);
            }
            projectList.focusList();
        }

        // Deletes the project at index and then recurses into the rest, so recursion depth equals
        // the number of selected projects. Selecting it first makes it the current profile for
        // resolveConfig and the dialogs. A failure or cancel returns an empty list for this
        // project and all later ones, while earlier projects keep the names they already returned.
        // With [a, b, c] and b's storage dialog cancelled, the result is [a] and c is never
        // touched.
        private List<String> deleteFrom(List<String> projectNames, int index, ProjectDeleteResult deleteResult) {
            String projectName = projectNames.get(index);
            appState.selectProfile(projectName);
            logger.debug("deleteProject {}", projectName);
            if (deleteResult.isDeleteStorage()) {
                Project authenticatedProject = appState.resolveConfig(null, false);
                if (authenticatedProject == null) {
                    logger.debug("Unable to get authenticatedProject");
                    return Collections.emptyList();
                }
                StorageDeleteDialog deleteDialog = new StorageDeleteDialog(appState, projectName, authenticatedProject,
                        deleteResult.isDeleteEmptyBucket());
                BooleanOutcome outcome = deleteDialog.showAndWait().orElse(null);
                // A null outcome means the dialog was closed without a result, and both it and a
                // cancel return an empty list, so the workspace entry is not deleted and later
                // projects are skipped.
                if (outcome == null || outcome.isCancelled()) {
                    return Collections.emptyList();
                }
                Throwable throwable = outcome.getError();
                if (throwable != null) {
                    appState.handleError(throwable, true);
                    return Collections.emptyList();
                }
            }
            List<String> deletedProjects = new ArrayList<>();
            // A project whose storage was deleted but whose workspace entry is kept is not added,
            // so it stays in the list.
            if (deleteResult.isDeleteWorkspace()) {
                logger.debug("delete workspace project");
                try {
                    workspace.deleteProject(projectName);
                    deletedProjects.add(projectName);
                } catch (QBackupException e) {
                    Dialogs.showError(appState.getWindow(), e);
                    return Collections.emptyList();
                }
            }

            int i = index + 1;
            if (i < projectNames.size()) {
                deletedProjects.addAll(deleteFrom(projectNames, i, deleteResult));
            }

            return deletedProjects;
        }

        @Override
        public void copyProject() {
            projectList.copyProject();
        }

        @Override
        public void backup() {
            List<String> projectNames = appState.selectedProfileNamesProperty().get();

            if (projectNames.isEmpty()) {
                return;
            }

            backupFrom(projectNames, 0);
        }

        // Backs up the project at index and starts the next one from the completion callback
        // rather than a loop. Only a SUCCEEDED state moves on: with [a, b, c] and b failing, c is
        // never started. When the chain stops or ends, the highlight is cleared and the list
        // refocused.
        private void backupFrom(List<String> projectNames, int index) {
            String name = projectNames.get(index);

            projectList.updateHighlight(name);
            if (!name.equals(appState.selectedNameProperty().get())) {
                appState.selectProfile(name);
            }
            logger.debug("backup {}", name);

            Consumer<Worker.State> onDone = state -> {
                if (state == Worker.State.SUCCEEDED) {
                    int i = index + 1;
                    if (i < projectNames.size()) {
                        backupFrom(projectNames, i);
                        return;
                    }
                }
                projectList.updateHighlight(null);
                projectList.focusList();
            };

            projectPane.runBackup(null, true, onDone);
        }

        @Override
        public void storage() {
            projectPane.openStorage();
        }

        @Override
        public void showLog() {
            projectPane.showLog();
        }

        @Override
        public void mergeHistory() {
            projectPane.mergeHistory();
        }

        @Override
        public void preferences() {
            // Only a confirmed dialog refreshes the workspace proxy and reapplies the current
            // selection to the list.
            new PreferencesDialog(stage, appState).showAndWait().ifPresent(result -> {
                workspace.refreshProxy();

                projectList.selectProjects(appState.selectedProfileNamesProperty().get());
            });
        }

        @Override
        public void license() {
            // The dialog's result is itself optional. When it holds an error, that error is shown
            // over the main window.
            new LicenseKeyInputDialog(stage, appState).showAndWait()
                    .ifPresent(result -> result.ifPresent(error -> Dialogs.showError(stage, error)));
        }
    };
}
