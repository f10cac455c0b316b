/*
 * Supplies SFTP channels to SftpClient through one JSch instance, prepared once from the settings,
 * the optional ssh config file, a private key and a known-hosts file. create opens each channel on
 * its own new SSH session. borrow and release are synchronized here so that threads sharing a
 * client take channels one at a time. Every session opened is recorded in sessions, and close
 * disconnects them all. Password, passphrase and host-key prompts are answered from the settings
 * or turned into exceptions, so a connection never waits for user input.
 */
package com.ixtetra.qbackup.storage.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ConfigRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.OpenSSHConfig;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.ixtetra.qbackup.BackupException;
import com.ixtetra.qbackup.ExceptionUtils;
import com.ixtetra.qbackup.util.ObjectPool;
import com.ixtetra.qbackup.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixtetra.qbackup.ErrorCode.*;

final class SftpSessionPool extends ObjectPool<ChannelSftp> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(SftpSessionPool.class);

    private final JSch jsch;
    private final SftpSettings config;
    /**
     * A synchronized list, because create may add sessions while close is removing them. It holds
     * every session connected by create, including one whose channel later failed to open.
     */
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<>());

    public SftpSessionPool(SftpSettings config) throws BackupException {
        this.jsch = createJSch(config);
        this.config = config;
    }

    @Override
    public synchronized ChannelSftp borrow() {
        return super.borrow();
    }

    @Override
    public synchronized void release(ChannelSftp channel) {
        super.release(channel);
    }

    @Override
    public void close() {
        LOG.debug("");
        while (!sessions.isEmpty()) {
            LOG.debug("try to disconnect session");
            // Removes from the front until the list is empty, so each recorded session is
            // disconnected once.
            sessions.remove(0).disconnect();
        }
    }

    @Override
    protected ChannelSftp create() {
        LOG.debug("");
        try {
            final Session session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
            UserInfo userInfo = createUserInfo(session, config.getPassword(), config.getPassphrase());
            session.setUserInfo(userInfo);
            // A blank setting leaves JSch's own StrictHostKeyChecking default in place.
            if (!StringUtils.isBlank(config.getStrictHostKeyChecking())) {
                session.setConfig("StrictHostKeyChecking", config.getStrictHostKeyChecking());
            }
            setProxy(session);
            // The connect timeouts for the session and the channel are 10,000 milliseconds each.
            session.connect(10_000);
            // Recorded as soon as it connects, before the channel opens, so close still
            // disconnects it if openChannel or the channel connect fails.
            sessions.add(session);
            final String channelType = "sftp";
            final ChannelSftp sftp = (ChannelSftp) session.openChannel(channelType);
            sftp.connect(10_000);
            return sftp;
        } catch (JSchException | URISyntaxException e) {
            // create declares no checked exceptions, so the BackupException goes through
            // ExceptionUtils.wrap before being thrown.
            throw ExceptionUtils.wrap(new BackupException(ERROR_STORAGE_SFTP_CONNECT_SERVER, e));
        }
    }

    private static void setProxy(Session session) throws URISyntaxException {
        ProxySelector proxySelector = ProxySelector.getDefault();
        // The host is looked up through the JVM's default proxy selector as an https URI first,
        // then as http; within each, an HTTP proxy is preferred over SOCKS. The first proxy found
        // with a socket address is set on the session and the search ends. Direct connections and
        // other proxy types leave the session without a proxy.
        for (String prefix : new String[]{"https://", "http://"}) {
            List<Proxy> proxies = proxySelector.select(new URI(prefix + session.getHost()));
            for (Proxy.Type type : new Proxy.Type[]{Proxy.Type.HTTP, Proxy.Type.SOCKS}) {
                Proxy proxy = proxies.stream().filter(p -> p.type() == type).findFirst().orElse(null);
                if (proxy != null && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                    if (type == Proxy.Type.HTTP) {
                        session.setProxy(new ProxyHTTP(proxyAddress.getHostName(), proxyAddress.getPort()));
                    } else {
                        session.setProxy(new ProxySOCKS5(proxyAddress.getHostName(), proxyAddress.getPort()));
                    }
                    return;
                }
            }
        }
    }

    private static UserInfo createUserInfo(Session session, String password, String passphrase) {
        return new UserInfo() {
            // Each secret is offered once: the first prompt with a value returns true so JSch
            // reads it. Any later prompt, such as after a rejected password, or a prompt with no
            // value, throws instead of retrying.
            boolean passwordGiven = false;
            boolean passphraseGiven = false;

            @Override public void showMessage(String message) {
                LOG.debug("");
            }

            @Override public boolean promptYesNo(String message) {
                LOG.debug("promptYesNo");
                // JSch asks yes or no, for instance about an unknown host key. Instead of
                // answering, the session's host key and the message are raised in a
                // HostKeyPromptException for the caller to handle.
                throw ExceptionUtils.wrap(new HostKeyPromptException(session.getHostKey(), message));
            }

            @Override public boolean promptPassword(String message) {
                LOG.debug("");
                if (!passwordGiven && password != null) {
                    passwordGiven = true;
                    return true;
                }
                throw ExceptionUtils.wrap(new PasswordPromptException(session.getUserName(), message));
            }

            @Override public boolean promptPassphrase(String message) {
                LOG.debug("");
                if (!passphraseGiven && passphrase != null) {
                    passphraseGiven = true;
                    return true;
                }
                throw ExceptionUtils.wrap(new PassphrasePromptException(session.getUserName(), message));
            }

            @Override public String getPassword() {
                LOG.debug("");
                return password;
            }

            @Override public String getPassphrase() {
                LOG.debug("");
                return passphrase;
            }
        };
    }

    private static JSch createJSch(SftpSettings config) throws BackupException {
        JSch jsch = new JSch();
        // A null repository is set when no ssh config file exists.
        jsch.setConfigRepository(loadSshConfig());
        if (config.getPrivateKeyPath() != null) {
            try {
                jsch.addIdentity(config.getPrivateKeyPath());
            } catch (JSchException e) {
                throw new BackupException(ERROR_STORAGE_SFTP_SET_PRIVATE_KEY, ExceptionUtils.unwrap(e));
            }
        }
        final String knownHosts = config.getKnownHostsPath();
        // A configured known-hosts file that does not exist is skipped rather than causing a
        // failure.
        if (knownHosts != null && Files.exists(Paths.get(knownHosts))) {
            try {
                LOG.debug("setKnownHosts {}", knownHosts);
                jsch.setKnownHosts(knownHosts);
            } catch (JSchException e) {
                throw new BackupException(ERROR_STORAGE_SFTP_SET_KNOWN_HOSTS, ExceptionUtils.unwrap(e));
            }
        }
        return jsch;
    }

    private static ConfigRepository loadSshConfig() throws BackupException {
        final Path path = SftpClient.sshConfigPath();
        // Reads the ssh config under the application's base directory only if it is present;
        // otherwise null is returned.
        if (path != null && Files.exists(path)) {
            try {
                LOG.debug("parse config {}", path);
                return OpenSSHConfig.parseFile(path.toString());
            } catch (IOException e) {
                throw new BackupException(ERROR_STORAGE_SFTP_LOAD_SSH_CONFIG, e);
            }
        }
        return null;
    }
}
