/*
 * Supplies JavaFX images for folders and files through one provider chosen at class load by
 * operating system. Windows asks the Swing FileSystemView for shell icons, Mac asks the FileView
 * of a JFileChooser's UI, and other systems return two bundled icons. Both system-backed providers
 * share a caching base that learns a type's icon by creating a temporary file or directory, asking
 * the system for its icon, and deleting it again. Whenever the system gives no icon or the
 * temporary file can't be created, the bundled icon is used.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.util.OperatingSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * Retrieve icons for folder and files.
 *
 */
public class FileIcons {

	private static Image folderIcon = com.ixtetra.qbackup.gui.Icon.SM_FOLDER.getImage();

	private static Image fileIcon = com.ixtetra.qbackup.gui.Icon.SM_FILE.getImage();

	private interface IconProvider {
		Image getFolderIcon();
		Image getIconForPath(Path p);
		Image getIconForName(String fileName);
		Image getFileIcon();
	}

	static {
		if (OperatingSystem.isWindows()) {
			provider = new ShellIconProvider();
		} else if (OperatingSystem.isMac()) {
			provider = new FileViewIconProvider();
		} else {
			provider = new DefaultIconProvider();
		}
	}

	/**
	 * This field has no initializer, so the value assigned by the static block above is kept.
	 */
	private static IconProvider provider;

	public static Image getFolderIcon() {
		return provider.getFolderIcon();
	}

	public static Image getIconForPath(Path p) {
		return provider.getIconForPath(p);
	}

	public static Image getIconForName(String fileName) {
		return provider.getIconForName(fileName);
	}

	public static Image getFileIcon() {
		return provider.getFileIcon();
	}

	private static class DefaultIconProvider implements IconProvider {

		@Override
		public Image getFolderIcon() {
			return folderIcon;
		}

		@Override
		public Image getIconForPath(Path p) {
			return getFileIcon();
		}

		@Override
		public Image getIconForName(String fileName) {
			return getFileIcon();
		}

		@Override
		public Image getFileIcon() {
			return fileIcon;
		}
	}

	private static abstract class CachingIconProvider implements IconProvider {

		/**
		 * Computed once, on the first folder-icon request, and reused for all folders afterwards.
		 */
		private static Image genericIcon;

		/**
		 * Shared by both system-backed providers. Keyed by the extension with its dot,
		 * lower-cased, or by the empty string when there is no extension; entries are never
		 * removed.
		 */
		private static HashMap<String, Image> iconCache = new HashMap<>();


		@Override
		public Image getFolderIcon() {
			if (genericIcon == null) {
				try {
					// a temporary directory stands in for a generic folder
					File tempDir = FileUtils.createTempDirectory(null).toFile();
					try {
						Icon icon = loadSystemIcon(tempDir);
						if (icon == null) {
							genericIcon = folderIcon;
						} else {
							genericIcon = toFxImage(icon);
						}
					} finally {
						// Deleted in finally so the probe directory does not linger even if the
						// icon conversion throws.
						tempDir.delete();
					}
				} catch (IOException ex) {
					genericIcon = folderIcon;
				}
			}
			return genericIcon;
		}

		@Override
		public Image getIconForPath(Path p) {
			File f = p.toFile();
			Icon icon = loadSystemIcon(f);
			if (icon == null) {
				return fileIcon;
			} else {
				return toFxImage(icon);
			}
		}

		@Override
		public Image getIconForName(String fileName) {
			Path p;
			try {
				p = Paths.get(fileName);
			} catch (InvalidPathException ex) {
				return fileIcon;
			}
			// Only the extension matters, so "Report.PDF" and "notes.pdf" share the ".pdf" entry,
			// and "a.tar.gz" uses ".gz".
			String extension = extensionOf(p);
			return getCachedIcon(extension);
		}

		private static String extensionOf(Path p) {
			Path fileName = p.getFileName();
			if (fileName == null) {
				// not a file
				return "";
			}
			String fnStr = fileName.toString();
			int i = fnStr.lastIndexOf('.');
			if (i < 0) {
				// no extension
				return "";
			}
			return fnStr.substring(i).toLowerCase();
		}

		@Override
		public Image getFileIcon() {
			return getCachedIcon("");
		}

		protected Image getCachedIcon(String extension) {
			Image icon = iconCache.get(extension);
			if (icon != null) {
				return icon;
			}
			try {
				// The extension becomes the temp file's suffix so the system reports the icon for
				// that file type. A fallback result is cached too, so a failed type is not probed
				// again.
				File f = Files.createTempFile("qbackup", extension).toFile();
				try {
					Icon ii = loadSystemIcon(f);
					if (ii == null) {
						icon = fileIcon;
					} else {
						icon = toFxImage(ii);
					}
				} finally {
					f.delete();
				}
			} catch (IOException ex) {
				icon = fileIcon;
			}
			iconCache.put(extension, icon);
			return icon;
		}

		protected abstract Icon loadSystemIcon(File file);

		private static Image toFxImage(Icon icon) {
			// Paints the Swing icon at its own size into an ARGB buffer, which keeps transparency,
			// then converts it to a JavaFX image.
			BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			icon.paintIcon(null, bi.getGraphics(), 0, 0);
			return SwingFXUtils.toFXImage(bi, null);
		}
	}

	private static class ShellIconProvider extends CachingIconProvider {

		@Override
		protected Image getCachedIcon(String extension) {
			// Shortcut files share the entry for files without an extension instead of being
			// probed with their own suffix.
			if (extension.equals(".lnk")) {
				// shortcuts get the generic file icon
				extension = "";
			}
			return super.getCachedIcon(extension);
		}

		private static FileSystemView fileSystemView;

		@Override
		protected Icon loadSystemIcon(File file) {
			if (fileSystemView == null) {
				fileSystemView = FileSystemView.getFileSystemView();
			}
			return fileSystemView.getSystemIcon(file);
		}
	}

	private static class FileViewIconProvider extends CachingIconProvider {

		private static FileView fileView;

		@Override
		protected Icon loadSystemIcon(File file) {
			// The chooser only serves to obtain its look-and-feel FileView, which is built once on
			// the first lookup and reused afterwards.
			if (fileView == null) {
				JFileChooser chooser = new JFileChooser();
				fileView = chooser.getUI().getFileView(chooser);
			}
			return fileView.getIcon(file);
		}
	}
}
