/*
 * Wraps SFTP operations over a pool of JSch channels that each client owns. Each public operation
 * except download borrows one channel from SftpSessionPool, runs the server calls through the
 * private static helpers, and returns the channel in a finally block. Download instead holds its
 * channel until the returned stream is closed. Directory creation walks up the path with
 * parentDir, then creates the missing levels from the top down. Deletion walks the tree depth
 * first, passing each path to a callback before removing it. Closing the client closes the pool.
 */
package com.ixtetra.qbackup.storage.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.SftpException;
import com.ixtetra.qbackup.AppPaths;
import com.ixtetra.qbackup.BackupException;
import com.ixtetra.qbackup.files.FileUtils;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixtetra.qbackup.ErrorCode.*;

public final class SftpClient implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(SftpClient.class);

    /**
     * Source of channels for every operation; it is closed together with the client in close.
     */
    private final SftpSessionPool pool;

    public static Path sshConfigPath() {
        return AppPaths.BASE_DIR.resolve(".ssh").resolve("config");
    }

    public static void appendKnownHost(Path filePath, HostKey hostKey) throws BackupException {
        // One line per key, in the host, type, key layout of a known-hosts file, ended with the
        // platform line separator by %n.
        String content = String.format("%s %s %s%n", hostKey.getHost(), hostKey.getType(), hostKey.getKey());
        try {
            FileUtils.createFileIfMissing(filePath);
            // Opened in append mode so existing entries are kept and the new key is added at the
            // end.
            try (FileOutputStream fos = new FileOutputStream(filePath.toFile(), true)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_ADD_SSH_HOST_KEY, e);
        }
    }

    public static void checkConnection(SftpSettings config) throws BackupException {
        try (SftpClient client = new SftpClient(config)) {
            // Borrowing one channel and handing it straight back is the whole check. Any failure
            // to connect surfaces from borrow, and the try-with-resources then closes the pool and
            // its sessions.
            ChannelSftp sftp = client.pool.borrow();
            client.pool.release(sftp);
        }
    }

    public SftpClient(SftpSettings config) throws BackupException {
        this.pool = new SftpSessionPool(config);
    }

    public boolean exists(String path) throws BackupException {
        final ChannelSftp sftp = pool.borrow();
        try {
            return exists(sftp, path);
        } finally {
            pool.release(sftp);
        }
    }

    public InputStream download(String path) throws BackupException {
        LOG.debug("{}", path);
        final ChannelSftp sftp = pool.borrow();
        final InputStream in;
        try {
            in = sftp.get(path);
        } catch (SftpException e) {
            // The channel is released here only when get fails; on success it stays borrowed until
            // the returned stream is closed.
            pool.release(sftp);
            throw new BackupException(ERROR_STORAGE_SFTP_GET, e);
        }
        // Closing this stream closes the server stream and then releases the channel even if that
        // close throws. A caller who never closes it keeps the channel out of the pool.
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    pool.release(sftp);
                }
            }
        };
    }

    public void upload(InputStream in, String path) throws BackupException {
        LOG.debug("{}", path);
        final ChannelSftp sftp = pool.borrow();
        try {
            // Missing parent directories are created first so that put can write into a new
            // directory. A path with no slash after its first character has no parent to create.
            final String parent = parentDir(path);
            if (parent != null) {
                mkdirs(sftp, parent);
            }
            sftp.put(in, path);
        } catch (SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_PUT, e);
        } finally {
            pool.release(sftp);
        }
    }

    public void delete(String path) throws BackupException {
        LOG.debug("{}", path);
        final ChannelSftp sftp = pool.borrow();
        try {
            // Files are removed with a no-op callback, so plain deletes report nothing.
            removeFile(sftp, path, p -> {});
        } finally {
            pool.release(sftp);
        }
    }

    public void deleteRecursively(String path, Consumer<String> onDeleted) throws BackupException {
        LOG.debug("{}", path);
        final ChannelSftp sftp = pool.borrow();
        try {
            removeTree(sftp, path, onDeleted);
        } finally {
            pool.release(sftp);
        }
    }

    public void rename(String oldPath, String newPath) throws BackupException {
        final ChannelSftp sftp = pool.borrow();
        try {
            renameOnServer(sftp, oldPath, newPath);
        } finally {
            pool.release(sftp);
        }
    }

    private void renameOnServer(ChannelSftp sftp, String oldPath, String newPath) throws BackupException {
        LOG.debug("old = {}, new = {}", oldPath, newPath);
        try {
            // Locks on this client so that the existence check, removal and rename of one target
            // are not interleaved with another rename through the same client.
            synchronized (this) {
                // An existing target is removed first, giving overwrite semantics; otherwise its
                // parent directories are made so the rename has a directory to land in.
                if (exists(sftp, newPath)) {
                    sftp.rm(newPath);
                }
                else {
                    final String parent = parentDir(newPath);
                    if (parent != null) {
                        mkdirs(sftp, parent);
                    }
                }
                sftp.rename(oldPath, newPath);
            }
        } catch(SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_RENAME, e);
        }
    }

    public List<ChannelSftp.LsEntry> list(final String path) throws BackupException {
        LOG.debug("{}", path);
        final ChannelSftp sftp = pool.borrow();
        try {
            // The server listing includes the . and .. entries, which are dropped so callers see
            // only real children.
            return ((Vector<ChannelSftp.LsEntry>) sftp.ls(path))
                    .stream()
                    .filter(entry -> !entry.getFilename().equals("..") && !entry.getFilename().equals("."))
                    .collect(Collectors.toList());
        } catch (SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_LIST, e);
        } finally {
            pool.release(sftp);
        }
    }

    @Override
    public void close() {
        pool.close();
    }

    private static boolean exists(ChannelSftp sftp, String path) throws BackupException {
        try {
            sftp.stat(path);
            return true;
        } catch (SftpException e) {
            // Only the no-such-file status means absent; any other stat failure, such as denied
            // permission, is raised rather than read as false.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            } else {
                throw new BackupException(ERROR_STORAGE_SFTP_EXISTS, e);
            }
        }
    }

    /**
     * Static synchronized, so all clients share one lock while checking and creating directories.
     * For /a/b with neither level present, the call recurses to /a, whose parent is null, creates
     * /a and then /a/b. A level that already exists stops the recursion there.
     */
    private static synchronized void mkdirs(ChannelSftp sftp, String path) throws BackupException {
        LOG.debug("{}", path);
        if (path.equals("/")) {
            return;
        }
        if (exists(sftp, path)) {
            return;
        }
        final String parent = parentDir(path);
        if (parent != null) {
            mkdirs(sftp, parent);
        }
        mkdir(sftp, path);
    }

    private static void mkdir(ChannelSftp sftp, String path) throws BackupException {
        LOG.debug("{}", path);
        try {
            sftp.mkdir(path);
        } catch (SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_MKDIR, e);
        }
    }

    private synchronized void removeTree(ChannelSftp sftp, String path, Consumer<String> onDeleted) throws BackupException {
        try {
            final Vector<ChannelSftp.LsEntry> entries = sftp.ls(path);
            for (ChannelSftp.LsEntry entry : entries) {
                final String name = entry.getFilename();
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                // A slash is added only when path lacks one, so both dir and dir/ give dir/name.
                final String file = (path.endsWith("/") ? path : path + "/") + name;
                if (entry.getAttrs().isDir()) {
                    removeTree(sftp, file, onDeleted);
                } else {
                    removeFile(sftp, file, onDeleted);
                }
            }
            // Called after all children are gone and before rmdir, so each directory is reported
            // after its contents.
            onDeleted.accept(path);
            sftp.rmdir(path);
        } catch (SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_RMDIRS, e);
        }
    }

    private static void removeFile(ChannelSftp sftp, String path, Consumer<String> onDeleted) throws BackupException {
        LOG.debug("{}", path);
        try {
            // The callback runs before rm, so a path is reported even when its removal then fails.
            onDeleted.accept(path);
            sftp.rm(path);
        } catch (SftpException e) {
            throw new BackupException(ERROR_STORAGE_SFTP_RM, e);
        }
    }

    private static String parentDir(String path) {
        final int pos = path.lastIndexOf("/");
        // A slash at index 0, or none at all, means no parent: "/a" and "a" give null, while
        // "/a/b" gives "/a" and "x/y/z" gives "x/y".
        if (pos < 1) {
            return null;
        }
        else {
            return path.substring(0, pos);
        }
    }

}
