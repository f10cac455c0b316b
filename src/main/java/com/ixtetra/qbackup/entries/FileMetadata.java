/*
 * Immutable snapshot of one file's attributes: times in nanoseconds, size, type flags, link
 * target, device/inode key, and either DOS or POSIX attributes. read builds it from attributes the
 * JDK returned, while the public constructor and withSize let callers rebuild or adjust it from
 * stored values. toFlags packs the type flags into a small int and the static has*Flag methods
 * decode one, so both must keep the same bit assignments.
 */
package com.ixtetra.qbackup.entries;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public final class FileMetadata {

    /**
     * Times are kept as nanosecond longs. Both conversion directions use this unit, so a stored
     * value read back gives the same FileTime.
     */
    private static final TimeUnit timeUnit = TimeUnit.NANOSECONDS;

    private final long lastModifiedNanos;
    private final long createdNanos;
    private final long size;

    private final boolean regularFile;
    private final boolean directory;
    private final boolean symlink;
    private final String symlinkTarget;
    private final FileKey fileKey;

    private final DosAttributes dosAttributes;
    private final PosixAttributes posixAttributes;

    /**
     * Zero times and size, marked as a regular file, with no link target, key or attributes;
     * toFlags on it gives 1.
     */
    public static FileMetadata EMPTY = new FileMetadata(
            0, 0, 0,
            true, false, false,
            null, null,
            null, null);

    /**
     * The attribute type decides the branch. DosFileAttributes fill only the DOS part, and
     * anything else tries POSIX, which may still come back null. The path is used only to read a
     * symlink target, and that read can throw IOException.
     */
    public static FileMetadata read(Path path, BasicFileAttributes basicAttrs) throws IOException {

        DosAttributes dosAttributes = null;
        PosixAttributes posixAttributes = null;
        if (basicAttrs instanceof DosFileAttributes) {
            dosAttributes = new DosAttributes((DosFileAttributes) basicAttrs);
        } else {
            posixAttributes = PosixAttributes.fromBasicAttributes(basicAttrs);
        }

        // A target is read only when the attributes describe the link itself; attributes read by
        // following links report isSymbolicLink as false.
        String symlinkTarget = basicAttrs.isSymbolicLink() ? Files.readSymbolicLink(path).toString() : null;
        FileKey fileKey = FileKey.fromFileKey(basicAttrs.fileKey());

        return new FileMetadata(
                toNanos(basicAttrs.lastModifiedTime()),
                toNanos(basicAttrs.creationTime()),
                basicAttrs.size(),
                basicAttrs.isRegularFile(),
                basicAttrs.isDirectory(),
                basicAttrs.isSymbolicLink(),
                symlinkTarget,
                fileKey,
                dosAttributes,
                posixAttributes
        );
    }

    public FileMetadata(long lastModifiedNanos, long createdNanos, long size,
                        boolean regularFile, boolean directory, boolean symlink,
                        String symlinkTarget,
                        FileKey fileKey,
                        DosAttributes dosAttrs, PosixAttributes posixAttrs) {
        this.lastModifiedNanos = lastModifiedNanos;
        this.createdNanos = createdNanos;
        this.size = size;
        this.regularFile = regularFile;
        this.directory = directory;
        this.symlink = symlink;
        this.symlinkTarget = symlinkTarget;
        this.fileKey = fileKey;
        this.dosAttributes = dosAttrs;
        this.posixAttributes = posixAttrs;
    }

    /**
     * Copy with a new size and every other field shared. The source instance stays unchanged.
     */
    public FileMetadata withSize(long size) {
        return new FileMetadata(
                this.lastModifiedNanos,
                this.createdNanos,
                size,
                this.regularFile,
                this.directory,
                this.symlink,
                this.symlinkTarget,
                this.fileKey,
                this.dosAttributes,
                this.posixAttributes
        );
    }

    /**
     * FileTime.to saturates instead of overflowing. Times too far from the epoch to fit a long
     * count of nanoseconds clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    private static long toNanos(FileTime ft) {
        return ft.to(timeUnit);
    }

    private static FileTime toFileTime(long nanos) {
        return FileTime.from(nanos, timeUnit);
    }

    public long getLastModifiedNanos() {
        return lastModifiedNanos;
    }

    public FileTime getLastModifiedTime() {
        return toFileTime(lastModifiedNanos);
    }

    public long getCreatedNanos() {
        return createdNanos;
    }

    public FileTime getCreatedTime() {
        return toFileTime(createdNanos);
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSymlink() {
        return symlink;
    }

    public String getSymlinkTargetPath() {
        return symlinkTarget;
    }

    public DosAttributes getDosAttributes() {
        return dosAttributes;
    }

    public PosixAttributes getPosixAttributes() {
        return posixAttributes;
    }

    public FileKey getFileKey() {
        return fileKey;
    }

    /**
     * A directory gives 2, and hasDirectoryFlag(2) is then true while the other two tests are
     * false. Keep these bits in step with the has*Flag methods below.
     */
    public int toFlags() {
        return (regularFile ? 1 : 0)
                | (directory ? 2 : 0)
                | (symlink ? 4 : 0);
    }

    /**
     * Any int with bit 1 set counts, whatever its other bits.
     */
    public static boolean hasRegularFlag(int flags) {
        return (flags & 1) > 0;
    }

    public static boolean hasDirectoryFlag(int flags) {
        return (flags & 2) > 0;
    }

    public static boolean hasSymlinkFlag(int flags) {
        return (flags & 4) > 0;
    }
}
