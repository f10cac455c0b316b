/*
 * Models a workspace rooted at an absolute directory holding workspace.xml, an SSH known-hosts
 * file and a projects directory. open loads the configuration or starts an empty one, reconciles
 * the stored project briefs with the project directories on disk and copies the proxy settings
 * into JVM system properties. The create, rename, copy and delete methods change the project on
 * disk first and then update the brief list, which lives in the WorkspaceConfig and reaches disk
 * only through save. Project names must be a single path element.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.config.GuiState;
import com.ixtetra.qbackup.config.ProjectBrief;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.ProxyConfig;
import com.ixtetra.qbackup.config.ProxyConfig.ProxySettings;
import com.ixtetra.qbackup.config.WorkspaceConfig;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.resources.I18n;
import com.ixtetra.qbackup.serial.WorkspaceMessageCodec;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Formats;
import com.ixtetra.qbackup.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory model of the on-disk workspace directory. A workspace contains workspace.xml, an
 * SSH known-hosts file and a projects/ subdirectory. Loading a workspace also drops any project
 * briefs that refer to projects that no longer exist.
 */
public final class Workspace {

    private static final Logger log = LoggerFactory.getLogger(Workspace.class);

    private final Path root;
    /**
     * Shared with callers: getProjectBriefs, getProxyConfig and getGuiState return its objects,
     * and save writes it.
     */
    private final WorkspaceConfig state;

    private Workspace(Path root, WorkspaceConfig state) {
        this.root = root;
        this.state = state;
    }

    public static Path getQbackupDir() {
        return AppDirs.qbackupDir;
    }

    /**
     * Navigate from <workspacePath>/projects/<name> back up to <workspacePath>. Two levels up:
     * once out of the project directory, once out of "projects".
     */
    public static Path workspaceOf(Path path) {
        // For example "/w/projects/p" gives "/w"; the path needs at least two ancestors.
        return path.getParent().getParent();
    }

    public Path getLicenseFile() {
        return root.resolve("license.xml");
    }

    /**
     * Licenses are stored in the workspace, so from a project we go two directories up.
     */
    public static Path licenseFileOf(Project project) {
        // For a project at "/w/projects/p" this gives "/w/license.xml", matching getLicenseFile of
        // that workspace.
        return project.getPath().getParent().getParent().resolve("license.xml");
    }

    public Path getKnownHostsFile() {
        return knownHostsOf(root);
    }

    public Path projectPath(String name) throws QBackupException {
        return projectPath(root, name);
    }

