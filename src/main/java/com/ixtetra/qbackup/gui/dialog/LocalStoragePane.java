/*
 * Builds the local-storage form, a single required directory chooser whose path is bound to the
 * config's "path" property through a BeanBinder. Edits run refresh, which stores the binder's
 * validation message and then notifies the owner through onChange.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.DirectoryChooserField;

import javafx.stage.Window;

class LocalStoragePane extends StoragePaneBase {

   private final DirectoryChooserField pathField = new DirectoryChooserField();
   private Runnable onChange;
   private BeanBinder<StorageConfig> editor;
   private String statusMessage;


   @Override
   public String getKeyPrefix() {
      return "project.LocalStoragePane.";
   }


   public LocalStoragePane(Window owner, StorageConfig config, Runnable onChange) {
      this.onChange = onChange;
      addField(translateWithPrefix("pathLabel"), pathField, true, null);

      editor = new BeanBinder<>(config);
      editor.bindStringProperty(pathField.pathProperty(), "path");
      editor.setOnChange(this::refresh);

      // The owner window is set on the chooser after binding, before the first refresh.
      pathField.setOwner(owner);
      // This gives the status its initial value and notifies the owner during construction.
      refresh();
   }

   @Override
   public StorageConfig getStorageConfig() {
      return editor.getBean();
   }

   @Override
   public String getStatusMessage() {
      return statusMessage;
   }

   private void refresh() {
      statusMessage = editor.getValidationMessage();
      onChange.run();
   }

}
