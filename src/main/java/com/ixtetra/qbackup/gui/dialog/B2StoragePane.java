/*
 * Builds the B2 storage form, with key id, application key, a bucket name with a browse button,
 * and an optional prefix, and binds each field both ways to a B2StorageConfig through a
 * BeanBinder. Bound edits run refresh, which copies the binder's validation message into
 * statusMessage and then calls the owner's onChange. The constructor runs in a fixed order: it
 * adds the fields, then binds them, then calls refresh, so the status is set before the first user
 * edit.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.B2StorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;

import javafx.scene.control.TextField;
import javafx.stage.Window;

class B2StoragePane extends StoragePaneBase {

   private final TextField keyId = new TextField();
   private final PasswordInputBox applicationKey = new PasswordInputBox();
   private final PathField bucketName;
   private final TextField prefix = new TextField();

   private Runnable onChange;
   private BeanBinder<StorageConfig> editor;
   private String statusMessage;


   @Override
   public String getKeyPrefix() {
      return "project.B2StoragePane.";
   }


   public B2StoragePane(Window window, ProfileViewModel profile, B2StorageConfig config, Runnable onChange) {
      this.onChange = onChange;
      applicationKey.getShowPasswordBox().setText(translateWithPrefix("showApplicationKey"));
      // The bucket browse button is disabled until both the key id and the application key are
      // non-empty.
      bucketName = new PathField(
         window, profile, config, config::getBucketName,
         keyId.textProperty().isEmpty().or(applicationKey.getPasswordProperty().isEmpty()));

      addField(translateWithPrefix("applicationKeyIdLabel"), keyId, true, null);
      addField(translateWithPrefix("applicationKeyLabel"), applicationKey, true, null);
      addField(translateWithPrefix("bucketNameLabel"), bucketName, true, null);
      addField(translateWithPrefix("prefixLabel"), prefix, false, translateWithPrefix("prefixDescription"));

      bindFields(config);
      // This calls onChange during construction, so the owner's callback must already be usable.
      refresh();
   }

   private void bindFields(B2StorageConfig config) {
      editor = new BeanBinder<>(config);
      editor.bindTextField(keyId, "keyId");
      editor.bindStringProperty(applicationKey.getPasswordProperty(), "applicationKey");
      editor.bindStringProperty(bucketName.textProperty(), "bucketName");
      editor.bindTextField(prefix, "prefix");
      editor.setOnChange(this::refresh);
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
