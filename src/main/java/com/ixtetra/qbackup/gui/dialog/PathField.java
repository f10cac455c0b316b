/*
 * Builds a text field with a "..." button that opens SelectBucketDialog for the given storage
 * config and root, and puts the chosen text into the field. The button's enabled state follows the
 * caller's disabledCondition binding. The owner binds textProperty into its config, so a picked
 * value reaches the config the same way as typed text.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.Dialogs;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.SelectBucketDialog;

import java.util.function.Supplier;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

class PathField extends HBox {

   private final TextField field = new TextField();


   public PathField(Window window, ProfileViewModel profile, StorageConfig config, Supplier<String> root,
                    BooleanBinding disabledCondition) {

      Button button = new Button("...");
      button.disableProperty().bind(disabledCondition);
      button.setOnAction(e -> {
         // root.get() runs at click time, not at construction. The dialog gets config.clone()
         // instead of the config being edited.
         SelectBucketDialog dialog = new SelectBucketDialog(window, profile, config.clone(), root.get());
         dialog.showAndWait().ifPresent(result -> {
            // A result with a null error counts as success and its text replaces the field.
            // Otherwise the error is shown and the field is left unchanged.
            if (result.getError() == null) {
               field.setText(result.getText());
            } else {
               Dialogs.showError(window, result.getError());
            }
         });
      });

      super.getChildren().addAll(field, button);
      super.setAlignment(Pos.CENTER);

      // The text field takes all extra width, and the button keeps its natural size.
      HBox.setHgrow(field, Priority.ALWAYS);
   }

   public StringProperty textProperty() {
      return field.textProperty();
   }

}
