/*
 * Base for commands that reach a project's storage. connect() applies the proxy options to JVM
 * system properties, loads and validates the project from the workspace, and then lets an
 * encryption password given on the command line override the configured one.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Strings;

public abstract class ConnectedCommand extends BaseCommand {
    public abstract ConnectionOptions getConnectionOptions();

    Project connect() throws QBackupException {
        ConnectionOptions options = getConnectionOptions();
        // Proxies are set before the project is loaded so that any network access that follows
        // sees them; the properties are JVM-wide and stay set after the command ends.
        configureProxies(options);

        Project project = Project.load(resolvePath(options.getProject()));
        project.validate();

        ProjectConfig config = project.getConfig();
        // The password replaces the loaded config value only when one is given; null keeps
        // whatever the project config holds.
        if (options.getEncryptionPassword() != null) {
            config.setEncryptionPassword(options.getEncryptionPassword());
        }

        return project;
    }

    private static void configureProxies(ConnectionOptions options) {
        applyProxy(options.getHttpProxyHost(), options.getHttpProxyPort(), "http.proxyHost", "http.proxyPort");
        applyProxy(options.getHttpsProxyHost(), options.getHttpsProxyPort(), "https.proxyHost", "https.proxyPort");
        applyProxy(options.getSocksProxyHost(), options.getSocksProxyPort(), "socksProxyHost", "socksProxyPort");
        if (!Strings.isBlank(options.getHttpNonProxyHosts())) {
            System.setProperty("http.nonProxyHosts", options.getHttpNonProxyHosts());
        }
    }

    private static void applyProxy(String host, int port, String hostPropertyName, String portPropertyName) {
        // A blank host leaves both properties as they were, so a port given alone is ignored.
        if (!Strings.isBlank(host)) {
            System.setProperty(hostPropertyName, host);
            // A port of 0 means none was given, so the default port applies
            if (port == 0) {
                System.getProperties().remove(portPropertyName);
            } else {
                System.setProperty(portPropertyName, Integer.toString(port));
            }
        }
    }

    @Override
    public CommonOptions getOptions() {
        return getConnectionOptions();
    }
}
