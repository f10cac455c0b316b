package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.util.Formats;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

/**
 * Fluent builder of table columns. The id given to a factory becomes the column id, under which
 * TableViewState saves the column's width and sort order.
 *
 * @param <S> the row type
 * @param <T> the cell value type
 */
public class ColumnBuilder<S, T>
{
    private final String id;
    private String title;
    private Callback<CellDataFeatures<S, T>, ObservableValue<T>> valueFactory;
    /**
     * Applied only to non-null items, because updateItem clears the cell for null values.
     */
    private Function<T, String> textFunction = String::valueOf;
    private Function<T, Node> graphicFunction;
    /**
     * Boxed so that null means withWidth was never called and JavaFX's default width stays.
     */
    private Double width;
    private boolean sortable = true;
    private ContextMenu contextMenu;
    private Pos alignment;

    private ColumnBuilder(String id)
    {
        this.id = id;
    }

    public static <S, T> ColumnBuilder<S, T> create(String id)
    {
        return new ColumnBuilder<>(id);
    }

    /**
     * Byte counts, e.g. 1.5 KB, right aligned.
     */
    public static <S> ColumnBuilder<S, Long> createSizeColumn(String id)
    {
        // The explicit type arguments are needed because S cannot be inferred through the chained
        // calls.
        return ColumnBuilder.<S, Long>create(id).withText(Formats::formatBytes).withAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Points in time in milliseconds since the epoch, shown as local date and time.
     */
    public static <S> ColumnBuilder<S, Long> createDateColumn(String id)
    {
        return ColumnBuilder.<S, Long>create(id).withText(Formats::formatLocalDateTime);
    }

    /**
     * Elapsed milliseconds, shown as hours, minutes and seconds, e.g. 1:02:03.
     */
    public static <S> ColumnBuilder<S, Long> createDurationColumn(String id)
    {
        return ColumnBuilder.<S, Long>create(id).withText(ColumnBuilder::formatDuration).withAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Counts with grouping separators, right aligned.
     */
    public static <S> ColumnBuilder<S, Long> createCountColumn(String id)
    {
        return ColumnBuilder.<S, Long>create(id).withText(Formats::formatCount).withAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Milliseconds are truncated to whole seconds, and hours do not wrap. For example, 3723456 ms
     * gives 3723 s, shown as "1:02:03", and 90000000 ms gives "25:00:00".
     */
    private static String formatDuration(long millis)
    {
        long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Private, so columns made with create() keep String.valueOf as their text.
     */
    private ColumnBuilder<S, T> withText(Function<T, String> textFunction)
    {
        this.textFunction = textFunction;
        return this;
    }

    public ColumnBuilder<S, T> withTitle(String title)
    {
        this.title = title;
        return this;
    }

    public ColumnBuilder<S, T> withValueFactory(Callback<CellDataFeatures<S, T>, ObservableValue<T>> valueFactory)
    {
        this.valueFactory = valueFactory;
        return this;
    }

    /**
     * The node shown before the cell text; the function may return null for no graphic.
     */
    public ColumnBuilder<S, T> withGraphicFunction(Function<T, Node> graphicFunction)
    {
        this.graphicFunction = graphicFunction;
        return this;
    }

    public ColumnBuilder<S, T> withWidth(double width)
    {
        this.width = width;
        return this;
    }

    public ColumnBuilder<S, T> withSortable(boolean sortable)
    {
        this.sortable = sortable;
        return this;
    }

    /**
     * The menu opened by a right click on the column's filled cells.
     */
    public ColumnBuilder<S, T> withContextMenu(ContextMenu contextMenu)
    {
        this.contextMenu = contextMenu;
        return this;
    }

    public ColumnBuilder<S, T> withAlignment(Pos alignment)
    {
        this.alignment = alignment;
        return this;
    }

    public TableColumn<S, T> build()
    {
        TableColumn<S, T> column = new TableColumn<>(title);
        column.setId(id);
        // Without withValueFactory the factory is null and the cells get no values.
        column.setCellValueFactory(valueFactory);
        column.setSortable(sortable);
        if (width != null) {
            column.setPrefWidth(width);
        }

        // Copies, so the cells do not depend on later changes to this builder.
        Function<T, String> text = textFunction;
        Function<T, Node> graphic = graphicFunction;
        ContextMenu menu = contextMenu;
        Pos pos = alignment;
        // Called once per cell; all cells share the same menu instance and the same graphic
        // function.
        column.setCellFactory(c -> new TableCell<S, T>()
        {
            {
                if (pos != null) {
                    setAlignment(pos);
                }
            }

            @Override
            protected void updateItem(T item, boolean empty)
            {
                super.updateItem(item, empty);
                // Cells are reused, so everything is cleared for empty rows and null values.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                }
                else {
                    setText(text.apply(item));
                    // Called on every update. A node can have only one parent, so the function
                    // should return a new node each time.
                    setGraphic(graphic == null ? null : graphic.apply(item));
                }
                // Rows that are filled but hold a null value still get the menu.
                setContextMenu(empty ? null : menu);
            }
        });
        return column;
    }
}
