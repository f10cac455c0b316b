package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.resources.I18n;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

/**
 * Button types shared by the dialogs, with translated text.
 */
public class DialogButtons
{
    /**
     * Marked CANCEL_CLOSE, so the dialog may be closed by the window's close button and the
     * dialogs' converters see it as "not OK".
     */
    public static final ButtonType cancelButton =
        new ButtonType(I18n.getString(I18n.guiBundle, "control.DialogButtons.cancel"), ButtonData.CANCEL_CLOSE);

    /**
     * Holds only constants, whose text is read from the bundle once, when this class loads.
     */
    private DialogButtons()
    {
    }
}
