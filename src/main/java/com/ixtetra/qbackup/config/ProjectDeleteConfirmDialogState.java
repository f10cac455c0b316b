/*
 * Persists the delete-confirmation dialog's state: the base DialogState data plus its table
 * layout, stored as a TableView element. The no-arg constructor serves JAXB; the other passes the
 * dialog to DialogState.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.gui.ProjectDeleteConfirmDialog;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectDeleteConfirmDialogState")
public class ProjectDeleteConfirmDialogState extends DialogState {
	/**
	 * Starts as a default TableViewState, so it is non-null even when the XML lacks the element.
	 */
	private TableViewState tableViewState = new TableViewState();

	public ProjectDeleteConfirmDialogState() {
	}

	public ProjectDeleteConfirmDialogState(final ProjectDeleteConfirmDialog dialog) {
		super(dialog);
	}

	@XmlElement(name = "TableView")
	public TableViewState getTableViewState() {
		return tableViewState;
	}

	public void setTableViewState(TableViewState tableViewState) {
		this.tableViewState = tableViewState;
	}
}
