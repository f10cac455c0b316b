/*
 * Every member answers with a fixed value or does nothing, so code written against StorageBackend
 * can run against it with no special case for a missing backend.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * A backend with nothing behind it: used as the local cache when there is none. It holds no
 * object, writes and deletes are dropped, and reading throws.
 */
final class NullStorage implements StorageBackend {

    @Override
    public List<String> listBuckets() {
        return Collections.emptyList();
    }

    @Override
    public boolean createBucket() {
        // No bucket is ever made, so this always reports false.
        return false;
    }

    @Override
    public void deleteBucketIfEmpty() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean exists(String path) {
        return false;
    }

    @Override
    public void get(String path, ByteBuffer buffer) throws QBackupException {
        // Throws for any path, which matches exists reporting nothing stored.
        throw new QBackupException(ErrorCode.ERROR_STORAGE_UNABLE_TO_GET, path);
    }

    @Override
    public void put(ByteBuffer buffer, String path) {
        // Moves position to limit so the bytes count as consumed, though none are written.
        buffer.position(buffer.limit());
    }

    @Override
    public void delete(String path, Consumer<String> consumer) {
    }

    @Override
    public void deleteRecursivelyIf(String path, BiPredicate<String, Boolean> filter) {
    }

    @Override
    public void deleteRecursively(String path, Consumer<String> consumer) {
    }

    @Override
    public void flush() {
    }

    @Override
    public List<String> list(String path, boolean recursive) {
        // Empty for any path, recursive or not.
        return Collections.emptyList();
    }

    /**
     * The runnable is never called, so stats are left as given.
     */
    @Override
    public void collectStats(TransferStats stats, Runnable runnable) {
    }

    @Override
    public void close() {
    }
}
