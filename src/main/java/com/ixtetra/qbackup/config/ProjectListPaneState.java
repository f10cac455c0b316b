/*
 * Records which projects were selected in the project list, serialized as a selectedProjects
 * wrapper holding one project element with a name attribute per entry.
 */
package com.ixtetra.qbackup.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectListPaneState")
public class ProjectListPaneState {
	/**
	 * Final and without a setter, so JAXB and callers add entries through the getter's live list.
	 */
	private final List<SelectedProject> selectedProjects = new ArrayList<>();

	@XmlElementWrapper(name = "selectedProjects")
	@XmlElement(name = "project")
	public List<SelectedProject> getSelectedProjects() {
		return selectedProjects;
	}

	@XmlType(name = "SelecteProject")
	public static class SelectedProject {
		private String name;

		public SelectedProject() {
		}

		public SelectedProject(String projectName) {
			// This constructor rejects a null name with a NullPointerException. The no-arg
			// constructor and setName do no such check.
			this.name = Objects.requireNonNull(projectName);
		}

		@XmlAttribute
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
