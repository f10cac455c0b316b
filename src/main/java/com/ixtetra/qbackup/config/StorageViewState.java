/*
 * Stores the saved view state of the storage screen as XML, at present just the state of one
 * table.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StorageViewState")
public class StorageViewState {

    private TableViewState tableViewState;

    /**
     * Starts with an empty table state, so the getter returns a non-null value even when the XML
     * has no TableView element.
     */
    public StorageViewState() {
        this.tableViewState = new TableViewState();
    }

    @XmlElement(name = "TableView")
    public TableViewState getTableViewState() {
        return tableViewState;
    }

    public void setTableViewState(TableViewState tableViewState) {
        this.tableViewState = tableViewState;
    }
}
