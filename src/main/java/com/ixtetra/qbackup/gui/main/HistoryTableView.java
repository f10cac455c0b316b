/*
 * Builds a table in which each row is an ItemModel for one process run, and each column reads one
 * of that row's properties. Every column is made by a ColumnBuilder and appended through
 * addColumn, so columns appear in the order of the calls. The start-time column is kept in a local
 * so that, once all columns exist, it can get a comparator that accepts nulls and become the first
 * sort key, descending. Column titles are looked up by translateWithPrefix under the prefix that
 * getKeyPrefix returns.
 */
package com.ixtetra.qbackup.gui.main;

import java.util.Comparator;

import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;

import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.controls.ColumnBuilder;
import com.ixtetra.qbackup.gui.controls.SelectionTableView;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessType;

final class HistoryTableView extends SelectionTableView<ItemModel>
        implements ViewLifecycle {

    /**
     * Prefix for this view's translated texts; each column title key, such as "startTimeColumn",
     * is looked up under it.
     */
    @Override
    public String getKeyPrefix() {
        return "main.HistoryTableView.";
    }

    public HistoryTableView() {
        // Kept in a local because its comparator, sort type and sort-order position are set only
        // after every column has been added.
        final TableColumn<ItemModel, Long> startTimeColumn = addColumn(
                ColumnBuilder.<ItemModel>createDateColumn("startTime")
                        .withTitle(translateWithPrefix("startTimeColumn"))
                        .withValueFactory(p -> p.getValue().startTimeProperty()).withWidth(140.0));
        addColumn(ColumnBuilder.<ItemModel, ProcessType>create("processType")
                .withTitle(translateWithPrefix("processTypeColumn"))
                .withValueFactory(p -> p.getValue().processTypeProperty())
                .withAlignment(Pos.CENTER)
                .withWidth(88.0));
        addColumn(ColumnBuilder.<ItemModel, ProcessState>create("processState")
                .withTitle(translateWithPrefix("processStateColumn"))
                .withValueFactory(p -> p.getValue().processStateProperty())
                .withGraphicFunction(d -> {
                            if (d == null) return null;
                            switch (d) {
                                case SUCCEEDED:
                                    return createIcon(Icon.SM_SUCCEEDED);
                                case FAILED:
                                    // A failed run gets the warning icon.
                                    return createIcon(Icon.SM_WARNING);
                                case CANCELLED:
                                    return createIcon(Icon.SM_CANCELLED);
                                case RUNNING:
                                    return createIcon(Icon.SM_RUNNING);
                                // Any ProcessState other than the four listed throws, so a new
                                // state constant needs a case here or the cell will fail to
                                // render.
                                default:
                                    throw new AssertionError();
                            }
                        }
                ).withAlignment(Pos.CENTER_LEFT)
                .withWidth(88.0));
        addColumn(ColumnBuilder.<ItemModel>createDurationColumn("durationMilli")
                .withTitle(translateWithPrefix("elapsedTimeColumn"))
                .withValueFactory(p -> p.getValue().elapsedMillisProperty()));
        addColumn(ColumnBuilder.<ItemModel>createSizeColumn("totalSize")
                .withTitle(translateWithPrefix("totalSizeColumn"))
                .withValueFactory(p -> p.getValue().totalSizeProperty()));
        addColumn(ColumnBuilder.<ItemModel>createSizeColumn("writtenSize")
                .withTitle(translateWithPrefix("writtenSizeColumn"))
                .withValueFactory(p -> p.getValue().writtenSizeProperty()));
        addColumn(ColumnBuilder.<ItemModel>createCountColumn("numFiles")
                .withTitle(translateWithPrefix("numFilesColumn"))
                .withValueFactory(p -> p.getValue().fileCountProperty()));
        addColumn(ColumnBuilder.<ItemModel>createCountColumn("numCreatedFiles")
                .withTitle(translateWithPrefix("numCreatedFilesColumn"))
                .withValueFactory(p -> p.getValue().addedCountProperty()));
        addColumn(ColumnBuilder.<ItemModel>createCountColumn("numUpdatedFiles")
                .withTitle(translateWithPrefix("numUpdatedFilesColumn"))
                .withValueFactory(p -> p.getValue().changedCountProperty()));
        addColumn(ColumnBuilder.<ItemModel>createCountColumn("numNotUpdatedFiles")
                .withTitle(translateWithPrefix("numNotUpdatedFilesColumn"))
                .withValueFactory(p -> p.getValue().unchangedCountProperty()));
        addColumn(ColumnBuilder.<ItemModel>createCountColumn("numFailedFiles")
                .withTitle(translateWithPrefix("numFailedFilesColumn"))
                .withValueFactory(p -> p.getValue().errorCountProperty()));
        
        // In ascending order, nulls go after every value: compare(null, 5) is 1, compare(5, null)
        // is -1 and compare(null, null) is 0; non-null values use Long.compare.
        startTimeColumn.setComparator(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return compareNullableLongs(o1, o2);
            }

            public int compareNullableLongs(Long o1, Long o2) {
                // Two nulls compare as equal.
                if (o1 == null) return o2 == null ? 0 : 1;
                if (o2 == null) return -1;
                return Long.compare(o1, o2);
            }
        });
        // Descending puts the newest start time first.
        startTimeColumn.setSortType(TableColumn.SortType.DESCENDING);
        // Inserting at index 0 makes start time the primary sort key, ahead of any column already
        // in the sort order.
        getSortOrder().add(0, startTimeColumn);
    }

    /**
     * Builds the column, appends it as the rightmost column and returns it so the caller can
     * configure it further.
     */
    private <T> TableColumn<ItemModel, T> addColumn(ColumnBuilder<ItemModel, T> builder) {
        final TableColumn<ItemModel, T> column = builder.build();
        getColumns().add(column);
        return column;
    }
}
