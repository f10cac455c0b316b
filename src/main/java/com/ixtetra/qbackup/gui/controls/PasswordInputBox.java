package com.ixtetra.qbackup.gui.controls;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Password field with a check box below it that shows the password as plain text; both fields
 * edit the same value. The caller sets the check box text.
 */
public class PasswordInputBox extends VBox
{
    /**
     * Shared value of both fields; typing in either one updates the other through the
     * bidirectional bindings.
     */
    private final StringProperty password = new SimpleStringProperty();
    private final PasswordField hiddenField = new PasswordField();
    private final TextField plainField = new TextField();
    private final CheckBox showPasswordBox = new CheckBox();

    public PasswordInputBox()
    {
        hiddenField.textProperty().bindBidirectional(password);
        plainField.textProperty().bindBidirectional(password);

        // Only one of the two fields is shown and takes space at a time.
        plainField.visibleProperty().bind(showPasswordBox.selectedProperty());
        plainField.managedProperty().bind(showPasswordBox.selectedProperty());
        hiddenField.visibleProperty().bind(showPasswordBox.selectedProperty().not());
        hiddenField.managedProperty().bind(showPasswordBox.selectedProperty().not());

        // Both fields stay children. The hidden field comes first and is the one shown while the
        // check box is clear.
        getChildren().addAll(hiddenField, plainField, showPasswordBox);
        setSpacing(4);
    }

    /**
     * Returns the live property, so callers can bind to it as well as read it.
     */
    public StringProperty getPasswordProperty()
    {
        return password;
    }

    public CheckBox getShowPasswordBox()
    {
        return showPasswordBox;
    }
}
