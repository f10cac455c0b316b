/*
 * Identifies a file by its device and inode numbers, read by reflection from the JDK's Unix file
 * key object. Keys compare by value, so two paths to the same file give equal keys. Any key that
 * cannot be read this way yields null instead.
 */
package com.ixtetra.qbackup.entries;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileKey {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileKey.class);

    private final long device;
    private final long inode;

    /**
     * Returns null for a null key, for any other key class, and when reflection fails. Failures
     * are logged, not thrown, so callers must handle null.
     */
    public static FileKey fromFileKey(Object fileKey) {

        if (fileKey != null) {
            Class<?> cls = fileKey.getClass();
            // device and inode numbers are only reachable through the JDK's internal Unix file key
            if (cls.getName().equals("sun.nio.fs.UnixFileKey")) {
                try {
                    Field devField = cls.getDeclaredField("st_dev");
                    // The fields are private in the JDK class. setAccessible can throw
                    // InaccessibleObjectException when the module is not opened to this code, and
                    // the catch below covers that case.
                    devField.setAccessible(true);
                    long dev = devField.getLong(fileKey);

                    Field inoField = cls.getDeclaredField("st_ino");
                    inoField.setAccessible(true);
                    long ino = inoField.getLong(fileKey);

                    LOGGER.debug("dev={},ino={}", dev, ino);

                    return new FileKey(dev, ino);

                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | InaccessibleObjectException e) {
                    LOGGER.error("", e);
                }
            }
        }

        return null;
    }

    public FileKey(long device, long inode) {
        this.device = device;
        this.inode = inode;
    }

    public long getDevice() {
        return device;
    }

    public long getInode() {
        return inode;
    }

    /**
     * Equality uses only the two numbers, matching hashCode, so keys work as hash map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof FileKey)) return false;

        FileKey other = (FileKey) obj;
        return this.device == other.device && this.inode == other.inode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, inode);
    }
}
