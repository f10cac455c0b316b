/*
 * Lists either the succeeded backups of the selected profile or the entries stored under one
 * backup, and opens folders by pushing a Location onto a history list that back and forward walk
 * by index. Every move goes through show, which sets the button flags and calls refresh. refresh
 * works only while the tab is visible; otherwise it marks a pending refresh for onReady. Away from
 * home, rows come from a TreeLoadTask, and the worker field decides whose result counts. The
 * prepared project is resolved on first need and cleared after a failed load or a usage error.
 */
package com.ixtetra.qbackup.gui.main;

import com.ixtetra.qbackup.config.StorageViewState;
import com.ixtetra.qbackup.config.TableViewState;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;
import com.ixtetra.qbackup.gui.CancelFlag;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.NavigationCommand;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.RestoreDialog;
import com.ixtetra.qbackup.gui.RestoreRequest;
import com.ixtetra.qbackup.gui.StorageUsageDialog;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.gui.model.FileEntry;
import com.ixtetra.qbackup.gui.model.FlagOutcome;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.gui.tasks.TreeLoadTask;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Browses the storage of the selected project: the succeeded backups of its history, the paths
 * each one holds and their folders, with home/back/forward history. Restore and storage usage
 * start from here.
 */
final class StorageView extends VBox implements ViewLifecycle {

    private final ProfileViewModel app;
    private final StorageViewState state;
    private final BiConsumer<Project, RestoreRequest> onRestore;

    private final StorageTableView table = new StorageTableView();
    private final Label locationLabel = new Label();
    /**
     * Set only by show, and tied to the disabled state of the navigation buttons; atHome also
     * disables restore.
     */
    private final BooleanProperty atHome = new SimpleBooleanProperty(true);
    private final BooleanProperty canGoBack = new SimpleBooleanProperty();
    private final BooleanProperty canGoForward = new SimpleBooleanProperty();

    /**
     * Visited locations in order. historyIndex points at the one shown, entries after it form the
     * forward list, and -1 means nothing has been navigated yet.
     */
    private final List<Location> history = new ArrayList<>();
    private int historyIndex = -1;
    private Location current = Location.HOME;

    /**
     * This view's own hook runnables, kept so onDispose can take exactly these out of the app's
     * map again.
     */
    private final Map<NavigationCommand, Runnable> hooks = new EnumMap<>(NavigationCommand.class);
    /**
     * A single instance held in a field, so onDispose removes the same object it added; a fresh
     * this::cancelLoad need not be equal to it.
     */
    private final Runnable cancelAction = this::cancelLoad;
    /**
     * The load whose result still counts, or null when none runs; finish compares each finished
     * task against it.
     */
    private TreeLoadTask worker;
    /** Prepared (password, sftp login) once per selected project and dropped on a storage error. */
    private Project project;
    /**
     * False until the first onReady. pendingRefresh starts true, so that first onReady fills the
     * table, which the constructor's navigate could not do.
     */
    private boolean visible;
    private boolean pendingRefresh = true;

    @Override
    public String getKeyPrefix() {
        return "main.StorageView.";
    }

