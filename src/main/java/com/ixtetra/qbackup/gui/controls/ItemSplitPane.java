/*
 * A master-detail view that lists items on the left and shows a matching detail node on the right.
 * Details are matched to items by position: the node at index i in details belongs to the item at
 * index i in the list. addItems and addDetails append to separate lists, so callers must add both
 * in the same order.
 */
package com.ixtetra.qbackup.gui.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;

public class ItemSplitPane<T extends ImageItem> extends SplitPane
{
    private final SelectionListView<T> list = new SelectionListView<>();
    private final StackPane detailPane = new StackPane();
    private final List<Node> details = new ArrayList<>();

    public ItemSplitPane()
    {
        list.setCellFactory(view -> new ItemCell<>(new Insets(8.0, 5.0, 8.0, 5.0)));
        list.applySelectionMode(SelectionMode.SINGLE);
        list.selectedItemProperty().addListener((observable, old, current) -> {
            detailPane.getChildren().clear();
            if(current != null) {
                // indexOf returns the first equal item, so equal items share the first one's
                // detail.
                int index = list.getItems().indexOf(current);
                // When fewer details than items were added, the detail pane stays empty for the
                // items without one.
                if(index < details.size()) {
                    detailPane.getChildren().add(details.get(index));
                }
            }
        });
        detailPane.setPadding(new Insets(10.0));
        getItems().addAll(list, detailPane);
        setOrientation(Orientation.HORIZONTAL);

        // Keeps the list's width when the split pane is resized, so all extra space goes to the
        // detail side.
        setResizableWithParent(list, false);
    }

    public void addItems(Collection<T> items)
    {
        list.getItems().addAll(items);
    }

    public void addDetails(Collection<Node> nodes)
    {
        details.addAll(nodes);
    }

    public SelectionListView<T> getList()
    {
        return list;
    }
}
