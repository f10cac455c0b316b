/*
 * Persists the project dialog's state: the base DialogState data plus a split-pane divider
 * position stored as an XML attribute.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.gui.dialog.ProjectDialog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectDialogState")
public class ProjectDialogState extends DialogState {
	/**
	 * Defaults to 0.2 when the attribute is absent. As a Double, it can also be set to null.
	 */
	private Double dividerPosition = 0.2;

	public ProjectDialogState() {
	}

	public ProjectDialogState(final ProjectDialog dialog) {
		super(dialog);
	}

	@XmlAttribute
	public Double getDividerPosition() {
		return dividerPosition;
	}

	public void setDividerPosition(Double dividerPosition) {
		this.dividerPosition = dividerPosition;
	}
}
