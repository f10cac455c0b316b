/*
 * Shows a warning icon beside a wrapping label whose text follows the message property. While that
 * message is null or empty, the whole row is hidden and left out of layout, so callers only need
 * to set or clear the message.
 */
package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.Icon;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;

/**
 * Warning icon and message in one row; the row takes no space while the message is null or
 * empty.
 */
public class WarningBar extends HBox
{
    private final StringProperty message = new SimpleStringProperty();

    public WarningBar()
    {
        Label label = new Label();
        // Because the text is bound, it can only change through the message property; setting it
        // directly on the label would fail.
        label.textProperty().bind(message);
        label.setTextFill(Paint.valueOf("#cc3f3b"));
        label.setWrapText(true);

        getChildren().addAll(new ImageView(Icon.SM_WARNING.getImage()), label);
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(5);
        setPadding(new Insets(5, 10, 5, 10));

        // isNotEmpty treats null as empty, so both null and "" hide the bar. Binding managed as
        // well as visible keeps a hidden bar from leaving a gap.
        BooleanBinding shown = message.isNotEmpty();
        visibleProperty().bind(shown);
        managedProperty().bind(shown);
    }

    public StringProperty messageProperty()
    {
        return message;
    }

    public void setMessage(String value)
    {
        message.set(value);
    }
}
