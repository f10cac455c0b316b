/*
 * Thin wrappers over the table's selection model, so callers can set single or multiple mode and
 * read, watch or clear the selection without going through the model themselves.
 */
package com.ixtetra.qbackup.gui.controls;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;

/**
 * Table view with shortcuts to its selection model.
 */
public class SelectionTableView<S> extends TableView<S>
{
    public void applySelectionMode(SelectionMode mode)
    {
        getSelectionModel().setSelectionMode(mode);
    }

    /**
     * Holds one item even in multiple mode; getSelectedItems gives all of the selected rows.
     */
    public ReadOnlyObjectProperty<S> selectedItemProperty()
    {
        return getSelectionModel().selectedItemProperty();
    }

    public ObservableList<S> getSelectedItems()
    {
        return getSelectionModel().getSelectedItems();
    }

    public void clearSelection()
    {
        getSelectionModel().clearSelection();
    }
}
