/*
 * Builds the Azure storage form, with account name, account key, a container name with a browse
 * button, and optional prefix and endpoint fields, and binds each one both ways to an
 * AzureStorageConfig through a BeanBinder. Every bound edit runs refresh, which stores the
 * binder's validation message as this page's status and then calls the owner's onChange callback.
 * The constructor has to add the fields, bind them and then call refresh, in that order, so the
 * status is set and the owner is notified once before the user edits anything.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.AzureStorageConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;

import javafx.scene.control.TextField;
import javafx.stage.Window;

class AzureStoragePane extends StoragePaneBase {

   private final TextField accountName = new TextField();
   private final PasswordInputBox accountKey = new PasswordInputBox();
   private final PathField containerName;
   private final TextField prefix = new TextField();
   private final TextField endpoint = new TextField();

   private Runnable onChange;
   private BeanBinder<StorageConfig> editor;
   private String statusMessage;


   @Override
   public String getKeyPrefix() {
      return "project.AzureStoragePane.";
   }


   public AzureStoragePane(Window window, ProfileViewModel profile, AzureStorageConfig config, Runnable onChange) {
      this.onChange = onChange;
      accountKey.getShowPasswordBox().setText(translateWithPrefix("showAccountKey"));
      // The browse button stays disabled while either the account name or the account key field is
      // empty. The container root is read from the config only when the button is clicked.
      containerName = new PathField(
         window, profile, config, config::getContainerName,
         accountName.textProperty().isEmpty().or(accountKey.getPasswordProperty().isEmpty()));

      addField(translateWithPrefix("accountNameLabel"), accountName, true, null);
      addField(translateWithPrefix("accountKeyLabel"), accountKey, true, null);
      addField(translateWithPrefix("containerNameLabel"), containerName, true, null);
      addField(translateWithPrefix("prefixLabel"), prefix, false, translateWithPrefix("prefixDescription"));
      addField(translateWithPrefix("endpointLabel"), endpoint, false, translateWithPrefix("endpointDescription"));

      // Binding needs the fields to exist, and refresh needs editor to be set, so refresh runs
      // last. Because refresh calls onChange, the caller's callback must already work while this
      // constructor is still running.
      bindFields(config);
      refresh();
   }

   private void bindFields(AzureStorageConfig config) {
      editor = new BeanBinder<>(config);
      editor.bindTextField(accountName, "accountName");
      editor.bindStringProperty(accountKey.getPasswordProperty(), "accountKey");
      editor.bindStringProperty(containerName.textProperty(), "containerName");
      editor.bindTextField(prefix, "prefix");
      editor.bindTextField(endpoint, "endpoint");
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
      // A null or empty message here is what the owner sees as the page's status.
      statusMessage = editor.getValidationMessage();
      onChange.run();
   }

}
