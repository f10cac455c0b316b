/*
 * Groups the saved UI state of the main window and each dialog into one XML-mapped object, each
 * under its own element name. Every field starts as a default instance, so getters return non-null
 * until a setter is given null. When JAXB reads saved state it calls setters only for the elements
 * it finds, so a missing element keeps its default. The paths input dialog and the storage delete
 * dialog share the plain DialogState type, while the other dialogs use their own state types.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GuiState")
public final class GuiState {

    private MainApplicationState mainApplicationState = new MainApplicationState();
    /**
     * Holds no size until DialogState.update is called, so applying it before then leaves the
     * dialog at its own size.
     */
    private DialogState pathsInputDialogState = new DialogState();
    private ProjectDeleteConfirmDialogState projectDeleteConfirmDialogState = new ProjectDeleteConfirmDialogState();
    private ProjectDialogState projectDialogState = new ProjectDialogState();
    private RestoreDialogState restoreDialogState = new RestoreDialogState();
    private DialogState storageDeleteDialogState = new DialogState();
    private ExportImportState workspaceExportImportDialogState = new ExportImportState();

    /**
     * The XML element is MainApplication, not the property name. Changing it would stop existing
     * saved files from filling this property.
     */
    @XmlElement(name = "MainApplication")
    public MainApplicationState getMainApplicationState() {
        return mainApplicationState;
    }

    public void setMainApplicationState(MainApplicationState mainApplicationState) {
        this.mainApplicationState = mainApplicationState;
    }

    @XmlElement(name = "PathsInputDialog")
    public DialogState getPathsInputDialogState() {
        return pathsInputDialogState;
    }

    public void setPathsInputDialogState(DialogState inputDialogState) {
        pathsInputDialogState = inputDialogState;
    }

    @XmlElement(name = "ProjectDeleteConfirmDialog")
    public ProjectDeleteConfirmDialogState getProjectDeleteConfirmDialogState() {
        return projectDeleteConfirmDialogState;
    }

    public void setProjectDeleteConfirmDialogState(ProjectDeleteConfirmDialogState projectDeleteConfirmDialogState) {
        this.projectDeleteConfirmDialogState = projectDeleteConfirmDialogState;
    }

    @XmlElement(name = "ProjectDialog")
    public ProjectDialogState getProjectDialogState() {
        return projectDialogState;
    }

    public void setProjectDialogState(ProjectDialogState projectDialogState) {
        this.projectDialogState = projectDialogState;
    }

    @XmlElement(name = "RestoreDialog")
    public RestoreDialogState getRestoreDialogState() {
        return restoreDialogState;
    }

    public void setRestoreDialogState(RestoreDialogState restoreDialogState) {
        this.restoreDialogState = restoreDialogState;
    }

    @XmlElement(name = "StorageDeleteDialog")
    public DialogState getStorageDeleteDialogState() {
        return storageDeleteDialogState;
    }

    public void setStorageDeleteDialogState(DialogState storageDeleteDialogState) {
        this.storageDeleteDialogState = storageDeleteDialogState;
    }

    @XmlElement(name = "WorkspaceExportImportDialog")
    public ExportImportState getWorkspaceExportImportDialogState() {
        return workspaceExportImportDialogState;
    }

    public void setWorkspaceExportImportDialogState(ExportImportState workspaceExportImportDialogState) {
        this.workspaceExportImportDialogState = workspaceExportImportDialogState;
    }
}
