/*
 * Defines what a storage backend offers: bucket creation, listing and deletion; path-based reads,
 * writes, deletes and listings; and a statistics pass that reports progress through a callback.
 * Failures surface as QBackupException.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

interface StorageBackend extends AutoCloseable {
    List<String> listBuckets() throws QBackupException;

    boolean createBucket() throws QBackupException;

    void deleteBucketIfEmpty() throws QBackupException;

    boolean isEmpty() throws QBackupException;

    boolean exists(String path) throws QBackupException;

    void get(String path, ByteBuffer buffer) throws QBackupException;

    /**
     * Does two remote calls; a file removed between the check and the download makes get throw
     * instead of returning false.
     */
    default boolean getIfExists(String path, ByteBuffer buffer) throws QBackupException {
        if (!exists(path)) {
            return false;
        }
        get(path, buffer);
        return true;
    }

    void put(ByteBuffer buffer, String path) throws QBackupException;

    /**
     * The consumer is told what is being removed; B2Storage passes it the full bucket key before
     * it attempts the delete.
     */
    void delete(String path, Consumer<String> consumer) throws QBackupException;

    void deleteRecursivelyIf(String path, BiPredicate<String, Boolean> filter) throws QBackupException;

    void deleteRecursively(String path, Consumer<String> consumer) throws QBackupException;

    void flush() throws QBackupException;

    List<String> list(String path, boolean recursive) throws QBackupException;

    /**
     * B2Storage fills stats page by page, calling runnable after each page and once more at the
     * end.
     */
    void collectStats(TransferStats stats, Runnable runnable) throws QBackupException;

    @Override
    void close();
}
