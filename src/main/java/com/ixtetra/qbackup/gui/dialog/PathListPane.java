/*
 * Shows an editable list of file system paths, each with an icon for a folder, a file, or a path
 * that is missing or not absolute. Paths arrive through toolbar buttons (file and folder choosers,
 * a text input dialog), drag and drop, and clipboard paste; they leave through the delete button
 * or the Delete key, and sort, up and down reorder them. addPaths adds new entries through
 * addItems and selects them, while a listener on the items list copies every change back into the
 * caller's list and runs onChanged.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.gui.FileDialogs;
import com.ixtetra.qbackup.gui.FileIcons;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.UiHelper;
import com.ixtetra.qbackup.gui.controls.ImageItem;
import com.ixtetra.qbackup.gui.controls.ItemCell;
import com.ixtetra.qbackup.gui.controls.SelectionListView;
import com.ixtetra.qbackup.util.Strings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PathListPane extends VBox implements UiHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathListPane.class);

    /**
     * Static, so the last folder chosen in any pane is where the next file or folder chooser of
     * every pane opens.
     */
    private static File lastDirectory = null;

    private final ToolBar toolBar = new ToolBar();
    private final SelectionListView<ImageItem> pathList = new SelectionListView<>();
    private final ObservableList<ImageItem> items = FXCollections.observableArrayList();
    /**
     * Created by createContextMenu; both stay null until the context menu is first enabled.
     */
    private MenuItem copyItem;
    private MenuItem pasteItem;

    @Override
    public String getKeyPrefix() {
        return "project.PathListPane.";
    }

    /**
     * Enabling builds a fresh menu each time; disabling also removes the copy and paste
     * accelerators, so the shortcuts stop along with the menu.
     */
    public void setContextMenuEnabled(boolean value) {
        if (value) {
            pathList.setContextMenu(createContextMenu());
        } else {
            pathList.setContextMenu(null);
            copyItem.setAccelerator(null);
            pasteItem.setAccelerator(null);
        }
    }

    public PathListPane(Window parent, ProfileViewModel profileViewModel, List<String> paths, Runnable onChanged) {
        toolBar.getStyleClass().addAll("flat", "small");
        toolBar.setPadding(new Insets(0, 0, 10, 0));
        addButton("addFilesButton", Icon.SM_ADD_FILES.getImage(), () -> {
            List<File> files = FileDialogs.chooseFiles(parent, null, null, lastDirectory);
            if (files != null && !files.isEmpty()) {
                // Remembers the parent folder of the first chosen file for the next chooser.
                lastDirectory = files.get(0).getParentFile();
                addPaths(files.stream().map(File::getAbsolutePath).collect(Collectors.toList()));
            }
        }, null);

        addButton("addFolderButton", FileIcons.getFolderIcon(), () -> {
            File directory = FileDialogs.chooseDirectory(parent, lastDirectory);
            if (directory != null) {
                lastDirectory = directory;
                addPaths(Arrays.asList(directory.getAbsolutePath()));
            }
        }, null);

        // Text from the input dialog is filtered by extractPaths, so only absolute path lines are
        // added.
        addButton("addPathsButton",
            Icon.SM_ADD_PATHS.getImage(),
            () -> new PathsInputDialog(parent, profileViewModel).showAndWait()
                .ifPresent(s -> addPaths(extractPaths(s))), null);
        addButton("deleteButton",
            Icon.SM_DELETE.getImage(),
            this::removeSelected,
            pathList.selectedItemProperty().isNull());
        // Sorting by locale collation of the item text reorders the list; the selection is copied
        // first and restored afterwards so the same items stay selected at their new positions.
        addButton("sortButton", Icon.SM_SORT_ASC.getImage(), () -> {
            List<ImageItem> selected = new ArrayList<>(pathList.getSelectedItems());
            items.sort((o1, o2) -> Collator.getInstance().compare(o1.getText(), o2.getText()));
            pathList.clearSelection();
            selected.forEach(pathList::selectItem);
        }, new BooleanBinding() {
            {
                // Recomputes whenever the items list changes, disabling sort for fewer than two
                // items.
                super.bind(items);
            }

            @Override
            protected boolean computeValue() {
                return items.size() < 2;
            }
        });

        addButton("upButton",
            Icon.SM_ARROW_UP.getImage(),
            pathList::moveUp,
            new BooleanBinding() {
                {
                    // Moving up is disabled when nothing is selected or the selection includes the
                    // first row; down mirrors this with the last row, so with three items a
                    // selection containing index 2 disables it.
                    super.bind(pathList.getSelectionModel().getSelectedIndices());
                }

                @Override
                protected boolean computeValue() {
                    List<Integer> selected = pathList.getSelectedIndices();
                    return selected.isEmpty() || selected.contains(0);
                }
            });

        addButton("downButton",
            Icon.SM_ARROW_DOWN.getImage(),
            pathList::moveDown,
            new BooleanBinding() {
                {
                    super.bind(pathList.getSelectionModel().getSelectedIndices());
                }

                @Override
                protected boolean computeValue() {
                    List<Integer> selected = pathList.getSelectedIndices();
                    return selected.isEmpty() || selected.contains(items.size() - 1);
                }
            });

        getChildren().addAll(toolBar, pathList);
        VBox.setVgrow(pathList, Priority.ALWAYS);

        // addItems runs before the listener is attached, because the listener clears and refills
        // the caller's list, which addItems is iterating here. The caller's list stays as given
        // until the first change, when it is replaced by the item texts, dropping entries addItems
        // skipped.
        initPathList();
        addItems(paths);
        // Keep the caller's path list in sync with the displayed items
        items.addListener((ListChangeListener<ImageItem>) change -> {
            paths.clear();
            paths.addAll(items.stream().map(ImageItem::getText).collect(Collectors.toList()));
            onChanged.run();
        });
        // Notifies the caller once after setup, even though no item changed.
        onChanged.run();
    }

    /**
     * A null disable value leaves the button always enabled; the tooltip key is the given key plus
     * ".tooltip".
     */
    private Button addButton(String key, Image image, Runnable action, ObservableValue<? extends Boolean> disable) {
        Button button = new Button();
        button.setGraphic(new ImageView(image));
        button.setOnAction(e -> action.run());
        if (null != disable) {
            button.disableProperty().bind(disable);
        }
        button.setTooltip(new Tooltip(translateWithPrefix(key + ".tooltip")));
        toolBar.getItems().add(button);
        return button;
    }

    private void initPathList() {
        pathList.setCellFactory(param -> new ItemCell<>());
        pathList.applySelectionMode(SelectionMode.MULTIPLE);
        // Only drags carrying files are accepted, and only as a copy; dropped files are added by
        // absolute path and selected.
        pathList.setOnDragOver(event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        pathList.setOnDragDropped(event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasFiles()) {
                addPaths(dragboard.getFiles().stream().map(File::getAbsolutePath).collect(Collectors.toList()));
            }
            event.consume();
        });

        pathList.setItems(items);
        // The Delete key removes the selected items, like the delete button.
        pathList.setOnKeyPressed(event -> {
            if (KeyCode.DELETE.equals(event.getCode())) {
                removeSelected();
            }
        });
    }

    private ContextMenu createContextMenu() {
        copyItem = new MenuItem(translateWithPrefix("copyMenuItem"));
        copyItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        // Copies the texts of the selected items to the system clipboard, one per line.
        copyItem.setOnAction(event -> {
            List<ImageItem> selected = pathList.getSelectedItems();
            if (selected.isEmpty()) {
                LOGGER.debug("items.isEmpty");
                return;
            }

            String text = String.join("\n", selected.stream().map(ImageItem::getText).collect(Collectors.toList()));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(text);
            clipboard.setContent(clipboardContent);
        });

        pasteItem = new MenuItem(translateWithPrefix("pasteMenuItem"));
        pasteItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
        // Pasted text goes through extractPaths, so lines that are not absolute paths are ignored.
        pasteItem.setOnAction(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            String text = clipboard.getString();
            List<String> paths = extractPaths(text);
            if (!paths.isEmpty()) {
                addPaths(paths);
            }
        });

        ContextMenu menu = new ContextMenu(copyItem, pasteItem);
        // Rechecked each time the menu opens: copy needs a selection, and paste needs at least one
        // absolute path in the clipboard text.
        menu.setOnShowing(event -> {
            List<ImageItem> selected = pathList.getSelectedItems();
            copyItem.setDisable(selected.isEmpty());
            List<String> paths = extractPaths(Clipboard.getSystemClipboard().getString());
            pasteItem.setDisable(paths.isEmpty());
        });

        return menu;
    }

    private void removeSelected() {
        // Copied because clearSelection runs before the removal loop.
        List<ImageItem> selected = new ArrayList<>(pathList.getSelectedItems());
        if (selected.isEmpty()) {
            return;
        }
        pathList.clearSelection();

        selected.forEach(items::remove);
    }

    // Keeps only the lines of the text that are valid absolute paths
    private static List<String> extractPaths(String text) {
        // Of the lines "/tmp/a" and "docs", only "/tmp/a" survives on a Unix-like system; a line
        // that Paths.get rejects is dropped instead of failing.
        return Strings.splitLines(text).stream().filter(path -> {
            try {
                return Paths.get(path).isAbsolute();
            } catch (InvalidPathException ignore) {
            }
            return false;
        }).collect(Collectors.toList());
    }

    private void addPaths(List<String> paths) {
        // Afterwards every item matching one of the given paths is selected, including ones
        // already in the list that were not added again.
        pathList.clearSelection();
        addItems(paths);

        Set<String> selected = new HashSet<>();
        selected.addAll(paths);

        items.stream().filter(item -> selected.contains(item.getText())).forEach(pathList::selectItem);
    }

    private void addItems(List<String> paths) {
        // Skips paths already shown or repeated within the same batch, and strings Paths.get
        // cannot parse; a path is marked as seen before parsing, so a repeat of an unparseable
        // string is skipped too.
        Set<String> oldPaths = new HashSet<>();
        oldPaths.addAll(items.stream().map(ImageItem::getText).collect(Collectors.toList()));
        paths.forEach(path -> {
            if (oldPaths.contains(path)) {
                return;
            }
            oldPaths.add(path);
            Image image;
            Path p;
            try {
                p = Paths.get(path);
            } catch (InvalidPathException ignore) {
                return;
            }
            // The existence check does not follow links but isDirectory does, so a link to a
            // folder gets the folder icon; a relative path gets the warning icon even if it
            // exists, yet is still added.
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && p.isAbsolute()) {
                if (Files.isDirectory(p)) {
                    image = FileIcons.getFolderIcon();
                } else {
                    image = FileIcons.getIconForPath(p);
                }
            } else {
                image = Icon.SM_WARNING.getImage();
            }
            items.add(new ImageItem(image, path));
        });
    }
}