    /**
     * For root "/w" and name "Backup" this gives "/w/projects/Backup"; "a/b" is rejected because
     * its file name "b" differs from the whole name.
     */
    public static Path projectPath(Path workspacePath, String name) throws QBackupException {
        if (!workspacePath.isAbsolute()) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_PATH_NOT_ABSOLUTE);
        }
        try {
            if (isValidProjectName(name)) {
                return projectsDirOf(workspacePath).resolve(name);
            } else {
                throw new QBackupException(ErrorCode.ERROR_PROJECT_INVALID_PROJECT_NAME);
            }
        } catch (InvalidPathException e) {
            throw new QBackupException(ErrorCode.ERROR_PROJECT_INVALID_PROJECT_NAME, e);
        }
    }

    public static Workspace open(Path root) throws QBackupException {
        if (!root.isAbsolute()) {
            throw new QBackupException(ErrorCode.ERROR_WORKSPACE_PATH_NOT_ABSOLUTE);
        }
        Path workspaceFile = workspaceFileOf(root);
        WorkspaceConfig state;
        try {
            // A missing workspace.xml is not an error: an empty configuration is used and the file
            // is written only by save.
            if (FileUtils.exists(workspaceFile)) {
                state = WorkspaceConfig.load(workspaceFile);
            } else {
                state = new WorkspaceConfig();
            }
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, e);
        }
        Workspace workspace = new Workspace(root, state);
        // Briefs are reconciled before proxy settings are applied; the proxy step changes JVM-wide
        // properties that affect all later connections.
        workspace.reloadBriefs();
        workspace.applyProxy();
        return workspace;
    }

    /**
     * Reconcile stored briefs with projects actually present on disk:
     * remove briefs whose projects no longer exist, and add briefs for any project directory
     * not covered by a stored brief.
     */
    private void reloadBriefs() {
        List<ProjectBrief> briefs = state.getProjectBriefs();
        // Each surviving brief is rebuilt through toBrief, which opens the project to refresh its
        // storage type; briefs with empty or invalid names, or whose directory is missing, are
        // dropped.
        List<ProjectBrief> validBriefs = briefs.stream().map(brief -> {
            String name = brief.getName();
            if (!Strings.isNullOrEmpty(name)) {
                try {
                    if (Files.exists(projectPath(name))) {
                        return toBrief(name);
                    }
                } catch (QBackupException ignore) {
                    // invalid project path can not exist
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // Cleared and refilled in place so the list held by the WorkspaceConfig stays the same
        // object.
        briefs.clear();
        briefs.addAll(validBriefs);

        Path dir = projectsDirOf(root);
        if (Files.isDirectory(dir)) {
            // Second pass adds a brief for each subdirectory of projects that no existing brief
            // names, so briefs follow the directory listing order after the kept ones.
            Stream.of(dir.toFile().listFiles()) // list of directories in projects directory
                    .filter(File::isDirectory)
                    .map(File::getName)
                    .filter(dirName -> indexOfProject(dirName) == -1) // project directory not already covered
                    .map(this::toBrief)
                    .forEach(briefs::add);
        }
    }

    public void refreshProxy() {
        // Re-applies the proxy configuration after callers have changed it.
        applyProxy();
    }

    private void applyProxy() {
        applyProxySettings(state.getProxyConfig());
    }

    private static void applyProxySettings(ProxyConfig settings) {
        applyProxyServer(settings.getHttpProxy(), "http.proxyHost", "http.proxyPort");
        applyProxyServer(settings.getHttpsProxy(), "https.proxyHost", "https.proxyPort");
        applyProxyServer(settings.getSocksProxy(), "socksProxyHost", "socksProxyPort");
        // Only the HTTP non-proxy list is managed; an empty value removes the property.
        if (Strings.isNullOrEmpty(settings.getHttpNonProxyHosts())) {
            System.getProperties().remove("http.nonProxyHosts");
        } else {
            System.setProperty("http.nonProxyHosts", settings.getHttpNonProxyHosts());
        }
    }

    /**
     * Apply one proxy entry. If `proxy.host` is empty, the host and port JVM system properties
     * are cleared so that direct connections are used.
     */
    private static void applyProxyServer(ProxySettings proxy, String hostProperty, String portProperty) {
        if (Strings.isNullOrEmpty(proxy.getHost())) {
            System.getProperties().remove(hostProperty);
            System.getProperties().remove(portProperty);
        } else {
            System.setProperty(hostProperty, proxy.getHost());
            // A port of 0 leaves the port property unset while the host is still set.
            if (proxy.getPort() == 0) {
                System.getProperties().remove(portProperty);
            } else {
                System.setProperty(portProperty, Integer.toString(proxy.getPort()));
            }
        }
    }

    /**
     * Build a brief by opening the project on disk so we can peek at the storage type.
     * Falls back to {@link StorageType#current} when the project can't be opened or has no
     * storage type.
     */
    private ProjectBrief toBrief(String name) {
        // Failures to open the project are logged and not propagated, so reconciling briefs never
        // stops on one broken project.
        StorageType storageType = null;
        try {
            storageType = openProject(name).getConfig().getStorageType();
        } catch (QBackupException e) {
            log.error("", e);
        }
        if (storageType == null) {
            storageType = StorageType.current;
        }
        return new ProjectBrief(name, storageType);
    }

    public ProjectBrief findProject(String name) {
        int index = indexOfProject(name);
        if (index == -1) {
            return null;
        } else {
            return state.getProjectBriefs().get(index);
        }
    }

    /**
     * Names are compared as Paths, using the file system's path equality rather than String
     * equality; the first match is returned.
     */
    public int indexOfProject(String name) {
        Path path = Paths.get(name);
        for (int i = 0; i < state.getProjectBriefs().size(); i++) {
            String itemName = state.getProjectBriefs().get(i).getName();
            if (itemName != null && Paths.get(itemName).equals(path)) {
                return i;
            }
        }
        return -1;
    }

    public List<ProjectBrief> getProjectBriefs() {
        return state.getProjectBriefs();
    }

    public ProxyConfig getProxyConfig() {
        return state.getProxyConfig();
    }

    public GuiState getGuiState() {
        return state.getGuiState();
    }

    /**
     * For example "/" has no file name on Unix and "a/" reduces to file name "a", so both are
     * rejected.
     */
    private static boolean isValidProjectName(String name) {
        try {
            Path path = Paths.get(name).getFileName();
            if (path == null) {
                return false;
            } else {
                return path.toString().equals(name);
            }
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public boolean hasProject(String name) {
        return indexOfProject(name) != -1;
    }

    /**
     * When the directory holds no project, a default ProjectConfig is saved there; toBrief
     * therefore writes one into plain directories found under projects.
     */
    public Project openProject(String name) throws QBackupException {
        Path path = projectPath(name);
        if (Project.exists(path)) {
            return Project.load(path);
        } else {
            return Project.save(path, new ProjectConfig());
        }
    }

    public Project createProject(String name, ProjectConfig config) throws QBackupException {
        Project project = Project.create(projectPath(name), config);
        // The brief is added only after the project is created, so a failed creation leaves the
        // list unchanged.
        state.getProjectBriefs().add(toBrief(name));
        return project;
    }

    public void renameProject(String oldName, String newName, ProjectConfig config) throws QBackupException {
        Path oldPath = projectPath(oldName);
        Path newPath = projectPath(newName);
        // When both names resolve to the same path nothing is moved, but the config is still
        // saved.
        if (!oldPath.equals(newPath)) {
            Project.move(oldPath, newPath);
        }
        Project.save(newPath, config);

        int i = indexOfProject(oldName);
        ProjectBrief newBrief = toBrief(newName);
        // The new brief takes the old brief's position, or is appended if the old name was not
        // listed.
        if (i == -1) {
            state.getProjectBriefs().add(newBrief);
        } else {
            state.getProjectBriefs().set(i, newBrief);
        }
    }

    public String copyProject(String name) throws QBackupException {
        Path source = projectPath(name);
        Path destination = uniqueProjectPath(name);
        Project.copy(source, destination);
        // The copy is listed just after its source; if the source is not listed, indexOfProject
        // gives -1 and the copy goes to the front.
        int index = indexOfProject(name) + 1;
        String newName = destination.getFileName().toString();
        state.getProjectBriefs().add(index, toBrief(newName));
        return newName;
    }

    public String newProjectName() {
        try {
            // Appending "0" makes the search start at suffix 1, so a bundle text of "Project"
            // first tries "Project1".
            return uniqueProjectPath(I18n.getString(I18n.valuesBundle, "Workspace.newProjectName") + "0").getFileName().toString();
        } catch (QBackupException e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Generate a project name based on `base` that does not collide with an existing name or
     * an on-disk directory. Tries "base2", "base3", …; if `base` already ends in a number,
     * counting continues from that number. Wraps to 1 after Integer.MAX_VALUE.
     */
    private Path uniqueProjectPath(String base) throws QBackupException {
        String prefix = base;
        int suffix = 1;
        Integer numberAtEnd = Formats.parseTrailingNumber(base);
        if (numberAtEnd != null) {
            // Source name already has a trailing number, e.g. "Backup5" -> start candidates at ("Backup", 6).
            prefix = base.substring(0, base.length() - numberAtEnd.toString().length());
            suffix = numberAtEnd;
        }
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            // The suffix is raised before use, so "Backup" first tries "Backup2"; after
            // Integer.MAX_VALUE it wraps to 1.
            suffix = suffix < Integer.MAX_VALUE ? suffix + 1 : 1;
            String name = prefix + suffix;
            // A candidate must be free both in the brief list and on disk.
            if (!hasProject(name)) {
                Path path = projectPath(name);
                if (!Files.exists(path)) {
                    return path;
                }
            }
        }
        throw new QBackupException(ErrorCode.ERROR_WORKSPACE_UNABLE_TO_GENERATE_PROJECT_NAME);
    }

    public void deleteProject(String name) throws QBackupException {
        // The directory is removed first; the brief is dropped only if that succeeds.
        Project.delete(projectPath(name));
        int i = indexOfProject(name);
        if (i != -1) {
            state.getProjectBriefs().remove(i);
        }
    }

    public void deleteProjectIndex(String name) throws QBackupException {
        // Loads the project only to delete its index; its configuration and brief remain.
        Project project = Project.load(projectPath(name));
        project.deleteIndex();
    }

    /**
     * Persist workspace.xml atomically: write to a temp file first, then move it into place.
     * The temp file is removed if the move fails.
     */
    public void save() throws QBackupException {
        Path workspaceFile = workspaceFileOf(root);
        // The temporary file sits beside workspace.xml, as "workspace.xml.tmp", so the move stays
        // inside one directory.
        Path tmp = Paths.get(workspaceFile + ".tmp");
        state.save(tmp);
        boolean moved = false;
        try {
            // A file system without atomic moves fails here with ERROR_IO rather than replacing
            // the file non-atomically.
            Files.move(tmp, workspaceFile, StandardCopyOption.ATOMIC_MOVE);
            moved = true;
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, e);
        } finally {
            if (!moved) {
                FileUtils.deleteTreeQuietly(tmp);
            }
        }
    }

    public void writeFile(Path path, String encryptionKey) throws QBackupException {
        // Creates or truncates the target file and exports the workspace through the codec, using
        // the given encryption key.
        try (OutputStream output = new FileOutputStream(path.toFile())) {
            WorkspaceMessageCodec.write(this, encryptionKey, output);
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, e);
        }
    }

    public void readFile(Path path, String encryptionKey) throws QBackupException {
        try (InputStream input = new FileInputStream(path.toFile())) {
            // Imports from the file into this workspace through the codec, using the given
            // encryption key.
            WorkspaceMessageCodec.read(input, encryptionKey, this);
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, e);
        }
    }

    public void addProject(String name) {
        // A name that is already listed is ignored, so repeated calls add at most one brief.
        if (!hasProject(name)) {
            getProjectBriefs().add(toBrief(name));
        }
    }

    public static Path knownHostsOf(Path path) {
        // The known-hosts file lives directly in the workspace root, next to workspace.xml.
        return path.resolve("ssh_known_hosts");
    }

    private static Path workspaceFileOf(Path path) {
        return path.resolve("workspace.xml");
    }

    private static Path projectsDirOf(Path path) {
        return path.resolve("projects");
    }

}
