package com.ixtetra.qbackup.gui.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * List view with shortcuts to its selection model, moving of the selected rows, and an action
 * run on Enter or on a double click on an item.
 */
public class SelectionListView<T> extends ListView<T>
{
    /**
     * Null means Enter and double clicks trigger nothing.
     */
    private Consumer<T> onActivate;

    public SelectionListView()
    {
        // Handlers rather than setOnKeyPressed, so users of the list can still set their own.
        addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && onActivate != null && getSelectedItem() != null) {
                // Consumed only when the action actually runs; otherwise Enter reaches other
                // handlers.
                event.consume();
                onActivate.accept(getSelectedItem());
            }
        });
        addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && onActivate != null) {
                // Only a double click on a filled cell counts, not one on the empty area below
                // the items.
                ListCell<?> cell = findCell(event.getPickResult().getIntersectedNode());
                if (cell != null && !cell.isEmpty()) {
                    onActivate.accept(getItems().get(cell.getIndex()));
                }
            }
        });
    }

    /**
     * Walks up from the clicked node to the enclosing cell. Returns null when the click was
     * outside every cell.
     */
    private static ListCell<?> findCell(Node node)
    {
        while (node != null && !(node instanceof ListCell)) {
            node = node.getParent();
        }
        return (ListCell<?>) node;
    }

    public void applySelectionMode(SelectionMode mode)
    {
        getSelectionModel().setSelectionMode(mode);
    }

    public void setOnActivate(Consumer<T> onActivate)
    {
        this.onActivate = onActivate;
    }

    public ReadOnlyObjectProperty<T> selectedItemProperty()
    {
        return getSelectionModel().selectedItemProperty();
    }

    public T getSelectedItem()
    {
        return getSelectionModel().getSelectedItem();
    }

    public ObservableList<T> getSelectedItems()
    {
        return getSelectionModel().getSelectedItems();
    }

    public ObservableList<Integer> getSelectedIndices()
    {
        return getSelectionModel().getSelectedIndices();
    }

    public void clearSelection()
    {
        getSelectionModel().clearSelection();
    }

    public void selectItem(T item)
    {
        getSelectionModel().select(item);
    }

    public void selectIndex(int index)
    {
        getSelectionModel().select(index);
    }

    public void selectFirst()
    {
        getSelectionModel().selectFirst();
    }

    /**
     * Moves every selected row one place up, keeping them selected; nothing moves when the first
     * row is among them.
     */
    public void moveUp()
    {
        List<Integer> indices = sortedSelection();
        // Ascending order makes each row swap with the row above it. For example, selected rows 2
        // and 3 end up at 1 and 2, and the old row 1 ends up at 3.
        if (indices.isEmpty() || indices.get(0) == 0) {
            return;
        }
        ObservableList<T> items = getItems();
        // Cleared before the rows shift, then rebuilt from the saved indices afterwards.
        clearSelection();
        for (int index : indices) {
            items.add(index - 1, items.remove(index));
        }
        reselect(indices, -1);
    }

    /**
     * Moves every selected row one place down, keeping them selected; nothing moves when the
     * last row is among them.
     */
    public void moveDown()
    {
        List<Integer> indices = sortedSelection();
        ObservableList<T> items = getItems();
        if (indices.isEmpty() || indices.get(indices.size() - 1) == items.size() - 1) {
            return;
        }
        clearSelection();
        // Walks from the last selected row upward, the mirror of moveUp. For example, rows 3 and 4
        // end up at 4 and 5.
        for (int i = indices.size() - 1; i >= 0; i--) {
            int index = indices.get(i);
            items.add(index + 1, items.remove(index));
        }
        reselect(indices, 1);
    }

    private List<Integer> sortedSelection()
    {
        List<Integer> indices = new ArrayList<>(getSelectedIndices());
        // Copied first, because the selected-indices list belongs to the selection model. A null
        // comparator sorts by natural order.
        indices.sort(null);
        return indices;
    }

    private void reselect(List<Integer> indices, int offset)
    {
        // Both callers return early on an empty selection, so moved always has at least one entry.
        // Focus and scroll follow the first moved row.
        int[] moved = indices.stream().mapToInt(index -> index + offset).toArray();
        getSelectionModel().selectIndices(moved[0], moved);
        getFocusModel().focus(moved[0]);
        scrollTo(moved[0]);
    }
}
