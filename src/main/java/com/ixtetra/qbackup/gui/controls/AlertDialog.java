/*
 * Creates a standard JavaFX alert of the given type and passes its dialog pane to applyStyle right
 * after construction.
 */
package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.UiHelper;

import javafx.scene.control.Alert;

/**
 * Alert styled like the rest of the program.
 */
public class AlertDialog extends Alert implements UiHelper
{
    public AlertDialog(AlertType alertType)
    {
        super(alertType);
        applyStyle(getDialogPane());
    }

    @Override
    public String getKeyPrefix()
    {
        return "control.AlertDialog.";
    }
}
