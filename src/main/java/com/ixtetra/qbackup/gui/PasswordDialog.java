/*
 * Modal utility dialog that asks for the encryption password in a single masked field and returns
 * the typed text, or nothing when it is cancelled.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.util.Strings;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PasswordDialog extends EscapableDialog<String> {

	public PasswordDialog(Window owner) {
		super(owner);

		PasswordField passField = new PasswordField();
		FormPane form = new FormPane();
		form.addField(translateWithPrefix("encryptionPasswordLabel"), passField);
		form.setPrefWidth(320);
		form.setPadding(new Insets(10));

		initStyle(StageStyle.UTILITY);
		setResizable(true);
		setTitle(translateWithPrefix("title"));

		DialogPane dialogPane = getDialogPane();
		dialogPane.setContent(form);
		dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);
		dialogPane.setMinWidth(320);

		// OK stays disabled while the field is empty. The anonymous binding registers the field's
		// text as its dependency, so it recomputes on every keystroke.
		dialogPane.lookupButton(ButtonType.OK)
		.disableProperty()
		.bind(new BooleanBinding() {
			{
				bind(passField.textProperty());
			}

			@Override
			protected boolean computeValue() {
				return Strings.isEmpty(passField.getText());
			}
		});

		// Deferred to a later run of the FX thread, after showAndWait has shown the window, so the
		// field actually receives focus.
		Platform.runLater(passField::requestFocus);

		// Any button other than OK yields null, which showAndWait turns into an empty Optional.
		setResultConverter((btn) -> {
			if (btn == ButtonType.OK) {
				return passField.getText();
			}
			return null;
		});
	}

	@Override
	public String getKeyPrefix() {
		return "EncryptionPasswordInputDialog.";
	}
}