    StorageView(ProfileViewModel app, StorageViewState state, BiConsumer<Project, RestoreRequest> onRestore) {
        this.app = app;
        this.state = state;
        this.onRestore = onRestore;

        Button homeButton = createButton("homeButton", Icon.SM_HOME, this::goHome);
        homeButton.disableProperty().bind(atHome);
        Button backButton = createButton("backButton", Icon.SM_ARROW_LEFT, this::goBack);
        backButton.disableProperty().bind(canGoBack.not());
        Button forwardButton = createButton("forwardButton", Icon.SM_ARROW_RIGHT, this::goForward);
        forwardButton.disableProperty().bind(canGoForward.not());
        Button restoreButton = createButton("restoreButton", Icon.SM_RESTORE, this::restore);
        restoreButton.setText(translateWithPrefix("restoreButton"));
        // Restore needs a non-home listing with rows and nothing running. Being disabled at home
        // also guarantees that current.version is set whenever restore runs.
        restoreButton.disableProperty().bind(atHome.or(Bindings.isEmpty(table.getItems()))
                .or(app.backupOrRestoreRunningProperty()).or(app.storageLoadRunningProperty()));
        Button usageButton = createButton("usageButton", Icon.SM_STORAGE_USAGE, this::showUsage);
        usageButton.setText(translateWithPrefix("usageButton"));
        // Usage only needs a selected profile and nothing running, so it works from home as well.
        usageButton.disableProperty().bind(app.selectedProfileProperty().isNull().or(app.anyRunningProperty()));

        HBox location = new HBox(locationLabel);
        location.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(location, Priority.ALWAYS);
        HBox header = new HBox(homeButton, backButton, forwardButton, new Separator(), location, restoreButton, usageButton);
        header.getStyleClass().addAll("flat", "small");
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(2);
        header.setPadding(new Insets(2, 4, 2, 0));
        header.setStyle("-fx-background-color: #f1f1f1;");

        getChildren().addAll(header, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        state.getTableViewState().apply(table);

        // Commands from the app act only while this tab is shown, so a hidden view's history does
        // not move.
        hooks.put(NavigationCommand.HOME, () -> whenVisible(this::goHome));
        hooks.put(NavigationCommand.BACK, () -> whenVisible(this::goBack));
        hooks.put(NavigationCommand.FORWARD, () -> whenVisible(this::goForward));
        app.getHooks().putAll(hooks);
        app.getCleanups().add(cancelAction);

        // A new profile invalidates the prepared project and every location. With the index back
        // at -1, navigate clears the whole list and restarts it at HOME.
        app.selectedProfileProperty().addListener((o, oldValue, newValue) -> {
            project = null;
            history.clear();
            historyIndex = -1;
            navigate(Location.HOME);
        });
        // A finished backup or a merged history changes the backups listed at home.
        app.entriesProperty().addListener((ListChangeListener<ItemModel>) c -> {
            if (current == Location.HOME) {
                refresh();
            }
        });
        navigate(Location.HOME);
    }

    private Button createButton(String key, Icon icon, Runnable action) {
        Button button = new Button();
        button.setGraphic(createIcon(icon));
        button.setTooltip(new Tooltip(translateWithPrefix(key + ".tooltip")));
        button.setOnAction(e -> action.run());
        return button;
    }

    @Override
    public void onReady() {
        visible = true;
        if (pendingRefresh) {
            refresh();
        }
    }

    @Override
    public void onHidden() {
        visible = false;
    }

    @Override
    public void onDispose() {
        cancelLoad();
        // Map.forEach passes both key and value, so this calls the two-argument remove. That
        // removes a command only while it still maps to this view's runnable.
        hooks.forEach(app.getHooks()::remove);
        app.getCleanups().remove(cancelAction);
        state.setTableViewState(new TableViewState(table));
    }

    private void whenVisible(Runnable action) {
        if (visible) {
            action.run();
        }
    }

    private void goHome() {
        // Going home from home would push a second HOME entry and cut off the forward list.
        if (current != Location.HOME) {
            navigate(Location.HOME);
        }
    }

    private void goBack() {
        // Only the index moves, and the list is kept. For example, with [HOME, A, B] at index 2,
        // back shows A and enables forward.
        if (historyIndex > 0) {
            historyIndex--;
            show(history.get(historyIndex));
        }
    }

    private void goForward() {
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            show(history.get(historyIndex));
        }
    }

    private void navigate(Location location) {
        // Everything after the shown entry is dropped before appending. For example, with [HOME,
        // A, B] at index 1, navigating to C gives [HOME, A, C] at index 2, and B is lost.
        history.subList(historyIndex + 1, history.size()).clear();
        history.add(location);
        historyIndex = history.size() - 1;
        show(location);
    }

    private void show(Location location) {
        current = location;
        atHome.set(location == Location.HOME);
        canGoBack.set(historyIndex > 0);
        canGoForward.set(historyIndex < history.size() - 1);
        refresh();
    }

    /**
     * Fills the table for the current location; while the view is hidden this only marks it for
     * the next onReady.
     */
    private void refresh() {
        if (!visible) {
            pendingRefresh = true;
            return;
        }
        pendingRefresh = false;
        // The old load is cancelled before the table is cleared, so a late result cannot refill it
        // with the previous location's rows.
        cancelLoad();
        table.clearSelection();
        table.getItems().clear();

        if (current == Location.HOME) {
            locationLabel.setText(translateWithPrefix("homeLabel"));
            // Home shows only succeeded backup runs from the history; Row's ordering puts the
            // newest first.
            table.getItems().setAll(app.entriesProperty().stream()
                    .filter(e -> e.processTypeProperty().get() == ProcessType.BACKUP
                            && e.processStateProperty().get() == ProcessState.SUCCEEDED)
                    .map(Row::new)
                    .sorted()
                    .collect(Collectors.toList()));
            return;
        }

        locationLabel.setText(current.toString());
        // The project is prepared on first need. A null result leaves the table empty, with only
        // the location label filled in.
        if (project == null) {
            project = app.resolveConfig(null, true);
            if (project == null) {
                return;
            }
        }
        load(current);
    }

