/*
 * Records a dialog pane's current size and reapplies it later as the preferred size, with width
 * and height stored as XML attributes.
 */
package com.ixtetra.qbackup.config;

import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DialogState")
public class DialogState {

    private Double width;
    private Double height;

    public DialogState() {
    }

    /**
     * Captures the given dialog's current size at once.
     */
    public DialogState(Dialog<?> dialog) {
        update(dialog);
    }

    public void update(Dialog<?> dialog) {
        DialogPane dialogPane = dialog.getDialogPane();
        // Autoboxing makes both values non-null after an update.
        width = dialogPane.getWidth();
        height = dialogPane.getHeight();
    }

    public void apply(Dialog<?> dialog) {
        // A state that was never updated or filled from XML leaves the dialog's size untouched.
        if (width != null && height != null) {
            dialog.getDialogPane().setPrefSize(width, height);
        }
    }

    @XmlAttribute
    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    @XmlAttribute
    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }
}
