/*
 * Root XML document of the workspace, holding the project briefs, proxy settings and GUI state.
 * load() and save() read and write it through XmlStore. Missing files and load failures are
 * reported as QBackupException with workspace-specific error codes.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.util.XmlStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "workspace")
@XmlType(name = "WorkspaceConfig", propOrder = {
        "projectBriefs",
        "proxyConfig",
        "guiState"
})
public final class WorkspaceConfig {

    // Final and without a setter, so JAXB adds the loaded projects to this list through the
    // getter.
    private final List<ProjectBrief> projectBriefs = new ArrayList<>();
    // Set up with defaults, so they stay non-null when the XML lacks the proxy or gui elements.
    private ProxyConfig proxyConfig = new ProxyConfig();
    private GuiState guiState = new GuiState();

    // A missing file gives NOT_FOUND. Any XmlStore failure is rethrown as UNABLE_TO_LOAD with the
    // path and the original exception as its cause.
    public static WorkspaceConfig load(Path filePath) throws QBackupException {
        if (!Files.exists(filePath)) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_CONFIG_NOT_FOUND, filePath.toString());
        }

        try {
            return XmlStore.load(filePath, WorkspaceConfig.class);
        } catch (QBackupException e) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_CONFIG_UNABLE_TO_LOAD,
                    filePath.toString(), e);
        }
    }

    // Passes errors from XmlStore through unchanged, without the wrapping that load applies.
    public void save(Path path) throws QBackupException {
        XmlStore.save(this, path);
    }

    @XmlElementWrapper(name = "projects")
    @XmlElement(name = "project")
    public List<ProjectBrief> getProjectBriefs() {
        return projectBriefs;
    }

    @XmlElement(name = "proxy")
    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    @XmlElement(name = "gui")
    public GuiState getGuiState() {
        return guiState;
    }

    public void setGuiState(GuiState guiState) {
        this.guiState = guiState;
    }
}
