/*
 * Stores backup objects as plain files under a root directory taken from the configuration, and
 * maps each relative path onto that directory through resolvePath. Writes go to a temporary file
 * in the target's directory and are then moved into place atomically, so a file appears under its
 * final name only once it is fully written. Listing walks the tree and reports names relative to
 * root. The delete methods report removed paths through caller-supplied callbacks. The bucket is
 * the root directory itself: createBucket makes it, deleteBucketIfEmpty removes it, and a missing
 * root counts as empty storage.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import static com.ixtetra.qbackup.ErrorCode.*;

final class LocalStorage implements StorageBackend {
    /**
     * The configured root as given, which resolvePath joins with relative paths; root is the same
     * location as a Path, used for existence checks and for relativizing walked files.
     */
    private final String rootPath;

    private final Path root;

    public LocalStorage(LocalStorageConfig config) {
        rootPath = config.getPath();
        root = Paths.get(rootPath);
    }

    @Override
    public List<String> listBuckets() throws QBackupException {
        // Local storage has a single implicit bucket, the root directory, so no bucket names are
        // listed.
        return Collections.emptyList();
    }

    public boolean isRemote() throws QBackupException {
        return false;
    }

    @Override
    public void flush() throws QBackupException {
    }

    @Override
    public boolean isEmpty() throws QBackupException {
        try {
            // A root that was never created reports empty, the same as an existing directory with
            // no entries.
            return  (!FileUtils.exists(root) || FileUtils.isEmptyDir(root));
        } catch (final IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_IS_EMPTY, e);
        }
    }

    @Override
    public boolean exists(String relPath) throws QBackupException {
        final Path path = resolvePath(relPath);
        try {
            return FileUtils.exists(path);
        } catch(IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_EXISTS, e);
        }
    }

    @Override
    public void get(String relPath, ByteBuffer buffer) throws QBackupException {
        final Path path = resolvePath(relPath);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            // Stops at end of file or once the buffer is full, whichever comes first. A file
            // longer than the buffer's remaining space is read only up to that space, and a
            // shorter one leaves the buffer's position just past the last byte read.
            while (channel.read(buffer) != -1 && buffer.hasRemaining()) {
                // read until buffer is full
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_GET, e);
        }
    }

    @Override
    public void put(ByteBuffer buffer, String relPath) throws QBackupException {
        final Path path = resolvePath(relPath);
        try {
            // The temporary file is made in the destination's own directory so the move below
            // stays within one file system, which ATOMIC_MOVE requires.
            Path tempPath = FileUtils.createTempFile(path.getParent());
            boolean moved = false;
            try {
                try (FileChannel ch = FileChannel.open(tempPath, StandardOpenOption.WRITE)) {
                    // A single write may take only part of the buffer, so writing repeats until
                    // its position reaches its limit.
                    while (buffer.hasRemaining()) {
                        ch.write(buffer);
                    }
                }
                // If the move throws, moved stays false and the finally block deletes the
                // temporary file, so no partial file is left behind.
                Files.move(tempPath, path, StandardCopyOption.ATOMIC_MOVE);
                moved = true;
            } finally {
                if (!moved) {
                    Files.deleteIfExists(tempPath);
                }
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_PUT, e);
        }
    }

    @Override
    public void delete(String relPath, Consumer<String> onDeleted) throws QBackupException {
        final Path path = resolvePath(relPath);
        try {
            // A missing file is not an error: the method returns without calling onDeleted.
            if (!FileUtils.exists(path)) {
                return;
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE, e);
        }
        // The callback gets the resolved path (root joined with relPath), not the relative one. It
        // runs before the deletion, so it is still called when Files.delete then fails.
        onDeleted.accept(path.toString());
        try {
            Files.delete(path);
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE, e);
        }
    }

    @Override
    public void deleteRecursively(String relPath, Consumer<String> onDeleted) throws QBackupException {
        final Path path = resolvePath(relPath);
        try {
            if (!FileUtils.exists(path)) {
                return;
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE_RECURSIVELY, e);
        }
        try {
            FileUtils.deleteTree(path, p -> {
                onDeleted.accept(p.toString());
            });
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE_RECURSIVELY, e);
        }
    }

    @Override
    public void deleteRecursivelyIf(String relPath, BiPredicate<String, Boolean> pred) throws QBackupException {
        final Path path = resolvePath(relPath);
        try {
            if (!FileUtils.exists(path)) {
                return;
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE_RECURSIVELY, e);
        }
        try {
            FileUtils.deleteTreeIf(path, (p, isDir) -> {
                // The predicate sees each walked path relative to root, joined by
                // PathPrefixer.joinPathParts, plus whether it is a directory. This differs from
                // deleteRecursively, whose callback gets full path strings.
                return pred.test(PathPrefixer.joinPathParts(root.relativize(p)), isDir);
            });
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE_RECURSIVELY, e);
        }
    }

    @Override
    public boolean createBucket() throws QBackupException {
        // Returns false when the root directory already exists and true only when this call
        // created it.
        if (Files.isDirectory(root)) {
            return false;
        }
        try {
            FileUtils.createDirectories(root);
        } catch (IOException e) {
            throw new QBackupException(ERROR_IO, e);
        }
        return true;
    }

    @Override
    public void deleteBucketIfEmpty() throws QBackupException {
        try {
            FileUtils.deleteEmptyDirectory(root.toAbsolutePath());
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_DELETE, e);
        }
    }

    @Override
    public List<String> list(String relPath, boolean recursive) throws QBackupException {
        final List<String> files = new ArrayList<>();
        try {
            // Each file found is added in walk order; a missing start path gives an empty list.
            walkFiles(relPath, recursive, files::add);
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_LIST, e);
        }
        return files;
    }

    private void walkFiles(String relPath, boolean recursive, Consumer<String> consumer) throws IOException {
        final Path start = resolvePath(relPath);
        // A missing start, or one that is a plain file, yields nothing, so listing a non-directory
        // path returns an empty list rather than failing.
        if (!FileUtils.exists(start) || !Files.isDirectory(start)) {
            return;
        }
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files whose names end in .tmp are left out of listings. Names are made relative
                // to root, not to start, so root/a/x listed from "a" is reported from the parts a
                // and x.
                if (!file.toString().endsWith(".tmp")) {
                    final Path relFile = root.relativize(file);
                    consumer.accept(PathPrefixer.joinPathParts(relFile));
                }
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Without recursion, only the start directory is entered and every subdirectory is
                // skipped whole; directories themselves are never reported, only files. For
                // root/a/x and root/a/b/y, list("a", false) yields the entry for a/x, and
                // list("a", true) adds a/b/y.
                return (recursive || start.equals(dir)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
            }
        });
    }

    @Override
    public void collectStats(TransferStats counter, Runnable onFileAdded) throws QBackupException {
        try {
            if (FileUtils.exists(root)) {
                // Counts everything under root, including the .tmp files that list leaves out.
                walkSizes(root.toFile(), counter, onFileAdded);
            }
        } catch (IOException e) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_GET_STORAGE_INFO, e);
        }
    }

    private void walkSizes(File root, TransferStats counter, Runnable onFileAdded) throws QBackupException {
        // listFiles returns null when the directory cannot be read; the count then fails rather
        // than report a smaller size.
        File[] files = root.listFiles();
        if (files == null) {
            throw new QBackupException(ERROR_STORAGE_LOCAL_GET_STORAGE_INFO, root.toString());
        }
        for (File file : files) {
            // Directories are descended into rather than counted; each other entry adds its length
            // to counter and fires onFileAdded once.
            if (file.isDirectory()) {
                walkSizes(file, counter, onFileAdded);
            }
            else {
                counter.addObject(file.length());
                onFileAdded.run();
            }
        }
    }

    private Path resolvePath(String relPath) {
        // A null relPath addresses the root itself; otherwise relPath is appended to the
        // configured root string.
        return relPath == null ? Paths.get(rootPath) : Paths.get(rootPath, relPath);
    }

    @Override
    public void close() {
    }

}