    private void load(Location location) {
        // An empty chain means the paths of one backup are listed, using that backup's status.
        // Below them, the last folder in the chain supplies the status and named entries are
        // requested.
        boolean root = location.chain.isEmpty();
        EntryStatus status = root ? location.version.stateProperty().get()
                : location.chain.get(location.chain.size() - 1).getStatus();
        TreeLoadTask task = new TreeLoadTask(app, project, root ? PathEntry.class : NamedEntry.class,
                status, null, new CancelFlag());
        // Recorded before start, so the handlers' finish calls recognise this task as the current
        // one.
        worker = task;
        task.setOnSucceeded(e -> {
            if (finish(task)) {
                table.getItems().setAll(task.getValue().getEntries().stream()
                        .map(entry -> new Row(entry, location.childPath(entry)))
                        .sorted()
                        .collect(Collectors.toList()));
            }
        });
        task.setOnFailed(e -> {
            if (finish(task)) {
                // A wrong password or a lost login is asked for again on the next load.
                project = null;
                app.handleError(task.getException(), true);
            }
        });
        // After cancelLoad the worker no longer matches, so this finish then does nothing.
        task.setOnCancelled(e -> finish(task));
        app.storageLoadRunningProperty().set(true);
        task.start();
    }

    /**
     * Returns whether the task is still the current one; results of a replaced task are dropped.
     */
    private boolean finish(TreeLoadTask task) {
        if (worker != task) {
            return false;
        }
        worker = null;
        app.storageLoadRunningProperty().set(false);
        return true;
    }

    private void cancelLoad() {
        if (worker != null) {
            TreeLoadTask task = worker;
            // The field is cleared before cancel, so the cancelled handler's finish sees a
            // replaced task and returns false.
            worker = null;
            app.storageLoadRunningProperty().set(false);
            task.cancel();
        }
    }

    private void open(Row row) {
        // Files do not open; only backups and folders become locations.
        if (row == null || !row.isDirectory()) {
            return;
        }
        // A backup row opens its root, with an empty chain and no path. A folder row extends a
        // copy of the chain, because the current Location stays in the history for back.
        if (row.version != null) {
            navigate(new Location(row.version, Collections.emptyList(), null));
        } else {
            List<BaseEntry> chain = new ArrayList<>(current.chain);
            chain.add(row.entry);
            navigate(new Location(current.version, chain, row.path));
        }
    }

    /**
     * Restores the selected rows, or every row shown when none is selected.
     */
    private void restore() {
        // With nothing selected, the whole shown listing is restored; toPathEntry supplies each
        // entry's full path.
        List<Row> rows = table.getSelectedItems().isEmpty() ? table.getItems() : table.getSelectedItems();
        List<PathEntry> entries = rows.stream().map(Row::toPathEntry).collect(Collectors.toList());
        // The field is read before the dialog waits, so the request goes with the project that the
        // shown rows were loaded from.
        Project restoreProject = project;
        new RestoreDialog(app, current.version.startTimeProperty().get(), entries).showAndWait()
                .ifPresent(request -> onRestore.accept(restoreProject, request));
    }

    private void showUsage() {
        if (project == null) {
            project = app.resolveConfig(null, true);
            if (project == null) {
                return;
            }
        }
        FlagOutcome outcome = new StorageUsageDialog(app, app.selectedNameProperty().get(), project)
                .showAndWait().orElse(null);
        if (outcome != null && outcome.getError() != null) {
            project = null;
            app.handleError(outcome.getError(), true);
        }
    }

    /**
     * A place in the storage: HOME (the backups), the paths of one backup (empty chain), or a
     * folder reached through the chain of entries below one of those paths.
     */
    private static final class Location {
        /**
         * Location has no equals, so HOME is recognised by identity and must stay this single
         * instance.
         */
        static final Location HOME = new Location(null, Collections.emptyList(), null);

        final ItemModel version;
        /**
         * The entries from a backup's paths down to the shown folder; empty at HOME and at a
         * backup's root.
         */
        final List<BaseEntry> chain;
        final RelativePath path;

        Location(ItemModel version, List<BaseEntry> chain, RelativePath path) {
            this.version = version;
            this.chain = chain;
            this.path = path;
        }

