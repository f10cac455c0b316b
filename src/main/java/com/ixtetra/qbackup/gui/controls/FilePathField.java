/*
 * A path text field with a browse button that fills the field from a file dialog or from a single
 * dragged file, with an optional warning row below it. The constructor puts the field and button
 * in one row as child 0 of this VBox, and showWarning puts the warning row in slot 1. While a
 * warning is set, a one-second Timeline checks whether the path exists and hides or shows that
 * row. The timer stops when the warning is cleared or replaced, or when the attached window is
 * hidden.
 */
package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.FileDialogs;
import com.ixtetra.qbackup.gui.FileIcons;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.util.Strings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathField extends VBox
{
    private static final Logger log = LoggerFactory.getLogger(FilePathField.class);

    public enum Mode
    {
        OPEN, SAVE
    }

    protected final TextField pathField = new TextField();
    protected final Button    browseButton = new Button();
    private final Mode mode;
    protected Window owner;
    private String                 title            = "";
    /**
     * Used for every browse dialog until setExtensionFilters replaces it.
     */
    private List<ExtensionFilter> extensionFilters = Arrays.asList(new ExtensionFilter("All files", "*.*"));

    /**
     * Null when no warning is set; otherwise the row that toggleWarning places at child index 1.
     */
    private                HBox                   warningBox     = null;
    private                Timeline               timer;
    private                Window                 attachedWindow;
    /**
     * Kept in a field so stopTimer can remove the same handler instance that startTimer added.
     */
    private final EventHandler<WindowEvent> windowHiddenHandler = evt -> stopTimer();

    public FilePathField()
    {
        this(Mode.OPEN);
    }

    public FilePathField(Mode mode)
    {
        this.mode = mode;
        pathField.setOnDragOver(evt -> {
            Dragboard dragboard = evt.getDragboard();
            if (dragboard.hasFiles()) {
                List<File> files = dragboard.getFiles();
                // Accepts the drop only for exactly one file that acceptsFile allows; a drag of
                // two files, or of a directory in the base class, shows no copy cursor.
                if (files.size() == 1 && acceptsFile(files.get(0))) {
                    evt.acceptTransferModes(TransferMode.COPY);
                }
            }
            evt.consume();
        });

        pathField.setOnDragDropped(evt -> {
           Dragboard dragboard = evt.getDragboard();
           // Takes the first file without checking again, relying on the drag-over check to have
           // refused anything else.
           pathField.setText(dragboard.getFiles().get(0).getAbsolutePath());
           evt.consume();
        });

        browseButton.setGraphic(createIcon());
        browseButton.setOnAction(actionEvent -> browse());
        HBox hBox = new HBox(pathField, browseButton);
        hBox.setAlignment(Pos.CENTER);

        // Lets the text field take all extra width while the button keeps its size.
        HBox.setHgrow(pathField, Priority.ALWAYS);

        getChildren().addAll(hBox);
        setSpacing(2);
    }

    /**
     * Subclasses can override this to allow other kinds of drop, such as directories.
     */
    protected boolean acceptsFile(File file)
    {
        return file.isFile();
    }

    protected Node createIcon()
    {
        return new ImageView(FileIcons.getFileIcon());
    }

    protected void browse()
    {
        // Stay null when the field is empty or cannot be parsed, so the dialog opens with no
        // preset folder or name.
        File           dir  = null;
        String         fileName = null;

        if (!Strings.isEmpty(getPath())) {
            try {
                Path path = Paths.get(getPath());
                Path parentDir = path.getParent();
                if (parentDir != null) {
                    // The folder is used only if it exists, but the file name is kept either way;
                    // for "/backups/new/a.zip" with no "new" folder, only "a.zip" is preset.
                    if (Files.exists(parentDir)) {
                        dir = parentDir.toFile();
                    }

                    // A bare name such as "a.zip" has no parent, so neither folder nor name is
                    // preset.
                    fileName = path.getFileName().toString();
                }
            }
            catch (InvalidPathException e) {
                // nothing
            }
        }

        File retVal = null;
        switch (mode) {
            case OPEN:
                retVal = FileDialogs.openFile(owner, title, extensionFilters, dir, fileName);
                break;
            case SAVE:
                retVal = FileDialogs.saveFile(owner, title, extensionFilters, dir, fileName);
                break;
            default:
                throw new AssertionError();
        }

        // A cancelled dialog returns null and leaves the current text unchanged.
        if(retVal != null) {
            pathField.setText(retVal.getAbsolutePath());
        }
    }

    @Override
    public void requestFocus()
    {
        // Forwards focus to the text field so callers focusing this control can type at once.
        pathField.requestFocus();
    }

    public void setExtensionFilters(List<ExtensionFilter> extensionFilters)
    {
        this.extensionFilters = extensionFilters;
    }

    public StringProperty pathProperty()
    {
        return pathField.textProperty();
    }

    public String getPath()
    {
        return pathField.getText();
    }

    public void setPath(String value)
    {
        pathField.setText(value);
    }

    public TextField getPathField()
    {
        return pathField;
    }

    public Button getBrowseButton()
    {
        return browseButton;
    }

    public void setOwner(Window owner)
    {
        this.owner = owner;
    }

    /**
     * Displays a warning message below this component.
     * Automatically checks if the file actually exists.
     * If it does, the warning will be removed automatically
     *
     * @param window   The owner window
     * @param message  The message or null to remove any warnings
     */
    public void showWarning(Window window, String message)
    {
        // Must be set before stopTimer runs, because stopTimer removes the hide handler from this
        // window.
        attachedWindow = window;
        // Ends any earlier check loop, so only one timer runs at a time.
        stopTimer();

        if (message != null) {
            // The row is only built here; the timer's first tick, about one second later, decides
            // whether it is shown.
            warningBox = new HBox(new ImageView(Icon.SM_WARNING.getImage()), new Label(message));
            startTimer();
        }
        else {
            warningBox = null;
            toggleWarning(false);
        }
    }

    private void toggleWarning(boolean show) {
        // Child 0 is always the field row, so more than one child means the warning slot is
        // filled.
        boolean exists = getChildren().size() > 1;

        if (show) {
            if(!exists) {
                getChildren().add(1, warningBox);
            }
            else if (getChildren().get(1) != warningBox) {
                // A new message replaces the row of an earlier one.
                getChildren().set(1, warningBox);
            }
        }
        else {
            if(exists) {
                // Removes child 1, the warning slot; nothing happens if it is already empty.
                getChildren().remove(1);
            }
        }
    }

    private void startTimer()
    {
        attachedWindow.addEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenHandler);
        timer = new Timeline(new KeyFrame(Duration.millis(1000), evt -> {
            log.debug("timer");
            boolean exists = false;
            // Checks the typed path, or through Strings.defaultIfEmpty the prompt text, so a field
            // that shows only a suggested path is also checked.
            String path = Strings.defaultIfEmpty(getPath(), pathField.getPromptText());
            if(path != null) {
                try {
                    exists = Files.exists(Paths.get(path));
                }
                catch (InvalidPathException e) {
                    // nothing
                }
            }
            // Shows the warning while the path is missing or unparsable, and hides it as soon as
            // the path exists.
            toggleWarning(!exists);
        }));
        // Repeats until stopTimer stops it, so the warning follows the file as it appears or
        // disappears.
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
    }

    private void stopTimer()
    {
        attachedWindow.removeEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenHandler);
        if (timer != null) {
            log.debug("");
            timer.stop();
            timer = null;
        }
    }
}
