/*
 * Keeps SFTP channels for SftpClient, each on its own JSch session built from an SftpConfig.
 * createChannel opens the session with user info, proxy and no compression, and then connects an
 * sftp channel. borrowChannel takes channels from the base ObjectPool and drops any that have lost
 * their connection. close disconnects the session of every channel still tracked. The channels
 * list and the closed flag are shared state, and every method that touches them is synchronized.
 */
package com.ixtetra.qbackup.l.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ConfigRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.OpenSSHConfig;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.util.ObjectPool;
import com.ixtetra.qbackup.util.Strings;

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
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SftpChannelPool extends ObjectPool implements AutoCloseable
{
    private static final Logger logger = LoggerFactory.getLogger(SftpChannelPool.class);
    /**
     * Ten seconds, in JSch's milliseconds, used as the connect timeout for both the session and
     * the channel, and as the keep-alive interval.
     */
    private final static int TIMEOUT = 10000;
    /**
     * Static and not final, so one value is shared by every pool and set on each new session.
     */
    private static int serverAliveInterval = TIMEOUT;

    private final JSch jsch;
    private final SftpConfig config;
    /**
     * Holds every channel that createChannel connected, whether idle or borrowed; close walks this
     * list, so borrowed channels are disconnected too.
     */
    private final List<ChannelSftp> channels = new ArrayList<>();
    private boolean closed = false;

    public SftpChannelPool(final SftpConfig config) throws QBackupException
    {
        this.jsch = createJSch(config);
        this.config = config;
    }

    /**
     * With n tracked channels it makes n+1 attempts. For example, with 2 tracked channels that are
     * both dead, attempts 0 and 1 discard them and attempt 2 can still yield a channel. A closed
     * pool skips the loop and goes straight to the throw.
     */
    public synchronized ChannelSftp borrowChannel() {
        final int maxTries = channels.size() + 1;
        for (int n = 0; !closed && n < maxTries; ++n) {
            final ChannelSftp channel = (ChannelSftp) super.acquire();
            if (channel.isConnected()) {
                return channel;
            }
            logger.debug("channel is not connected. count={}", n);
            // The channel is dropped from tracking before its session is cut, so close never
            // disconnects it a second time; it is not released back to the base pool.
            channels.remove(channel);
            disconnectChannel(channel);
        }
        // Reached when the pool is closed or when every attempt returned a disconnected channel.
        throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_BORROW_OBJECT, "Unable to create a sftp connection"));
    }

    public synchronized void returnChannel(final ChannelSftp channel)
    {
        super.release(channel);
    }

    @Override
    public synchronized void close()
    {
        logger.debug("");
        // Calling close more than once is harmless, and once closed is true, borrowChannel refuses
        // all further requests.
        if (closed) {
            return;
        }
        closed = true;
        while (!channels.isEmpty())
        {
            disconnectChannel(channels.remove(0));
        }
    }

    /**
     * Each channel gets a fresh Session. The channel joins the channels list only after both
     * connects succeed; on any failure the finally block disconnects the half-built session so it
     * does not linger.
     */
    protected synchronized ChannelSftp createChannel()
    {
        logger.debug("");
        Session session = null;
        boolean connected = false;
        try {
            session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
            session.setUserInfo(createUserInfo(session, config.getPassword(), config.getPassphrase()));
            // The setting is applied only when configured; otherwise JSch's default or the ssh
            // config file decides.
            if (!Strings.isNullOrEmpty(config.getStrictHostKeyChecking())) {
                session.setConfig("StrictHostKeyChecking", config.getStrictHostKeyChecking());
            }
            configureProxy(session);
            // From here on, config is this local Properties object, which shadows the SftpConfig
            // field.
            final Properties config = new Properties();
            // Compression is turned off in both directions.
            config.put("compression.s2c", "none");
            config.put("compression.c2s", "none");
            session.setConfig(config);
            session.setServerAliveInterval(serverAliveInterval);
            session.connect(TIMEOUT);
            final ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            channels.add(channel);
            connected = true;
            return channel;
        } catch (final JSchException | URISyntaxException e) {
            throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_CONNECT_SERVER, e));
        } finally {
            if (!connected) {
                if (session != null) {
                    session.disconnect();
                }
            }
        }
    }

    /**
     * Disconnecting the owning session also closes the channel; if the session cannot be obtained,
     * the error is only logged.
     */
    private static void disconnectChannel(final ChannelSftp channel)
    {
        Session session = null;
        try {
            session = channel.getSession();
        } catch (final JSchException e) {
            logger.error("should not get here", e);
            return;
        }
        logger.debug("disconnecting session");
        session.disconnect();
    }

    /**
     * Asks the default ProxySelector for an https URI of the host, then an http one. For each
     * answer it prefers an HTTP proxy over SOCKS, and the first proxy with a socket address wins.
     * For example, a selector giving only a SOCKS proxy on port 1080 yields ProxySOCKS5. If
     * nothing matches, the session connects directly.
     */
    private static void configureProxy(final Session session) throws URISyntaxException
    {
        // HTTP     = Proxy.Type.HTTP
        // Socks v5 = Proxy.Type.SOCKS
        final Proxy.Type[] proxyTypes = { Proxy.Type.HTTP, Proxy.Type.SOCKS } ;
        final String[] schemes = { "https://", "http://" };
        final ProxySelector proxySelector = ProxySelector.getDefault();

        for (final String scheme: schemes)
        {
            final List<Proxy> proxies = proxySelector.select(new URI(scheme + session.getHost()));
            for (final Proxy.Type type: proxyTypes)
            {
                final Proxy proxy = proxies.stream().filter(p -> p.type() == type).findFirst().orElse(null);
                if (proxy != null && proxy.address() instanceof InetSocketAddress) {
                    final InetSocketAddress address = (InetSocketAddress) proxy.address();
                    if (type == Proxy.Type.HTTP) {
                        session.setProxy(new ProxyHTTP(address.getHostName(), address.getPort()));
                    } else {
                        session.setProxy(new ProxySOCKS5(address.getHostName(), address.getPort()));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Each value is offered to JSch at most once per session. A second prompt means the value was
     * rejected, so the code throws instead of letting JSch retry.
     */
    private static UserInfo createUserInfo(final Session session, final String password, final String passphrase)
    {
        return new UserInfo()
        {
            // These flags live in one UserInfo, and one UserInfo is created per session, so each
            // session's prompt counts are independent.
            boolean passwordPrompted = false;
            boolean passphrasePrompted = false;

            @Override
            public void showMessage(final String msg) {
                logger.debug("");
            }

            @Override
            public boolean promptYesNo(final String msg) {
                logger.debug("promptYesNo");
                // Any yes/no question, such as one about an unknown host key when checking is set
                // to ask, ends the connect with the session's host key attached.
                throw Errors.unwrap(new HostKeyAuthException(session.getHostKey(), msg));
            }

            @Override
            public boolean promptPassword(final String msg) {
                logger.debug("");
                if (passwordPrompted || password == null) {
                    throw Errors.unwrap(new PasswordAuthException(session.getUserName(), msg));
                }
                passwordPrompted = true;
                // Returning true tells JSch to read the value from getPassword.
                return true;
            }

            @Override
            public boolean promptPassphrase(final String msg)  {
                logger.debug("");
                if (passphrasePrompted || passphrase == null) {
                    throw Errors.unwrap(new PassphraseAuthException(session.getUserName(), msg));
                }
                passphrasePrompted = true;
                return true;
            }

            @Override
            public String getPassword() {
                logger.debug("");
                return password;
            }

            @Override
            public String getPassphrase() {
                logger.debug("");
                return passphrase;
            }
        };
    }

    /**
     * Any failure to load the key file or the known-hosts file is reported under its own error
     * code, with the root cause's message.
     */
    private static JSch createJSch(final SftpConfig config) throws QBackupException
    {
        final JSch jsch = new JSch();
        // loadSshConfig returns null when no config file exists.
        jsch.setConfigRepository(loadSshConfig());

        if (!Strings.isNullOrEmpty(config.getPrivateKeyPath())) {
            try {
                jsch.addIdentity(config.getPrivateKeyPath());
            } catch (JSchException e) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_SET_PRIVATE_KEY, Errors.rootMessage(e));
            }
        }

        final String knownHostsPath = config.getKnownHostsPath();
        // A known-hosts path that does not exist on disk is skipped without error.
        if (knownHostsPath != null && Files.exists(Paths.get(knownHostsPath))) {
            try {
                logger.debug("setKnownHosts {}", knownHostsPath);
                jsch.setKnownHosts(knownHostsPath);
            } catch (final JSchException e) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_SET_KNOWN_HOSTS, Errors.rootMessage(e));
            }
        }
        return jsch;
    }

    /**
     * Parses the OpenSSH config under the home directory given by SftpClient.getSshConfigPath; an
     * unreadable file becomes a QBackupException.
     */
    private static ConfigRepository loadSshConfig() throws QBackupException
    {
        final Path path = SftpClient.getSshConfigPath();
        if (path != null && Files.exists(path)) {
            try {
                logger.debug("parse config {}", path);
                return OpenSSHConfig.parseFile(path.toString());
            } catch (IOException e) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_LOAD_SSH_CONFIG, e);
            }
        }
        return null;
    }

    /**
     * The generic ObjectPool entry points route through the synchronized borrow and return
     * methods. These call super.acquire and super.release, so the overrides do not recurse.
     */
    @Override
    public void release(Object o) {
        returnChannel((ChannelSftp)o);
    }

    @Override
    public Object acquire() {
        return borrowChannel();
    }

    /**
     * This is the factory hook the base pool uses for new objects; it builds a connected channel.
     */
    @Override
    protected Object create() {
        return createChannel();
    }
}
