/*
 * Shows the project's included paths as a single path list pane that fills the page and edits
 * config.getIncludes() directly, calling onChange on edits. The page reports no status message
 * and, when active, enables the list's context menu.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

class IncludePane extends VBox implements ProjectDialogPane {

   private final PathListPane fileList;


   @Override
   public String getKeyPrefix() {
      return "project.IncludePane.";
   }


   public IncludePane(Window owner, ProfileViewModel profile, ProjectConfig config, Runnable onChange) {
      fileList = new PathListPane(owner, profile, config.getIncludes(), onChange);

      super.getChildren().add(fileList);
      super.setVgrow(fileList, Priority.ALWAYS);
   }

   @Override
   public void setActive(boolean active) {
      fileList.setContextMenuEnabled(active);
   }

   /**
    * This page has no validation, so its status is always null.
    */
   @Override
   public String getStatusMessage() {
      return null;
   }

}
