/*
 * Adds a new project, when the current project name is null, or edits an existing one. The result
 * is a pair of the entered name and the config the panes edited, or null on cancel. In edit mode
 * the panes work on the clone() of the loaded config. The name pane and the tab panes are built
 * only after the dialog is shown. Each pane calls updateSummary whenever its status changes. That
 * method puts the first error into the warning bar, and the warning bar together with panesBuilt
 * controls the OK button. Selecting a tab deactivates the old tab's pane and activates the new
 * one.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.ProjectDialogState;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.ImageItem;
import com.ixtetra.qbackup.gui.controls.ItemSplitPane;
import com.ixtetra.qbackup.gui.controls.WarningBar;
import com.ixtetra.qbackup.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ProjectDialog extends EscapableDialog<Pair<String, ProjectConfig>> {
    /**
     * Null until the dialog is shown; updateSummary reads it only after panesBuilt is set.
     */
    private ProjectNamePane namePane;
    private final ItemSplitPane<ImageItem> tabPane = new ItemSplitPane<>();
    private final WarningBar messageLabel = new WarningBar();
    private final ProfileViewModel context;
    /**
     * Stays false until every pane exists; it keeps OK disabled and makes updateSummary return
     * early.
     */
    private BooleanProperty panesBuilt = new SimpleBooleanProperty();
    /**
     * Tab order matters: the summary scans tabs in this order, and the indexes used to fill
     * paneByTab follow it.
     */
    private List<ImageItem> tabs = new ArrayList<>();
    /**
     * Links each tab to its pane, for activation on selection and for status lookup in the
     * summary.
     */
    private Map<ImageItem, ProjectDialogPane> paneByTab = new HashMap<>();

    @Override
    public String getKeyPrefix() {
        return "project.ProjectDialog.";
    }

    public ProjectDialog(ProfileViewModel context, String currentProjectName) throws QBackupException {
        super(context.getWindow());
        this.context = context;

        setTitle(translateWithPrefix("title"));

        // A null name means a new project; any name means editing that project.
        EditAction mode = currentProjectName == null ? EditAction.ADD : EditAction.UPDATE;
        Workspace workspace = context.getProfileManager();

        ProjectConfig projectConfig;

        if (mode == EditAction.ADD) {
            projectConfig = new ProjectConfig();
        } else {
            // Opening the project can throw QBackupException, which escapes the constructor before
            // any UI is built.
            projectConfig = workspace.openProject(currentProjectName).getConfig().clone();
        }

        VBox contentBox = new VBox();
        contentBox.setPadding(new Insets(0));

        // Deactivating first and then activating means at most one pane is active at a time.
        tabPane.getList().selectedItemProperty().addListener((o, oldValue, newValue) -> {
            setPaneActive(oldValue, false);
            setPaneActive(newValue, true);
        });

        // Kept hidden until the first pane is in place, so an empty split pane is never shown.
        tabPane.setVisible(false);

        VBox content = new VBox(
                contentBox,
                tabPane,
                messageLabel
        );
        content.setPadding(new Insets(0));
        content.setSpacing(5);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(content);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefSize(600, 620);

        ((Button)dialogPane.lookupButton(ButtonType.OK)).disableProperty().bind(
                panesBuilt.not().or(
                        messageLabel.messageProperty().isNotEmpty()
                )
        );

        setResizable(true);

        setOnHidden(event -> saveState());

        restoreState();

        // The panes are built once the dialog is shown, as they need its window.
        setOnShown(event -> Platform.runLater(() -> {
            // The name pane validates in its constructor and calls updateSummary, but that call
            // returns early because panesBuilt is still false.
            namePane = new ProjectNamePane(context, mode, currentProjectName, this::updateSummary);
            contentBox.getChildren().add(namePane);

            tabs.add(createTab(Icon.SM_INCLUDE.getImage(), "includeTab"));
            tabs.add(createTab(Icon.SM_EXCLUDE.getImage(), "excludeTab"));
            tabs.add(createTab(Icon.SM_STORAGE.getImage(), "storageTab"));
            tabs.add(createTab(Icon.SM_OPTIONS.getImage(), "optionTab"));

            // The maintenance tab exists only when editing, since it works on an already stored
            // project.
            if (mode == EditAction.UPDATE) {
                tabs.add(createTab(Icon.SM_MAINTENANCE.getImage(), "maintenanceTab"));
            }

            tabPane.addItems(tabs);

            Window window = getDialogPane().getScene().getWindow();

            // The include pane is mapped before the first tab is selected, so the selection
            // listener finds and activates it.
            IncludePane includePane = new IncludePane(window, context, projectConfig, this::updateSummary);
            paneByTab.put(tabs.get(0), includePane);

            tabPane.addDetails(Arrays.asList(
                    includePane
            ));

            tabPane.getList().selectIndex(0);

            // The divider is restored only after details exist, using the position stored by
            // saveState.
            tabPane.setDividerPositions(
                    context.getGuiState().getProjectDialogState().getDividerPosition()
            );

            tabPane.setVisible(true);

            ExcludePane excludePane = new ExcludePane(window, context, projectConfig, this::updateSummary);
            StoragePane storagePane = new StoragePane(window, context, mode, projectConfig, this::updateSummary);
            OptionPane optionPane = new OptionPane(projectConfig, this::updateSummary);

            // Indexes match the order the tabs were added above: 1 exclude, 2 storage, 3 options.
            paneByTab.put(tabs.get(1), excludePane);
            paneByTab.put(tabs.get(2), storagePane);
            paneByTab.put(tabs.get(3), optionPane);

            tabPane.addDetails(Arrays.asList(
                    excludePane,
                    storagePane,
                    optionPane
            ));

            if (mode == EditAction.UPDATE) {
                MaintenancePane maintenancePane = new MaintenancePane(window, workspace, currentProjectName);
                paneByTab.put(tabs.get(4), maintenancePane);
                tabPane.addDetails(Arrays.asList(maintenancePane));
            }

            // From here on, pane callbacks produce summaries; OK still waits for the warning bar
            // to be empty.
            panesBuilt.set(true);

            // Builds the first real summary, since every earlier callback was ignored.
            updateSummary();

            setResultConverter(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    // The name is null when the field is blank; the config is the same object the
                    // panes edited.
                    return Pair.of(namePane.getProjectName(), projectConfig);
                }

                return null;
            });
        }));
    }

    private ImageItem createTab(Image image, String messageKey) {
        return new ImageItem(image, translateWithPrefix(messageKey));
    }

    /**
     * Tolerates a null tab, which occurs when nothing was selected before, and tabs that have no
     * pane.
     */
    private void setPaneActive(ImageItem tab, boolean value) {
        if (tab == null) {
            return;
        }

        ProjectDialogPane pane = paneByTab.get(tab);
        if (pane != null) {
            pane.setActive(value);
        }
    }

    private void saveState() {
        ProjectDialogState state = context.getGuiState().getProjectDialogState();
        state.update(this);
        // Stores the first divider's position so the next dialog opens with the same split.
        state.setDividerPosition(tabPane.getDividerPositions()[0]);
    }

    private void restoreState() {
        ProjectDialogState state = context.getGuiState().getProjectDialogState();
        state.apply(this);
    }

    // Shows the name error, or else the first error of the tabs, prefixed with the tab's title.
    private void updateSummary() {
        if (!panesBuilt.get()) {
            return;
        }

        String summary = namePane.getStatusMessage();

        if (summary == null) {
            // Scans the tabs in display order and stops at the first pane with a message: if only
            // storage reports "X", the summary is "[<storage tab title>] X".
            summary = tabs.stream()
                    .map(imageItem -> {
                        ProjectDialogPane pane = paneByTab.get(imageItem);
                        String message = pane.getStatusMessage();
                        return message == null ? null : String.format("[%s] %s", imageItem.getText(), message);
                    })
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        }

        // A null summary clears the bar and allows OK to be enabled.
        messageLabel.setMessage(summary);
    }
}
