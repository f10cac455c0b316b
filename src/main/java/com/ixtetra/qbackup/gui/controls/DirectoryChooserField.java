package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.FileDialogs;
import com.ixtetra.qbackup.gui.FileIcons;
import com.ixtetra.qbackup.util.Strings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

/**
 * Path field whose browse button and drag and drop take a folder instead of a file.
 */
public class DirectoryChooserField extends FilePathField
{
    @Override
    protected boolean acceptsFile(File file)
    {
        // Only folders are accepted; regular files dragged onto the field are refused.
        return file.isDirectory();
    }

    @Override
    protected Node createIcon()
    {
        return new ImageView(FileIcons.getFolderIcon());
    }

    /**
     * Opens the chooser at the typed folder when it exists; a cancelled chooser leaves the text
     * as it was.
     */
    @Override
    protected void browse()
    {
        File dir = null;
        // Whitespace-only text counts as blank here and is not parsed as a path.
        if (!Strings.isBlank(getPath())) {
            try {
                Path path = Paths.get(getPath());
                // Unlike FilePathField, this opens at the typed folder itself rather than at its
                // parent.
                if (Files.isDirectory(path)) {
                    dir = path.toFile();
                }
            }
            catch (InvalidPathException e) {
                // opens at the default folder
            }
        }

        // A null dir lets the chooser pick its default folder.
        File selected = FileDialogs.chooseDirectory(owner, dir);
        if (selected != null) {
            pathField.setText(selected.getAbsolutePath());
        }
    }
}
