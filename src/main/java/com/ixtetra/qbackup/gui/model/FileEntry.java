/*
 * Adapts a named or path-based backup entry for display. It supplies a display string, a
 * filesystem Path, an icon that gains a warning overlay for entries that are in error or flagged,
 * and a style that turns text red for error entries only. Natural ordering puts directories first
 * and then compares names by locale.
 */
package com.ixtetra.qbackup.gui.model;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;
import com.ixtetra.qbackup.gui.FileIcons;
import com.ixtetra.qbackup.gui.Icon;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

public class FileEntry implements Comparable<FileEntry> {

   private final RelativePath item;
   private final String name;
   private final boolean directory;
   private final boolean hasWarning;
   private final boolean excluded;


   /**
    * Exactly one of item and name is set: NamedEntry supplies the name, and PathEntry supplies the
    * RelativePath. Any other entry type throws AssertionError.
    */
   public FileEntry(BaseEntry source) {
      if (source instanceof NamedEntry) {
         item = null;
         name = ((NamedEntry) source).getName();
      } else if (source instanceof PathEntry) {
         item = ((PathEntry) source).getPath();
         name = null;
      } else { throw new AssertionError(); }
      // The directory flag drives folder icons and folders-first ordering.
      directory = source.getMetadata().isDirectory();
      hasWarning = source.isError();
      excluded = source.isFlagged();
   }

   public Node createGraphic () {
      ImageView icon = new ImageView(
         directory? FileIcons.getFolderIcon() : FileIcons.getIconForName(this.toString()));
      // Flagged (excluded) entries get the same warning overlay as entries in error, stacked over
      // the base icon at 80% opacity.
      if (!hasWarning && !excluded) { return icon; }

      ImageView overlay = new ImageView(Icon.SM_WARNING.getImage());
      overlay.setOpacity(0.8);

      return new StackPane(icon, overlay);
   }

   public String getStyle() {
      // Only errors change the text color. A flagged entry without an error gets a null style.
      if (hasWarning) { return "-fx-text-fill: #cc3f3b"; }
      return null;
   }

   public Path getPath() {
      // For named entries the name is turned into a relative Path.
      return (item == null)? Paths.get(name) : item.getPath();
   }

   public boolean isWarning() {
      return hasWarning;
   }

   @Override
   public String toString() {
      return (item == null)? name : item.toString();
   }

   /**
    * A directory always sorts before a file, whatever the names; a folder "b" compared with a file
    * "a" gives -1. Path entries use the RelativePath's localized comparison, and named entries use
    * the default-locale Collator.
    */
   public int compareItems(FileEntry that) {
      // Folders first
      if (this.directory && !that.directory) { return -1; }
      if (!this.directory && that.directory) { return 1; }
      // Compare file names in current locale
      if (this.item != null) {
         return this.item.compareLocalized(that.item);
      } else {
         return Collator.getInstance().compare(this.name, that.name);
      }
   }

   @Override
   public int compareTo(FileEntry o) {
      return this.compareItems(o);
   }
}
