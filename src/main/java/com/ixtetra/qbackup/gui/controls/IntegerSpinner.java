package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.util.Strings;

import javafx.beans.NamedArg;
import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * A Spinner extension that uses Integer as input and fixes some of the quirks of Spinners.
 * <p>
 * Specifically, it will always parse the content of the editor whenever contents change and
 * will reset the contents of the editor to {@code defaultValue} on focus lost if it was empty.
 * </p>
 */
public class IntegerSpinner extends Spinner<Integer>
{
    public IntegerSpinner(@NamedArg("defaultValue") int defaultValue)
    {
        TextField editor = getEditor();
        editor.setPrefWidth(84.0);
        editor.setAlignment(Pos.CENTER_RIGHT);
        // Non-integer text is reverted to the previous value, and every non-empty change is
        // committed through the editor's action handler immediately.
        editor.textProperty().addListener((observable, old, current) -> {
            if (!Strings.isEmpty(current)) {
                // Integer.parseInt rejects values beyond int range, so "99999999999" is reverted.
                if (!isInteger(current)) {
                    editor.setText(old);
                }

                editor.getOnAction().handle(null);
            }
        });

        editor.focusedProperty().addListener((observable, old, current) -> {
            // An empty editor is allowed while typing but is reset to the default once focus
            // leaves.
            if (!current && Strings.isEmpty(editor.getText())) {
                editor.setText(String.valueOf(defaultValue));
            }
        });
    }

    private static boolean isInteger(String str)
    {
        try {
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
