/*
 * Captures and restores the layout of a JavaFX TableView, namely the width, sort type and order of
 * its top-level columns plus its sort order, all keyed by column id and stored in XML through
 * JAXB. The TableView constructor records the current state. apply() matches the saved states to
 * the live columns by id, reorders the columns if needed and then sets widths, sort types and the
 * sort order. Columns without an id are never saved or restored.
 */
package com.ixtetra.qbackup.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ixtetra.qbackup.util.Pair;

@XmlType(name = "TableViewState")
public class TableViewState {

    private static final Logger logger = LoggerFactory.getLogger(TableViewState.class);

    /**
     * Both lists are final and have no setter, so JAXB fills them through the getters when reading
     * XML.
     */
    private final List<TableColumnState> columnStates;
    private final List<SortColumnState> sortColumns;

    public TableViewState() {
        this.columnStates = new ArrayList<>();
        this.sortColumns = new ArrayList<>();
    }

    /**
     * Only top-level columns that have an id are saved, and sort-order entries without an id are
     * dropped.
     */
    public TableViewState(TableView<?> tableView) {
        this.columnStates = new ArrayList<>();
        this.sortColumns = new ArrayList<>();
        this.columnStates.addAll(tableView.getColumns().stream()
                .filter(column -> column.getId() != null)
                .map(TableColumnState::new).collect(Collectors.toList()));
        this.sortColumns.addAll(tableView.getSortOrder().stream().map(TableColumn::getId)
                .filter(Objects::nonNull).map(SortColumnState::new).collect(Collectors.toList()));
    }

    public <S> void apply(TableView<S> tableView) {
        // Collectors.toMap throws IllegalStateException when two columns share an id, two columns
        // with no id included.
        var columnsById = tableView.getColumns().stream()
                .collect(Collectors.toMap(TableColumnBase::getId, column -> column));

        // Iterating over the saved column states
        // and find table columns identified by the state id
        var stateWithColumns = columnStates.stream().map(columnState -> {
            // Can't find column without id
            if (columnState.getId() == null) {
                return null;
            }
            // Check column existence
            var column = columnsById.get(columnState.getId());
            if (column == null) {
                return null;
            }
            return Pair.of(columnState, column);
        }).filter(Objects::nonNull).collect(Collectors.toList());
        logger.debug("stateWithColumns.size={}", stateWithColumns.size());

        // With no saved state matching a live column, nothing changes, including the sort order.
        if (stateWithColumns.isEmpty()) {
            return;
        }

        // Check order equality of columns
        var stateIds = stateWithColumns.stream().map(Pair::getFirst)
                .map(TableColumnState::getId).collect(Collectors.toList());
        var columnIds = tableView.getColumns().stream().map(TableColumnBase::getId)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // Example: saved ids [a, b] against live ids [b, a] differ, so columns move. The same
        // happens when the live table has an id-bearing column c that the state lacks, since [a,
        // b] is not [a, b, c].
        var shouldChangeOrder = !stateIds.equals(columnIds);

        logger.debug("shouldChangeOrder={}", shouldChangeOrder);

        // Reverse order to bring columns in a correct order
        // when adding them at the first position
        if (shouldChangeOrder) {
            // Example: the list reversed becomes [b, a]. Inserting b at index 0 and then a at
            // index 0 gives [a, b, ...], so any columns not in the state end up after the restored
            // ones.
            Collections.reverse(stateWithColumns);
        }

        // Applying column widths
        // and order properties
        stateWithColumns.forEach(pair -> {
            var columnState = pair.getFirst();
            var column = pair.getSecond();
            if (shouldChangeOrder) {
                tableView.getColumns().remove(column);
                tableView.getColumns().add(0, column);
            }
            // Runs even when no reordering happens, so widths and sort types are always restored
            // for the matched columns.
            columnState.apply(column);
        });

        // Sort entries whose id no longer names a column are skipped. The map still points to the
        // same column objects after the moves above.
        if (tableView.getSelectionModel() != null) {
            tableView.getSortOrder().setAll(
                    sortColumns.stream().map(sortColumn -> columnsById.get(sortColumn.getId()))
                            .filter(Objects::nonNull).collect(Collectors.toList()));
        }
    }

    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    public List<TableColumnState> getColumnStates() {
        return columnStates;
    }

    @XmlElementWrapper(name = "sortOrder")
    @XmlElement(name = "column")
    public List<SortColumnState> getSortColumns() {
        return sortColumns;
    }

    @XmlType(name = "TableColumnState")
    public static class TableColumnState {
        private String id;
        private double width;
        private String sortType;

        public TableColumnState() {
        }

        /**
         * Saves the actual current width, which apply later restores as the preferred width.
         */
        public TableColumnState(TableColumn<?, ?> column) {
            this.id = column.getId();
            this.width = column.getWidth();
            if (column.getSortType() != null) {
                this.sortType = column.getSortType().name();
            }
        }

        public void apply(TableColumn<?, ?> column) {
            column.setPrefWidth(width);
            applySortType(column);
        }

        /**
         * Looks up the saved name among the enum values rather than calling valueOf, so an unknown
         * name leaves the column unchanged instead of throwing.
         */
        private void applySortType(TableColumn<?, ?> column) {
            if (sortType == null) {
                return;
            }
            for (TableColumn.SortType st : TableColumn.SortType.values()) {
                if (st.name().equals(sortType)) {
                    column.setSortType(st);
                    break;
                }
            }
        }

        @XmlAttribute
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @XmlAttribute
        public double getWidth() {
            return width;
        }

        public void setWidth(double width) {
            this.width = width;
        }

        @XmlAttribute
        public String getSortType() {
            return sortType;
        }

        public void setSortType(String sortType) {
            this.sortType = sortType;
        }
    }

    @XmlType(name = "SortColumn")
    public static class SortColumnState {
        private String id;

        public SortColumnState() {
        }

        public SortColumnState(String id) {
            this.id = id;
        }

        @XmlAttribute
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

}
