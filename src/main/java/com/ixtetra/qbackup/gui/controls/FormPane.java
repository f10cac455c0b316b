/*
 * A vertical form that stacks rows with 8 pixels between them. Each add method wraps its nodes in
 * a small VBox through addRow, so a label sits 2 pixels above its field. Required markers and help
 * icons get tooltips that are shown and hidden by mouse enter and exit handlers, not by a Tooltip
 * installed on the node.
 */
package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.UiHelper;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

public class FormPane extends VBox implements UiHelper
{
    public FormPane()
    {
        setSpacing(8);
    }

    @Override
    public String getKeyPrefix()
    {
        return "control.Form.";
    }

    public void addSeparator()
    {
        addRow(new Separator());
    }

    public void addNode(Node node)
    {
        addRow(node);
    }

    public void addField(String label, Node field)
    {
        addField(label, field, false, null);
    }

    /**
     * The label pane is built even when text is null, so a field with only a required marker or
     * help icon still gets its header line.
     */
    public void addField(String text, Node field, boolean required, String helpText)
    {
        HBox labelPane = new HBox();
        if (text != null) {
            labelPane.getChildren().add(new Label(text));
        }
        if (required) {
            labelPane.getChildren().add(createRequiredLabel());
        }
        if (helpText != null) {
            labelPane.getChildren().add(createHelpIcon(helpText));
        }

        labelPane.setSpacing(5.0);
        HBox.setHgrow(field, Priority.ALWAYS);

        addRow(labelPane, field);
    }

    /**
     * The check box carries its own text, so the required marker and help icon share one line with
     * it instead of a separate label row.
     */
    public void addCheckBox(String text, CheckBox checkBox, boolean required, String helpText)
    {
        HBox pane = new HBox();
        if(text != null) {
            checkBox.setText(text);
        }
        pane.getChildren().add(checkBox);
        if (required) {
            pane.getChildren().add(createRequiredLabel());
        }
        if (helpText != null) {
            pane.getChildren().add(createHelpIcon(helpText));
        }

        pane.setSpacing(5.0);
        HBox.setHgrow(checkBox, Priority.ALWAYS);

        addRow(pane);
    }

    private void addRow(Node... node)
    {
        VBox fieldPanel = new VBox(node);
        fieldPanel.setSpacing(2.0);
        getChildren().add(fieldPanel);
    }

    private Label createRequiredLabel()
    {
        // Looks up full keys, not keys under getKeyPrefix.
        Label requiredField = new Label(translate("control.Form.requiredLabel"));
        requiredField.setTextFill(Paint.valueOf("#cc3f3b"));
        attachTooltip(requiredField, translate("control.Form.requiredDescription"));
        return requiredField;
    }

    public static Node createHelpIcon(String tooltip)
    {
        ImageView imageView = new ImageView(Icon.XS_QUESTION.getImage());

        HBox dummy = new HBox();
        // The empty HBox is stacked over the image and gets the mouse handlers, so hovering
        // anywhere over the icon area opens the help.
        StackPane pane = new StackPane(imageView, dummy);
        attachTooltip(dummy, tooltip);
        return pane;
    }

    private static void attachTooltip(Node node, String tooltip)
    {
        Tooltip help = new Tooltip(tooltip);
        node.setOnMouseEntered(evt -> {
            Node source = (Node) evt.getSource();
            // The tooltip opens at the node's bottom-right corner in screen coordinates, clear of
            // the pointer.
            Point2D p = source.localToScreen(source.getLayoutBounds().getMaxX(),
                                             source.getLayoutBounds().getMaxY());
            help.show(source, p.getX(), p.getY());
        });
        node.setOnMouseExited(evt -> help.hide());
    }
}
