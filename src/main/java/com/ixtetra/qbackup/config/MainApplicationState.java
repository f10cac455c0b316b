/*
 * Extends WindowState with the main window's divider position and the states of its project list
 * pane and project pane, each defaulting to a fresh instance.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MainApplicationState")
public class MainApplicationState extends WindowState {

    private Double dividerPosition = 0.16;
    private ProjectListPaneState projectListPaneState = new ProjectListPaneState();
    private ProjectPaneState projectPaneState = new ProjectPaneState();

    /**
     * Sets a default scene size of 1008 by 730 through the inherited setters. Values set later
     * through those setters replace these defaults.
     */
    public MainApplicationState() {
        setSceneWidth(1008.0);
        setSceneHeight(730.0);
    }

    /**
     * Written as an XML attribute, with 0.16 kept when no saved value is read.
     */
    @XmlAttribute
    public Double getDividerPosition() {
        return dividerPosition;
    }

    public void setDividerPosition(Double dividerPosition) {
        this.dividerPosition = dividerPosition;
    }

    @XmlElement(name = "ProjectListPane")
    public ProjectListPaneState getProjectListPaneState() {
        return projectListPaneState;
    }

    public void setProjectListPaneState(ProjectListPaneState projectListPaneState) {
        this.projectListPaneState = projectListPaneState;
    }

    @XmlElement(name = "ProjectPane")
    public ProjectPaneState getProjectPaneState() {
        return projectPaneState;
    }

    public void setProjectPaneState(ProjectPaneState projectPaneState) {
        this.projectPaneState = projectPaneState;
    }
}
