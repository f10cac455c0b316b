/*
 * Lists the workspace's project briefs with icons in a multi-select list, with a toolbar to
 * reorder, export and import them, and opens dialogs to create, edit or copy a project. The pane's
 * projects list backs the view. After a reorder, syncModel writes its order back into the store's
 * brief list, while create, edit and copy update the store first and then patch the list. Every
 * selection change publishes the selected names to the view model, and the names are saved into
 * ProjectListPaneState on dispose and on import so reload can reselect them. The whole pane is
 * disabled while anything runs.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.ProjectBrief;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.ProjectListPaneState;
import com.ixtetra.qbackup.gui.Dialogs;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.WorkspaceExportImportDialog;
import com.ixtetra.qbackup.gui.controls.SelectionListView;
import com.ixtetra.qbackup.gui.dialog.ProjectDialog;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class ProjectListPane extends VBox implements ViewLifecycle {
    private final ProjectListView projectList = new ProjectListView();
    private final ToolBar toolBar = new ToolBar();

    /**
     * Items shown by the list; after syncModel, the store's brief list holds the same briefs in
     * the same order.
     */
    private final ObservableList<ProjectItem> projects = FXCollections.observableArrayList();
    private final ProfileViewModel app;
    private final Workspace store;
    /**
     * Persisted selection, kept as project names so it still applies after reload builds new
     * items.
     */
    private final ProjectListPaneState projectSelection;

    @Override
    public String getKeyPrefix() {
        return "main.ProjectListPane.";
    }

    public ProjectListPane(ProfileViewModel app, ProjectListPaneState projectSelection) {
        this.app = app;
        this.store = app.getProfileManager();
        this.projectSelection = projectSelection;

        getStyleClass().add("project-list-pane");
        setMinWidth(40);

        // Disables the list and the toolbar together while the view model reports any run in
        // progress.
        disableProperty().bind(app.anyRunningProperty());

        // editSelected is the action for Enter, F2 and a double click on a cell.
        projectList.setup(app, projects, this::editSelected);

        toolBar.getStyleClass().addAll("flat", "small");
        toolBar.setPadding(new Insets(4, 0, 4, 0));

        // Up is disabled with no selection or when the first row is selected, and is recomputed on
        // each change of the selected indices. Example: selecting rows 0 and 2 disables it.
        createToolButton("upButton", Icon.SM_ARROW_UP.getImage(), this::moveUp, new BooleanBinding() {
            {
                super.bind(projectList.getSelectionModel().getSelectedIndices());
            }

            @Override
            protected boolean computeValue() {
                List<?> selectedIndices = projectList.getSelectedIndices();
                return selectedIndices.isEmpty() || selectedIndices.contains(0);
            }
        });
        // Down is disabled with no selection or when the last row is selected. Example: with five
        // projects, selecting index 4 disables it.
        createToolButton("downButton", Icon.SM_ARROW_DOWN.getImage(), this::moveDown, new BooleanBinding() {
            {
                super.bind(projectList.getSelectionModel().getSelectedIndices());
            }

            @Override
            protected boolean computeValue() {
                List<?> selectedIndices = projectList.getSelectedIndices();
                return selectedIndices.isEmpty() || selectedIndices.contains(projects.size() - 1);
            }
        });
        // Wrapping the list gives an empty property, so export is disabled while there are no
        // projects; import passes null and stays enabled.
        ListProperty<ProjectItem> projectListProperty = new SimpleListProperty<>(projects);
        createToolButton("exportButton", Icon.SM_EXPORT.getImage(), this::exportProjects, projectListProperty.emptyProperty());
        createToolButton("importButton", Icon.SM_IMPORT.getImage(), this::importProjects, null);

        getChildren().addAll(projectList, new Separator(), toolBar);
        VBox.setVgrow(projectList, Priority.ALWAYS);

        init();
    }

    private void moveUp() {
        // The view reorders first, and syncModel then copies the new order into the store.
        projectList.moveUp();
        syncModel();
    }

    private void moveDown() {
        projectList.moveDown();
        syncModel();
    }

    /**
     * The dialog's result holds an optional error, which is shown if present; a dialog closed
     * without a result does nothing.
     */
    private void exportProjects() {
        WorkspaceExportImportDialog dialog = new WorkspaceExportImportDialog(app, WorkspaceExportImportDialog.ExportImportMode.EXPORT);
        dialog.showAndWait().ifPresent(e -> {
            if (e.isPresent()) {
                Dialogs.showError(app.getWindow(), e.get());
            }
        });
    }

    private void importProjects() {
        WorkspaceExportImportDialog dialog = new WorkspaceExportImportDialog(app, WorkspaceExportImportDialog.ExportImportMode.IMPORT);
        dialog.showAndWait().ifPresent(e -> {
            if (e.isPresent()) {
                Dialogs.showError(app.getWindow(), e.get());
            }
            // The selection is saved before reload because reload clears it and then reselects by
            // the saved names; names with no item after the import are skipped.
            updateSelectedProjects();
            reload();
        });
    }

    /**
     * Clears the store's list and refills it with the briefs in view order, so the store ends up
     * with exactly the view's items.
     */
    private void syncModel() {
        store.getProjectBriefs().clear();
        store.getProjectBriefs().addAll(projects.stream().map(ProjectItem::getProject).collect(Collectors.toList()));
    }

    /**
     * Adds an icon button to the toolbar whose tooltip key is the name plus .tooltip; a null
     * disable binding leaves it always enabled.
     */
    private Button createToolButton(String name, Image image, Runnable onClick, ObservableValue<? extends Boolean> disableProperty) {
        Button button = new Button();
        button.setGraphic(new ImageView(image));
        button.setOnAction(e -> onClick.run());
        if (disableProperty != null) {
            button.disableProperty().bind(disableProperty);
        }
        button.setTooltip(new Tooltip(translateWithPrefix(name + ".tooltip")));
        toolBar.getItems().add(button);
        return button;
    }

    @Override
    public void onDispose() {
        // Saves the selection so a later reload can restore it.
        updateSelectedProjects();
    }

    private void init() {
    }

    private void updateSelectedProjects() {
        // Replaces the saved names with those of the current selection, in the selection model's
        // order.
        projectSelection.getSelectedProjects().clear();
        projectSelection.getSelectedProjects().addAll(
                selectedProjectNames()
                        .stream()
                        .map(ProjectListPaneState.SelectedProject::new)
                        .collect(Collectors.toList())
        );
    }

    public void reload() {
        // Clears the selection and the items, builds one item per store brief in store order, then
        // reselects the saved names.
        projectList.clearSelection();
        projects.clear();
        projects.addAll(store.getProjectBriefs().stream().map(ProjectItem::new).collect(Collectors.toList()));
        selectProjects(projectSelection.getSelectedProjects().stream().map(ProjectListPaneState.SelectedProject::getName).collect(Collectors.toList()));
    }

    private List<String> selectedProjectNames() {
        return projectList
                .getSelectedItems()
                .stream()
                .map(ProjectItem::getProject)
                .map(ProjectBrief::getName)
                .collect(Collectors.toList());
    }

    public void createProject() {
        // A null item makes showProjectDialog treat the result as a new project.
        showProjectDialog(null);
    }

    public void editSelected() {
        // Acts only with exactly one selected project; with none or several, nothing happens.
        if (projectList.getSelectedItems().size() != 1) {
            return;
        }
        ProjectItem projectItem = projectList.getSelectedItem();
        if (projectItem != null) {
            showProjectDialog(projectItem);
        }
    }

    public void copyProject() {
        ProjectItem selectedProject = projectList.getSelectedItem();
        try {
            // The store chooses the copy's name, and the item is inserted at the store's index for
            // it so view and store order agree. The copy then becomes the only selection.
            String newProjectName = store.copyProject(selectedProject.getProject().getName());
            int index = store.indexOfProject(newProjectName);
            ProjectItem copy = new ProjectItem(store.findProject(newProjectName));
            projects.add(index, copy);
            selectItem(copy);
        } catch (QBackupException e) {
            Dialogs.showError(app.getWindow(), e);
        }
    }

    private void showProjectDialog(ProjectItem project) {
        // oldName is null for a new project; otherwise it goes to the dialog and later to
        // renameProject.
        String oldName = project == null ? null : project.getProject().getName();
        final boolean isNew = project == null;
        try {

            new ProjectDialog(app, oldName).showAndWait().ifPresent(result -> {
                String newName = result.getFirst();
                ProjectConfig profileConfig = result.getSecond();
                try {
                    // A store error is shown and the list is left unchanged. On success the item
                    // is rebuilt from the brief the store now holds under newName.
                    if (isNew) {
                        store.createProject(newName, profileConfig);
                    } else {
                        store.renameProject(oldName, newName, profileConfig);
                    }
                } catch (QBackupException e) {
                    Dialogs.showError(app.getWindow(), e);
                    return;
                }
                ProjectItem newProject = new ProjectItem(store.findProject(newName));
                if (isNew) {
                    projects.add(newProject);
                } else {
                    // An edit replaces the item at its old position, so a renamed project keeps
                    // its place.
                    projects.set(projects.indexOf(project), newProject);
                }
                selectItem(newProject);
            });
        } catch (QBackupException e) {
            Dialogs.showError(app.getWindow(), e);
        }
    }

    public void removeProjects(List<String> projectNames) {
        // Removes matching items from the view only; names with no item are ignored, and the store
        // is not changed here.
        projectList.clearSelection();
        projectNames.stream().map(this::findItem).filter(Objects::nonNull).forEach(projects::remove);
    }

    public void selectProjects(List<String> projectNames) {
        // Replaces the selection with every listed name that has an item; unknown names are
        // skipped.
        projectList.clearSelection();
        projectNames.stream().map(this::findItem).filter(Objects::nonNull).forEach(projectList::selectItem);
    }

    public boolean selectProject(String projectName) {
        // Returns false and leaves the selection unchanged when no item has the name.
        ProjectItem item = findItem(projectName);
        if (item != null) {
            selectItem(item);
            return true;
        }
        return false;
    }

    private void selectItem(ProjectItem item) {
        // Makes the item the only selection; a null item just clears the selection.
        projectList.clearSelection();
        if (item != null) {
            projectList.selectItem(item);
        }
    }

    public void updateHighlight(String profileName) {
        // Highlights only the item whose name equals profileName, and null clears every highlight.
        // refresh is needed because highlighted is a plain field the cells do not observe.
        projects.forEach(p -> p.setHighlighted(profileName != null && p.getProject().getName().equals(profileName)));
        projectList.refresh();
    }

    public void focusList() {
        // Focus is requested on a later pulse rather than during the current event.
        Platform.runLater(projectList::requestFocus);
    }

    private ProjectItem findItem(String projectName) {
        // Returns the first item with an exactly equal name, or null.
        return projects
                .stream()
                .filter(p -> p.getProject().getName().equals(projectName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Wraps a brief with its name and storage-type icon captured at construction; toString gives
     * the name.
     */
    private class ProjectItem {
        private final ProjectBrief project;
        private final Image icon;
        private final String name;
        /**
         * Set by updateHighlight and read when a cell renders.
         */
        private boolean highlighted;

        public ProjectItem(ProjectBrief project) {
            this.project = project;
            this.icon = project.getStorageType().getIcon();
            this.name = project.getName();
        }

        public ProjectBrief getProject() {
            return project;
        }

        public Image getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private class ProjectListView extends SelectionListView<ProjectItem> {
        public void setup(ProfileViewModel app, ObservableList<ProjectItem> projects, Runnable onSelected) {
            setOnKeyPressed(e -> {
                // Enter and F2 open the editor for the selection.
                if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.F2) {
                    onSelected.run();
                }
            });
            setCellFactory((ListView<ProjectItem> list) -> {
                ListCell<ProjectItem> cell = new ProjectCell();
                cell.setOnMouseClicked(e -> {
                    // Odd click counts are ignored, so the second click of a double click acts.
                    // Clicks on empty cells past the end of the list, and clicks while several
                    // items are selected, do nothing.
                    if (e.getClickCount() % 2 == 1) {
                        return;
                    }
                    ListCell<?> c = (ListCell<?>) e.getSource();
                    final int index = c.getIndex();
                    if (index < 0 || projects.size() <= index) {
                        return;
                    }
                    if (projectList.getSelectedItems().size() == 1) {
                        onSelected.run();
                    }
                });
                return cell;
            });
            applySelectionMode(SelectionMode.MULTIPLE);
            getSelectionModel().getSelectedItems().addListener((ListChangeListener<ProjectItem>) (c -> {
                // Each selection change publishes a fresh list of the selected names to the view
                // model.
                app.selectedProfileNamesProperty().set(FXCollections.observableArrayList(selectedProjectNames()));
            }));
            setPadding(new Insets(0));
            setItems(projects);
        }

        private class ProjectCell extends ListCell<ProjectItem> {
            public ProjectCell() {
                setPadding(new Insets(5));
            }

            /**
             * Cells are reused, so an empty cell must drop its text, graphic and style; a
             * highlighted item gets white text on a blue background.
             */
            public void renderItem(ProjectItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle(null);
                } else {
                    setText(item.getName());
                    setGraphic(new ImageView(item.getIcon()));
                    if (item.isHighlighted()) {
                        setStyle("-fx-text-fill: white; -fx-background-color: #0096c9;");
                    } else {
                        setStyle(null);
                    }
                }
            }

            @Override
            public void updateItem(ProjectItem item, boolean empty) {
                renderItem(item, empty);
            }
        }
    }
}
