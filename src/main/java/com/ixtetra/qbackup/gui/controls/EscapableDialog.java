package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.UiHelper;

import javafx.event.EventTarget;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/**
 * Base of the program's dialogs: owned by the given window, styled like the main window, and
 * closed by Escape with a null result, whatever control has the focus.
 */
public abstract class EscapableDialog<R> extends Dialog<R> implements UiHelper
{
    public EscapableDialog(Window owner)
    {
        // With a null owner the dialog stays unowned.
        if (owner != null) {
            initOwner(owner);
        }
        applyStyle(getDialogPane());

        // Buttons that a subclass does not convert give a null result rather than the ButtonType
        // itself, which would not be an R.
        setResultConverter(buttonType -> null);

        // A filter, so a text field or list that handles Escape itself cannot keep the dialog
        // open; only an open combo box popup takes Escape first, to close itself.
        getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && !isShowingPopup(event.getTarget())) {
                event.consume();
                // The result is cleared so that a value set earlier is not returned after Escape.
                setResult(null);
                close();
            }
        });
    }

    private static boolean isShowingPopup(EventTarget target)
    {
        // ComboBox, DatePicker and ColorPicker all extend ComboBoxBase, so each keeps Escape while
        // its popup is open.
        return target instanceof ComboBoxBase && ((ComboBoxBase<?>) target).isShowing();
    }
}
