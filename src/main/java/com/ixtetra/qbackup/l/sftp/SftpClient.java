/*
 * Performs remote file operations over SFTP for the backup storage layer. Each public operation
 * borrows a channel from SftpChannelPool, does one task, and returns the channel in a finally
 * block. When a file is missing (SSH_FX_NO_SUCH_FILE), most operations return false or an empty
 * result instead of failing. Upload and rename first create missing parent directories one level
 * at a time. Static helpers add a known host and test a connection.
 */
package com.ixtetra.qbackup.l.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.SftpException;
import com.ixtetra.qbackup.AppDirs;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.io.ByteBufferInputStream;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.io.StreamCopier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SftpClient implements AutoCloseable
{
    private static final Logger logger = LoggerFactory.getLogger(SftpClient.class);

    private final SftpChannelPool pool;

    public SftpClient(final SftpConfig config) throws QBackupException
    {
        this.pool = new SftpChannelPool(config);
    }

    /**
     * Resolves to .ssh/config under AppDirs.home; SftpChannelPool reads this path when building
     * JSch.
     */
    public static Path getSshConfigPath()
    {
        return AppDirs.home.resolve(".ssh").resolve("config");
    }

    /**
     * Appends one "host type key" line in known_hosts form, followed by the platform's line
     * separator, creating parent directories when they are missing. A HostKey taken from
     * HostKeyAuthException can be recorded this way.
     */
    public static void appendKnownHost(final Path path, final HostKey hostKey) throws QBackupException
    {
        final String line = String.format("%s %s %s%n", hostKey.getHost(), hostKey.getType(), hostKey.getKey());
        try {
            FileUtils.createParentDirectories(path);
            try (OutputStream out = new FileOutputStream(path.toFile(), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (final IOException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_SFTP_ADD_SSH_HOST_KEY, e);
        }
    }

    /**
     * Borrowing forces a full session and channel connect; closing the client then disconnects
     * that session.
     */
    public static void testConnection(final SftpConfig config) throws QBackupException {
        try (SftpClient client = new SftpClient(config)) {
            final ChannelSftp channel = client.pool.borrowChannel();
            client.pool.returnChannel(channel);
        }
    }

    public boolean exists(final String path)
    {
        final ChannelSftp channel = pool.borrowChannel();
        try {
            return pathExists(channel, path);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * Reads the whole remote file into data, and errors from either the get or the copy pass
     * through Errors.unwrap.
     */
    public void download(final String from, final ByteBuffer data)
    {
        logger.debug("{}", from);
        final ChannelSftp channel = pool.borrowChannel();
        try (InputStream in = channel.get(from)) {
            StreamCopier.copy(in, data);
        } catch (final IOException | SftpException e) {
            throw Errors.unwrap(e);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * For example, uploading to "a/b/c.bin" first ensures that "a/b" exists; a name with no
     * parent, like "c.bin", skips that step.
     */
    public void upload(final ByteBuffer data, final String to)
    {
        logger.debug("{}", to);
        final ChannelSftp channel = pool.borrowChannel();
        try {
            final String parentDirectory = parentPath(to);
            if (parentDirectory != null) {
                ensureDirectory(channel, parentDirectory);
            }
            channel.put(new ByteBufferInputStream(data), to);
        } catch (SftpException e) {
            throw Errors.unwrap(e);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * Returns false when the file is absent; other failures are thrown.
     */
    public boolean delete(final String path)
    {
        logger.debug("{}", path);
        final ChannelSftp channel = pool.borrowChannel();
        try {
            return deleteFile(channel, path);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * Uses a single rmdir, returning false when the directory is absent and throwing on any other
     * failure.
     */
    public boolean deleteDirectory(final String path)
    {
        logger.debug("{}", path);
        final ChannelSftp channel = pool.borrowChannel();
        try {
            return removeDirectory(channel, path);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * The entries are collected before the channel goes back to the pool, and the "." and ".."
     * entries are excluded.
     */
    public List<ChannelSftp.LsEntry> list(final String prefix)
    {
        logger.debug("{}", prefix);
        final ChannelSftp channel = pool.borrowChannel();
        try {
            return listEntries(channel, prefix).collect(Collectors.toList());
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * The steps are not atomic: between deleting the old target and the rename, newName does not
     * exist.
     */
    public void rename(final String oldName, final String newName)
    {
        logger.debug("old = {}, new = {}", oldName, newName);
        final ChannelSftp channel = pool.borrowChannel();
        try {
            // Make sure the first argument exists.
            if (!pathExists(channel, oldName)) {
                throw new SftpException(ChannelSftp.SSH_FX_NO_SUCH_FILE, "No such file");
            }
            // Remove an existing target; if there was none, make sure its parent directory exists.
            if (!deleteFile(channel, newName)) {
                final String parentDirectory = parentPath(newName);
                if (parentDirectory != null) {
                    ensureDirectory(channel, parentDirectory);
                }
            }
            channel.rename(oldName, newName);
        } catch (SftpException e) {
            throw Errors.unwrap(e);
        } finally {
            pool.returnChannel(channel);
        }
    }

    /**
     * Only SSH_FX_NO_SUCH_FILE means absent; any other stat error is thrown.
     */
    private static boolean pathExists(ChannelSftp channel, String path)
    {
        try {
            channel.stat(path);
            return true;
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw Errors.unwrap(e);
        }
    }

    /**
     * Recurses toward the root. For "/x/y" with "/x" missing, the parent "/x" is made first;
     * parentPath("/x") gives null, so recursion stops there, and then "/x/y" is made. It returns
     * true only when this call made the deepest directory, and the parent's result is ignored.
     */
    private static boolean ensureDirectory(ChannelSftp channel, String directory)
    {
        logger.debug("{}", directory);
        if (directory.equals("/")) {
            return false;
        }
        if (pathExists(channel, directory)) {
            return false;
        }
        final String parentDirectory = parentPath(directory);
        if (parentDirectory != null) {
            ensureDirectory(channel, parentDirectory);
        }
        return makeDirectory(channel, directory);
    }

    /**
     * If mkdir fails but the directory now exists, for example because another channel just made
     * it, it returns false rather than throwing.
     */
    private static boolean makeDirectory(ChannelSftp channel, String directory)
    {
        logger.debug("{}", directory);
        try {
            channel.mkdir(directory);
            return true;
        } catch (SftpException e) {
            if (pathExists(channel, directory)) {
                return false;
            }
            throw Errors.unwrap(e);
        }
    }

    /**
     * A prefix that does not exist yields an empty stream; other errors are thrown.
     */
    private static Stream<ChannelSftp.LsEntry> listEntries(ChannelSftp channel, String prefix)
    {
        try {
            return channel
                .ls(prefix).stream()
                .filter(e -> !e.getFilename().equals("..") && !e.getFilename().equals("."));
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return Stream.empty();
            }
            throw Errors.unwrap(e);
        }
    }

    private static boolean removeDirectory(ChannelSftp channel, String directory)
    {
        try {
            channel.rmdir(directory);
            return true;
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw Errors.unwrap(e);
        }
    }

    private static boolean deleteFile(ChannelSftp channel, String path)
    {
        logger.debug("{}", path);
        try {
            channel.rm(path);
            return true;
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw Errors.unwrap(e);
        }
    }

    /**
     * Examples: "a/b/c" gives "a/b", and "/a/b" gives "/a". Both "/a" (index 0) and "a" (index -1)
     * give null, so the root is never returned.
     */
    private static String parentPath(final String path)
    {
        final int index = path.lastIndexOf("/");
        if (index < 1) {
            return null;
        }
        return path.substring(0, index);
    }

    @Override
    public void close()
    {
        // This disconnects every session the pool still tracks.
        pool.close();
    }
}
