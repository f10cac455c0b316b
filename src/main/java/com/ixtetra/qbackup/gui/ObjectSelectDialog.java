/*
 * Lets the user pick one item from a given list and returns it as the dialog result, or null for
 * any button other than OK. OK stays disabled until the SelectionListView has a selected item, and
 * activating an item fires OK, so choosing and confirming can be a single action.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.SelectionListView;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ObjectSelectDialog<T> extends EscapableDialog<T> {

    private final SelectionListView<T> selector = new SelectionListView<>();

    @Override
    public String getKeyPrefix() {
        return "ObjectSelectDialog.";
    }

    public ObjectSelectDialog(Window owner, List<T> list) {
        super(owner);

        var vbox = new VBox(selector);
        vbox.setPadding(new Insets(10));
        vbox.setSpacing(10);
        VBox.setVgrow(selector, Priority.ALWAYS);

        var dialogPane = getDialogPane();
        dialogPane.setContent(vbox);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefSize(360, 360);

        var okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        okButton.disableProperty().bind(selector.selectedItemProperty().isNull());

        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return selector.getSelectedItem();
            }
            return null;
        });
        // Fires the OK button instead of closing directly, so the disabled check and the result
        // converter behave exactly as for a click; a disabled button ignores fire.
        selector.setOnActivate(object -> okButton.fire());
        selector.getItems().addAll(list);

        setResizable(true);

        Platform.runLater(selector::requestFocus);
    }

}
