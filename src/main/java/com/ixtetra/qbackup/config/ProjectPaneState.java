/*
 * Groups the saved layout of a project pane: a divider position kept as an attribute, and nested
 * states for the history table, process pane, storage view and log pane. Each nested state is
 * written as its own named element, and each accessor simply stores or returns the reference it
 * holds.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectPaneState")
public class ProjectPaneState {
	/**
	 * Defaults to 0.3 when the attribute is absent from the XML.
	 */
	private Double dividerPosition = 0.3;
	/**
	 * Each nested state starts as a fresh default object, so getters return non-null for a new
	 * instance or for a file missing that element. A setter can still store null.
	 */
	private TableViewState historyTableViewState = new TableViewState();
	private ProcessPaneState processPaneState = new ProcessPaneState();
	private StorageViewState storageViewState = new StorageViewState();
	private LogPaneState logPaneState = new LogPaneState();

	@XmlAttribute
	public Double getDividerPosition() {
		return dividerPosition;
	}

	public void setDividerPosition(Double dividerPosition) {
		this.dividerPosition = dividerPosition;
	}

	@XmlElement(name = "HistoryTableView")
	public TableViewState getHistoryTableViewState() {
		return historyTableViewState;
	}

	public void setHistoryTableViewState(TableViewState historyTableViewState) {
		this.historyTableViewState = historyTableViewState;
	}

	@XmlElement(name = "ProcessPane")
	public ProcessPaneState getProcessPaneState() {
		return processPaneState;
	}

	public void setProcessPaneState(ProcessPaneState processPaneState) {
		this.processPaneState = processPaneState;
	}

	@XmlElement(name = "StorageView")
	public StorageViewState getStorageViewState() {
		return storageViewState;
	}

	public void setStorageViewState(StorageViewState storageViewState) {
		this.storageViewState = storageViewState;
	}

	@XmlElement(name = "LogPane")
	public LogPaneState getLogPaneState() {
		return logPaneState;
	}

	public void setLogPaneState(LogPaneState logPaneState) {
		this.logPaneState = logPaneState;
	}
}
