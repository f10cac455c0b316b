/*
 * A heading row: the label on the left and a horizontal separator that grows to fill the rest of
 * the width.
 */
package com.ixtetra.qbackup.gui.controls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class LabeledSeparator extends HBox
{
    public LabeledSeparator(String text)
    {
        this(new Label(text));
    }

    public LabeledSeparator(Node label)
    {
        super(label, new Separator());
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(10.0);
        setPadding(new Insets(5, 0, 0, 0));
        // Child 1 is the separator from the super call; letting it grow draws the line to the
        // right edge.
        HBox.setHgrow(getChildren().get(1), Priority.ALWAYS);
    }
}
