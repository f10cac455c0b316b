/*
 * Adapts a B2Client to the StorageBackend contract for one configured bucket. Every path-based
 * call first maps the caller's path to a bucket key or key prefix through the shared PathPrefixer,
 * so objects live under the configured prefix. Bucket-level calls use bucketName directly. Each
 * method catches any Throwable from the client and rethrows it as a QBackupException with an error
 * code specific to that operation. Listing, recursive deletion and statistics page through
 * results: they copy each page's next marker into the reused request and repeat while the page is
 * truncated.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.B2StorageConfig;
import com.ixtetra.qbackup.config.dto.FileInfo;
import com.ixtetra.qbackup.config.dto.ListFilesPage;
import com.ixtetra.qbackup.config.dto.ListFilesRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

class B2Storage implements StorageBackend {
    /**
     * Sizes both the client, which receives it at construction, and the BoundedTaskRunner created
     * by each deleteRecursively call.
     */
    private final int concurrency;

    private final B2Client client;

    private final String bucketName;

    /**
     * Translates between caller paths and bucket keys: toKey for single files, toDir for listing
     * prefixes, and stripPrefix to turn listed keys back into caller paths.
     */
    private final PathPrefixer keyMapper;

    /**
     * Constructor; set up B2Client with the configured keyId and applicationKey, set the configured bucket,
     * set the path prefix of all paths in every operation to the configured prefix.
     */
    B2Storage(int concurrency, B2StorageConfig config) {
        this.concurrency = concurrency;
        this.client = new B2Client(config.getKeyId(), config.getApplicationKey(), concurrency);
        this.bucketName = config.getBucketName();
        this.keyMapper = new PathPrefixer(config.getPrefix());
    }

    @Override
    public List<String> listBuckets() throws QBackupException {
        try {
            return client.listBucketNames();
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_LIST_BUCKETS, e);
        }
    }

    /**
     * Returns true only when this call created the bucket and false when it already existed. It is
     * synchronized so two calls on this instance cannot both pass the hasBucket check and both try
     * to create the bucket.
     */
    @Override
    public synchronized boolean createBucket() throws QBackupException {
        try {
            if (client.hasBucket(bucketName)) {
                return false;
            } else {
                client.createBucket(bucketName);
                return true;
            }
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_CREATE_BUCKET, e);
        }
    }

    /**
     * Emptiness is judged for the whole bucket without the configured prefix, so objects outside
     * this backend's prefix also keep the bucket from being deleted.
     */
    @Override
    public synchronized void deleteBucketIfEmpty() throws QBackupException {
        try {
            if (isBucketEmpty()) {
                client.deleteBucket(bucketName);
            }
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_DELETE_BUCKET_IF_EMPTY, e);
        }
    }

    /**
     * Reads one page of listFiles with no prefix; any object on it means the bucket is not empty.
     */
    private boolean isBucketEmpty() {
        ListFilesRequest request = new ListFilesRequest().withBucketName(bucketName);
        return client.listFiles(request).getB2Objects().isEmpty();
    }

    @Override
    public boolean isEmpty() throws QBackupException {
        // toDir(null) is used here and in collectStats as the prefix for the whole of this
        // backend's area of the bucket.
        String prefix = keyMapper.toDir(null);

        ListFilesRequest request = new ListFilesRequest().withBucketName(bucketName).withPrefix(prefix);

        try {
            return client.listFiles(request).getB2Objects().isEmpty();
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_IS_EMPTY, e);
        }
    }

    @Override
    public boolean exists(String path) throws QBackupException {
        String key = keyMapper.toKey(path);

        try {
            return client.hasFile(bucketName, key);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_EXISTS, e);
        }
    }

    /**
     * Download the file at the given 'path' into the given buffer.
     */
    @Override
    public void get(String path, ByteBuffer buffer) throws QBackupException {
        String key = keyMapper.toKey(path);

        try {
            client.downloadFile(bucketName, key, buffer);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_GET, e);
        }
    }

    /**
     * Upload the buffer to the given 'path'.
     */
    @Override
    public void put(ByteBuffer buffer, String path) throws QBackupException {
        String key = keyMapper.toKey(path);

        try {
            client.uploadFile(buffer, bucketName, key);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_PUT, e);
        }
    }

    /**
     * Delete the file at the given 'path'.
     */
    @Override
    public void delete(String path, Consumer<String> consumer) throws QBackupException {
        // The consumer sees the full bucket key, not the caller's path. It is notified before the
        // delete is attempted, so it is called even when the delete then fails.
        String key = keyMapper.toKey(path);
        consumer.accept(key);
        try {
            client.deleteFile(bucketName, key);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_DELETE, e);
        }
    }

    @Override
    public void deleteRecursively(String path, Consumer<String> consumer) throws QBackupException {
        String prefix = keyMapper.toDir(path);

        ListFilesRequest request = new ListFilesRequest().withBucketName(bucketName).withPrefix(prefix);

        // A fresh runner per call, sized by concurrency, receives one task per object version
        // while this thread keeps listing pages.
        BoundedTaskRunner<Void> runner = new BoundedTaskRunner<>(concurrency);
        try {
            ListFilesPage page;
            do {
                // Lists file versions rather than files, so each stored version under the prefix
                // gets its own delete task.
                page = client.listFileVersions(request);
                for (FileInfo file : page.getB2Objects()) {
                    runner.submit(new Task<Void>() {
                        @Override
                        public Void call() throws QBackupException {
                            return deleteVersion();
                        }

                        public Void deleteVersion() throws QBackupException {
                            // This runs inside the task, so it is called on whatever thread the
                            // runner uses. The name passed is the full key, including the
                            // configured prefix.
                            consumer.accept(file.getFileName());
                            client.deleteFileVersion(file);
                            return null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            throw Errors.unwrap(e);
                        }
                    });
                }
                // Copies the page's continuation marker into the reused request so the next call
                // resumes after this page.
                request.setListObjectsMarker(page.getNextListObjectsMarker());
            } while (page.isTruncated());
            // drain is reached only after every page has been listed and submitted. The finally
            // block shuts the runner down whether deletion succeeded or failed.
            runner.drain();
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_DELETE_RECURSIVELY, e);
        } finally {
            runner.shutdown();
        }
    }

    @Override
    public void deleteRecursivelyIf(String path, BiPredicate<String, Boolean> predicate) throws QBackupException {
        throw new AssertionError("Not implemented");
    }

    @Override
    public void flush() throws QBackupException {

    }

    @Override
    public List<String> list(String path, boolean recursive) throws QBackupException {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            listInto(path, recursive, arrayList::add);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_LIST, e);
        }
        return arrayList;
    }

    private void listInto(String path, boolean recursive, Consumer<String> consumer) {
        String prefix = keyMapper.toDir(path);

        // A "/" delimiter restricts results to one level below the prefix; null lists every key
        // under it.
        String delimiter = recursive ? null : "/";

        ListFilesRequest request =
            new ListFilesRequest().withBucketName(bucketName).withPrefix(prefix).withDelimiter(delimiter);

        ListFilesPage b2ListFilesPage;
        do {
            b2ListFilesPage = client.listFiles(request);
            b2ListFilesPage.getB2Objects().stream()
                           .map(FileInfo::getFileName)
                           .map(keyMapper::stripPrefix)
                           .filter(Objects::nonNull)
                           .forEach(consumer);
            request.setListObjectsMarker(b2ListFilesPage.getNextListObjectsMarker());
        } while (b2ListFilesPage.isTruncated());
    }

    @Override
    public void collectStats(TransferStats stats, Runnable runnable) throws QBackupException {
        // Each version under the prefix is counted with its size, and the label follows the last
        // file name seen. runnable is invoked once per page so the caller can report progress.
        String prefix = keyMapper.toDir(null);

        ListFilesRequest request = new ListFilesRequest().withBucketName(bucketName).withPrefix(prefix);
        ListFilesPage page;
        try {
            do {
                page = client.listFileVersions(request);
                page.getB2Objects().stream().forEach(file -> {
                    stats.addObject(file.getSize());
                    stats.setLabel(file.getFileName());
                });
                runnable.run();
                request.setListObjectsMarker(page.getNextListObjectsMarker());
            } while (page.isTruncated());
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_B2_GET_STORAGE_INFO, e);
        } finally {
            // Clears the label and calls runnable once more, even on failure, so the last report
            // does not carry a file name.
            stats.setLabel(null);
            runnable.run();
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
