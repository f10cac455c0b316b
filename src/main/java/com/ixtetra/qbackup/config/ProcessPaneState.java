/*
 * Wraps one TableViewState under a TableView element, starting with a default instance so the
 * getter returns non-null unless a setter is given null.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessPaneState")
public class ProcessPaneState {

    private TableViewState tableViewState = new TableViewState();

    @XmlElement(name = "TableView")
    public TableViewState getTableViewState() {
        return tableViewState;
    }

    public void setTableViewState(TableViewState tableViewState) {
        this.tableViewState = tableViewState;
    }
}
