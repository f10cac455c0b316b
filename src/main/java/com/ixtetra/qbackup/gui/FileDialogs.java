package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.AppDirs;
import com.ixtetra.qbackup.util.Defaults;

import java.io.File;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * Static methods for performing file system dialog operations.
 *
 */
public class FileDialogs {

	private static enum DialogMode {
		OPEN, SAVE
	}

	/**
	 * File dialog for picking multiple files.
	 *
	 * @param owner the owner window
	 * @param title the title
	 * @param filter the filter to apply
	 * @param initialDir the initial path
	 * @return the selected files, or null if no file was selected
	 */
	public static List<File> chooseFiles(Window owner, String title, ExtensionFilter filter, File initialDir) {
		FileChooser d = new FileChooser();
		d.setTitle(title);
		// Falls back to the user home directory when no initial directory is given.
		d.setInitialDirectory(Defaults.orDefault(initialDir, defaultDirectory()));
		if (filter != null) {
			d.getExtensionFilters().add(filter);
		}
		// Null when the user cancels, so callers must check before iterating.
		return d.showOpenMultipleDialog(owner);
	}

	public static File openFile(Window owner, String title, List<ExtensionFilter> filters, File initialDir, String initialFileName) {
		return chooseFile(owner, title, filters, initialDir, initialFileName, DialogMode.OPEN);
	}

	public static File saveFile(Window owner, String title, List<ExtensionFilter> filters, File initialDir, String initialFileName) {
		return chooseFile(owner, title, filters, initialDir, initialFileName, DialogMode.SAVE);
	}

	private static File chooseFile(Window owner, String title, List<ExtensionFilter> filters, File initialDir, String initialFileName, DialogMode mode) {
		FileChooser d = new FileChooser();
		d.setTitle(title);
		d.setInitialDirectory(Defaults.orDefault(initialDir, defaultDirectory()));
		d.setInitialFileName(initialFileName);
		if (filters != null) {
			d.getExtensionFilters().addAll(filters);
		}
		File file;
		switch (mode) {
		case OPEN:
			file = d.showOpenDialog(owner);
			break;
		case SAVE:
			file = d.showSaveDialog(owner);
			break;
		// Unreachable while the enum has only OPEN and SAVE; a new mode must get its own case.
		default:
			throw new AssertionError();
		}
		return file;
	}

	public static File chooseDirectory(Window owner, File initialDir) {
		DirectoryChooser d = new DirectoryChooser();
		d.setInitialDirectory(Defaults.orDefault(initialDir, defaultDirectory()));
		return d.showDialog(owner);
	}

	private static File defaultDirectory() {
		return AppDirs.home.toFile();
	}
}
