/*
 * Builds a page with one button and a help icon. After the user confirms, the button deletes the
 * project's index through the workspace. The result goes to the user in a dialog: an info message
 * on success or the exception on QBackupException. This page never contributes a status message.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.gui.Dialogs;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.controls.FormPane;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Maintenance page holding a single confirmed action that runs workspace.deleteProjectIndex.
 */
class MaintenancePane extends VBox implements ProjectDialogPane {

   /**
    * A field initializer already calls translateWithPrefix, which works because getKeyPrefix
    * returns a constant.
    */
   private final Button deleteButton = new Button(translateWithPrefix("deleteIndexButton"), createIcon(Icon.SM_DELETE));


   @Override
   public String getKeyPrefix() {
      return "project.MaintenancePane.";
   }


   public MaintenancePane(Window owner, Workspace workspace, String projectName) {
      deleteButton.setOnAction(event -> {
         // If the user declines, nothing is deleted and no message is shown.
         if (Dialogs.confirm(owner, translateWithPrefix("deleteIndexConfirm"))) {
            try {
               workspace.deleteProjectIndex(projectName);
               // The success message appears only after deleteProjectIndex returns without
               // throwing.
               Dialogs.showInfo(owner, translateWithPrefix("deleteIndexSucceeded"));
            } catch (QBackupException ex) {
               Dialogs.showError(owner, ex);
            }
         }
      });

      HBox deleteIndexPanel = new HBox(
         deleteButton, FormPane.createHelpIcon(translateWithPrefix("deleteIndexDescription")));

      deleteIndexPanel.setSpacing(5);

      super.getChildren().add(deleteIndexPanel);
   }

   @Override
   public String getStatusMessage() {
      return null;
   }

}