        /**
         * A path entry already holds its full path, while a named entry's name is appended to this
         * folder's path. path is null only at HOME and at a root, where the load asks for path
         * entries.
         */
        RelativePath childPath(BaseEntry entry) {
            if (entry instanceof PathEntry) {
                return ((PathEntry) entry).getPath();
            }
            return path.append(((NamedEntry) entry).getName());
        }

        @Override
        public String toString() {
            // Only called away from HOME, so version is set. A root shows as [date], and a folder
            // as [date], two spaces and its path.
            String date = Formats.formatLocalDateTime(version.startTimeProperty().get());
            return path == null ? String.format("[%s]", date) : String.format("[%s]  %s", date, path);
        }
    }

    /**
     * A table row: a backup at home, otherwise a stored entry with its full path.
     */
    private static final class Row implements Comparable<Row> {
        /**
         * The constructor sets exactly one of version and entry; path and fileEntry go with entry.
         */
        final ItemModel version;
        final BaseEntry entry;
        final RelativePath path;
        final FileEntry fileEntry;

        Row(ItemModel version) {
            this.version = version;
            this.entry = null;
            this.path = null;
            this.fileEntry = null;
        }

        Row(BaseEntry entry, RelativePath path) {
            this.version = null;
            this.entry = entry;
            this.path = path;
            this.fileEntry = new FileEntry(entry);
        }

        boolean isDirectory() {
            return version != null || entry.getMetadata().isDirectory();
        }

        Node createGraphic() {
            return fileEntry == null ? new ImageView(Icon.SM_STORAGE.getImage()) : fileEntry.createGraphic();
        }

        Long getSize() {
            if (version != null) {
                return version.totalSizeProperty().get();
            }
            return entry.getMetadata().isDirectory() ? null : entry.getMetadata().getSize();
        }

        Long getTime() {
            if (version != null) {
                return version.startTimeProperty().get();
            }
            return entry.getMetadata().getLastModifiedTime().toMillis();
        }

        PathEntry toPathEntry() {
            if (entry instanceof PathEntry) {
                return (PathEntry) entry;
            }
            // An entry below a path is rebuilt as a path entry under its full path, keeping its
            // metadata, status and flag, so the restore dialog gets one kind of entry.
            return new PathEntry(path, entry.getMetadata(), entry.getStatus(), entry.isFlagged());
        }

        @Override
        public int compareTo(Row that) {
            // Two entry rows use the FileEntry order; any other pair are backups. With start times
            // 200 and 100, the row at 200 gets Long.compare(100, 200) < 0 and sorts first.
            if (fileEntry != null && that.fileEntry != null) {
                return fileEntry.compareTo(that.fileEntry);
            }
            // Backups, newest first
            return Long.compare(that.getTime(), getTime());
        }

        @Override
        public String toString() {
            return version != null ? Formats.formatLocalDateTime(version.startTimeProperty().get()) : fileEntry.toString();
        }
    }

    private class StorageTableView extends SelectionTableView<Row> {

        StorageTableView() {
            getColumns().add(ColumnBuilder.<Row, Row>create("name")
                    .withTitle(translateWithPrefix("nameColumn"))
                    .withValueFactory(p -> new ReadOnlyObjectWrapper<>(p.getValue()))
                    .withGraphicFunction(Row::createGraphic)
                    .withWidth(320)
                    .build());
            getColumns().add(ColumnBuilder.<Row>createSizeColumn("size")
                    .withTitle(translateWithPrefix("sizeColumn"))
                    .withValueFactory(p -> new ReadOnlyObjectWrapper<>(p.getValue().getSize()))
                    .build());
            getColumns().add(ColumnBuilder.<Row>createDateColumn("time")
                    .withTitle(translateWithPrefix("timeColumn"))
                    .withValueFactory(p -> new ReadOnlyObjectWrapper<>(p.getValue().getTime()))
                    .withWidth(140)
                    .build());
            applySelectionMode(SelectionMode.MULTIPLE);

            setRowFactory(t -> {
                TableRow<Row> row = new TableRow<>();
                row.setOnMouseClicked(e -> {
                    if (e.getClickCount() == 2 && !row.isEmpty()) {
                        open(row.getItem());
                    }
                });
                return row;
            });
            setOnKeyPressed(e -> {
                // Enter opens a row only when exactly one is selected; with several selected it
                // does nothing.
                if (e.getCode() == KeyCode.ENTER && getSelectedItems().size() == 1) {
                    open(getSelectedItems().get(0));
                }
            });
        }
    }
}
