/*
 * Builds the main window's toolbar: ten buttons in three groups split by separators, each running
 * one HeaderActions callback and each disabled by its own binding on the shared ProfileViewModel.
 * The constructor only stores its inputs and sets style classes. build must run once before the
 * buttons exist. It also publishes each button's fire method into the model's hooks, keyed by
 * NavigationCommand, so a command invoked elsewhere presses the same button. onDispose takes those
 * hooks back out.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.NavigationCommand;
import com.ixtetra.qbackup.gui.ProfileViewModel;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;

final class HeaderPane extends ToolBar implements ViewLifecycle {

    private Button newProjectButton;
    private Button editProjectButton;
    private Button deleteProjectButton;
    private Button copyProjectButton;

    private Button backupButton;
    private Button storageButton;
    private Button logButton;
    private Button mergeHistoryButton;

    private Button preferencesButton;
    private Button licenseButton;

    /**
     * Holds the exact Runnable instances that are put into the model's hooks, so the same objects
     * can be matched again when unregistering.
     */
    private final Map<NavigationCommand, Runnable> actionMap = new HashMap<>();

    private final ProfileViewModel appState;
    private final HeaderActions actions;

    @Override
    public String getKeyPrefix() {
        return "main.HeaderPane.";
    }

    public HeaderPane(ProfileViewModel appState, HeaderActions actions) {
        this.appState = appState;
        this.actions = actions;
        getStyleClass().addAll("flat", "large");
    }

    public void build() {
        // The whole toolbar is disabled while the model is not loaded, or while a connection
        // test, storage delete, storage usage count or history update is running.
        disableProperty().bind(appState.loadedProperty().not()
                .or(appState.connectionTestRunningProperty())
                .or(appState.storageDeleteRunningProperty())
                .or(appState.storageUsageRunningProperty())
                .or(appState.historyUpdateRunningProperty()));

        // True unless exactly one profile is selected. With two selected, edit, copy and merge are
        // off while delete and backup stay on.
        BooleanBinding noCurrentProject = appState.selectedProfileNamesProperty().sizeProperty().isNotEqualTo(1);

        newProjectButton = createButton("newProjectButton", Icon.LG_NEW_PROJECT,
                actions::newProject, appState.anyRunningProperty());
        editProjectButton = createButton("editProjectButton", Icon.LG_EDIT_PROJECT,
                actions::editProject, appState.anyRunningProperty().or(noCurrentProject));
        deleteProjectButton = createButton("deleteProjectButton", Icon.LG_DELETE_PROJECT,
                actions::deleteProject, appState.anyRunningProperty().or(appState.selectedProfileNamesProperty().emptyProperty()));
        copyProjectButton = createButton("copyProjectButton", Icon.LG_COPY_PROJECT,
                actions::copyProject, appState.anyRunningProperty().or(noCurrentProject));
        getItems().add(new Separator());

        // Backup depends only on a non-empty selection and on no backup already running, not on
        // anyRunning. Storage and log have no running check at all.
        backupButton = createButton("backupButton", Icon.LG_BACKUP,
                actions::backup, appState.selectedProfileNamesProperty().emptyProperty().or(appState.backupRunningProperty()));
        storageButton = createButton("storageButton", Icon.LG_STORAGE,
                actions::storage, appState.selectedProfileProperty().isNull());
        logButton = createButton("logButton", Icon.LG_LOG,
                actions::showLog, appState.entriesProperty().emptyProperty());
        mergeHistoryButton = createButton("mergeHistoryButton", Icon.LG_MERGE_PROCESS_INFO,
                actions::mergeHistory, appState.anyRunningProperty().or(noCurrentProject));
        getItems().add(new Separator());

        preferencesButton = createButton("preferencesButton", Icon.LG_PREFERENCES,
                actions::preferences, appState.anyRunningProperty());
        licenseButton = createButton("licenseButton", Icon.LG_REGISTER_SERIAL_CODE,
                actions::license, appState.anyRunningProperty());

        // Registration must come last because each bound method reference below evaluates its
        // button field when it is created, and a null button would throw there.
        registerActions();
    }

    @Override
    public void onDispose() {
        unregisterActions();
    }

    /**
     * Creates a button, labels it and adds it to the toolbar, so the order of calls in build is
     * the order on screen. The text comes from the key and the tooltip from the key plus
     * ".tooltip". Because disable is bound, a later setDisable call on the button would throw.
     */
    private Button createButton(String keyPrefix, Icon icon, Runnable action, ObservableValue<? extends Boolean> disable) {
        Button button = new Button();
        button.setGraphic(createIcon(icon));
        button.setText(translateWithPrefix(keyPrefix));
        button.setTooltip(new Tooltip(translateWithPrefix(keyPrefix + ".tooltip")));
        button.setOnAction(event -> action.run());
        button.disableProperty().bind(disable);
        getItems().add(button);
        return button;
    }

    private void registerActions() {
        // Button.fire does nothing while the button is disabled, so a command arriving through
        // these hooks obeys the same enablement rules as a click.
        actionMap.put(NavigationCommand.NEW_PROJECT, newProjectButton::fire);
        actionMap.put(NavigationCommand.EDIT_PROJECT, editProjectButton::fire);
        actionMap.put(NavigationCommand.DELETE_PROJECT, deleteProjectButton::fire);
        actionMap.put(NavigationCommand.COPY_PROJECT, copyProjectButton::fire);

        actionMap.put(NavigationCommand.BACKUP, backupButton::fire);
        actionMap.put(NavigationCommand.STORAGE, storageButton::fire);
        actionMap.put(NavigationCommand.LOG, logButton::fire);
        actionMap.put(NavigationCommand.MERGE_PROCESS_INFO, mergeHistoryButton::fire);

        actionMap.put(NavigationCommand.PREFERENCES, preferencesButton::fire);
        actionMap.put(NavigationCommand.LICENSE, licenseButton::fire);

        appState.getHooks().putAll(actionMap);
    }

    private void unregisterActions() {
        // Uses the two-argument Map.remove, so a hook is removed only while it still maps to this
        // pane's own Runnable. A hook that another view has since put under the same command
        // stays.
        actionMap.forEach(appState.getHooks()::remove);
    }

    public interface HeaderActions {

        void newProject();

        void editProject();

        void deleteProject();

        void copyProject();

        void backup();

        void storage();

        void showLog();

        void mergeHistory();

        void preferences();

        void license();
    }
}
