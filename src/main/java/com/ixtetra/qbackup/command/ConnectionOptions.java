/*
 * Adds the options shared by commands that connect to a project: the required project name, an
 * optional encryption password, host and port pairs for HTTP, HTTPS and SOCKS proxies, and a
 * non-proxy host list. ConnectedCommand turns the proxy options into system properties.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;

import org.kohsuke.args4j.Option;

@SuppressWarnings("unused")
public class ConnectionOptions extends CommonOptions {
    @Option(
        name = "--project",
        usage = "The project name",
        metaVar = "<value>",
        required = true)
    private String project;

    @Option(
        name = "--encryption-password",
        usage = "The encryption password",
        metaVar = "<value>")
    private String encryptionPassword;

    @Option(
        name = "--http-proxy-host",
        usage = "The HTTP proxy host",
        metaVar = "<value>")
    private String httpProxyHost;

    @Option(
        name = "--http-proxy-port",
        usage = "The HTTP proxy port",
        metaVar = "<value>")
    private int httpProxyPort;

    @Option(
        name = "--https-proxy-host",
        usage = "The HTTPS proxy host",
        metaVar = "<value>")
    private String httpsProxyHost;

    @Option(
        name = "--https-proxy-port",
        usage = "The HTTPS proxy port",
        metaVar = "<value>")
    private int httpsProxyPort;

    @Option(
        name = "--socks-proxy-host",
        usage = "The SOCKS proxy host",
        metaVar = "<value>")
    private String socksProxyHost;

    @Option(
        name = "--socks-proxy-port",
        usage = "The SOCKS proxy port",
        metaVar = "<value>")
    private int socksProxyPort;

    @Option(
        name = "--http-non-proxy-hosts",
        usage = "No proxy for HTTP/HTTPS",
        metaVar = "<value>")
    private String httpNonProxyHosts;

    public ConnectionOptions() {
    }

    public ConnectionOptions(String[] args) throws QBackupException {
        super(args);
    }

    public String getProject() {
        return project;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public String getHttpsProxyHost() {
        return httpsProxyHost;
    }

    public int getHttpsProxyPort() {
        return httpsProxyPort;
    }

    public String getSocksProxyHost() {
        return socksProxyHost;
    }

    public int getSocksProxyPort() {
        return socksProxyPort;
    }

    public String getHttpNonProxyHosts() {
        return httpNonProxyHosts;
    }
}
