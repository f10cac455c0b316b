/*
 * Persists restore dialog choices: the base DialogState data, the file table layout as a TableView
 * element, and restore options as attributes. These options are restoreToOriginalPath,
 * destination, restoreFileTree, overwrite and disableCache. Each accessor stores or returns its
 * field directly with no checks.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.gui.RestoreDialog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RestoreDialogState")
public class RestoreDialogState extends DialogState {
	/**
	 * Starts as a default TableViewState, so it is non-null even when the XML lacks the element.
	 */
	private TableViewState tableViewState = new TableViewState();
	/**
	 * All flags default to false and destination to null until set or read from XML.
	 */
	private boolean restoreToOriginalPath;
	private String destination;
	private boolean restoreFileTree;
	private boolean overwrite;
	private boolean disableCache;

	public RestoreDialogState() {
	}

	public RestoreDialogState(final RestoreDialog dialog) {
		super(dialog);
	}

	@XmlElement(name = "TableView")
	public TableViewState getTableViewState() {
		return tableViewState;
	}

	public void setTableViewState(TableViewState tableViewState) {
		this.tableViewState = tableViewState;
	}

	@XmlAttribute
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	@XmlAttribute
	public boolean getRestoreFileTree() {
		return restoreFileTree;
	}

	public void setRestoreFileTree(boolean restoreFileTree) {
		this.restoreFileTree = restoreFileTree;
	}

	@XmlAttribute
	public boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	@XmlAttribute
	public boolean getDisableCache() {
		return disableCache;
	}

	public void setDisableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	@XmlAttribute
	public boolean getRestoreToOriginalPath() {
		return restoreToOriginalPath;
	}

	public void setRestoreToOriginalPath(boolean restoreToOriginalPath) {
		this.restoreToOriginalPath = restoreToOriginalPath;
	}
}
