package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.controls.ImageItem;

import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

/**
 * A listCell implementation that displays the {@link ImageItem} a text and image
 * @param <T> the type of the {@link ImageItem} class
 */
public class ItemCell<T extends ImageItem> extends ListCell<T>
{
    public ItemCell()
    {
        this(new Insets(5));
    }

    public ItemCell(Insets padding)
    {
        setPadding(padding);
    }

    /**
     * Cells are reused, so text and graphic must be cleared for empty or null items, or stale
     * content would remain.
     */
    public void updateCell(T item, boolean empty)
    {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item.getText());
            setGraphic(new ImageView(item.getImage()));
        }
        else {
            setText(null);
            setGraphic(null);
        }
    }

    @Override
    public void updateItem(T item, boolean empty)
    {
        updateCell(item, empty);
    }
}
