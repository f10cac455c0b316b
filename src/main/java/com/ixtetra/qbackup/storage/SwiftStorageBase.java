/*
 * Implements the storage backend operations shared by Swift-based stores, on top of an
 * ObjectStoreClient and a single container. Each path is mapped to an object name through a
 * PathPrefixer, the client is called, and any failure is wrapped in a QBackupException with an
 * operation-specific error code. Listing, recursive deletion and statistics page through the
 * object listing: they reuse one request and move its marker forward until the result is no longer
 * truncated. Recursive deletes hand each page to a task runner sized by the thread count, so
 * several page deletions can be in flight at once.
 */
package com.ixtetra.qbackup.storage;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.SwiftApiModels.ContainerInfo;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectInfo;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectListRequest;
import com.ixtetra.qbackup.config.SwiftApiModels.ObjectListResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

abstract class SwiftStorageBase implements StorageBackend {
    /**
     * Size of the task runner that deleteRecursively uses for page deletions.
     */
    private final int threads;
    private final String containerName;
    private final PathPrefixer keyMapper;
    private final ObjectStoreClient swiftClient;

    SwiftStorageBase(
            int threads,
            String containerName,
            String prefix,
            ObjectStoreClient swiftClient) {
        this.threads = threads;
        this.containerName = containerName;
        this.keyMapper = new PathPrefixer(prefix);
        this.swiftClient = swiftClient;
    }

    @Override
    public List<String> listBuckets() throws QBackupException {
        try {
            return swiftClient.listBuckets().stream()
                    .map(ContainerInfo::getName)
                    .collect(Collectors.toList());
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_LIST_BUCKETS, err);
        }
    }

    /** Returns true if the container has been created. */
    @Override
    public synchronized boolean createBucket() throws QBackupException {
        // Synchronized together with deleteBucketIfEmpty, so that within this instance the
        // existence check and the create or delete are not interleaved.
        try {
            if (swiftClient.containerExists(containerName)) {
                return false;
            } else {
                swiftClient.createContainer(containerName);
                return true;
            }
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_CREATE_BUCKET, err);
        }
    }

    /** Deletes the bucket if it is empty. */
    @Override
    public synchronized void deleteBucketIfEmpty() throws QBackupException {
        try {
            // Emptiness here covers the whole container, so objects under other prefixes prevent
            // the deletion.
            if (isContainerEmpty()) {
                swiftClient.deleteContainer(containerName);
            }
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_DELETE_BUCKET_IF_EMPTY, err);
        }
    }

    private boolean isContainerEmpty() throws QBackupException {
        ObjectListRequest req = new ObjectListRequest()
                .withBucketName(containerName)
                .withMaxKeys(1);
        return swiftClient.listObjects(req).getSwiftObjects().isEmpty();
    }

    @Override
    public boolean isEmpty() throws QBackupException {
        // Unlike isContainerEmpty, this check is scoped to the prefix directory, so objects under
        // other prefixes in the same container do not count.
        String prefix = keyMapper.toDir(null);

        ObjectListRequest req = new ObjectListRequest()
                .withBucketName(containerName)
                .withPrefix(prefix)
                .withMaxKeys(1);

        try {
            return swiftClient.listObjects(req).getSwiftObjects().isEmpty();
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_IS_EMPTY, err);
        }
    }

    @Override
    public boolean exists(String path) throws QBackupException {
        String objectName = keyMapper.toKey(path);
        try {
            return swiftClient.objectExists(containerName, objectName);
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_EXISTS, e);
        }
    }

    @Override
    public void get(String path, ByteBuffer buf) throws QBackupException {
        String objectName = keyMapper.toKey(path);
        try {
            swiftClient.downloadObject(containerName, objectName, buf);
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_GET, e);
        }
    }

    @Override
    public void put(ByteBuffer buf, String path) throws QBackupException {
        String objectName = keyMapper.toKey(path);

        try {
            swiftClient.uploadObject(buf, containerName, objectName);
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_PUT, e);
        }
    }

    @Override
    public void delete(String path, Consumer<String> beforeDelete) throws QBackupException {
        String objectName = keyMapper.toKey(path);

        // Called with the full object name before the request is sent, even if the delete then
        // fails.
        beforeDelete.accept(objectName);
        try {
            swiftClient.deleteObject(containerName, objectName);
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_DELETE, e);
        }
    }

    @Override
    public void deleteRecursively(
            String path, Consumer<String> beforeDelete) throws QBackupException {
        String prefix = keyMapper.toDir(path);

        ObjectListRequest req = new ObjectListRequest()
                .withBucketName(containerName)
                .withPrefix(prefix);

        // The runner is sized by threads. drain is called only after every page has been
        // submitted, and shutdown in finally runs even when listing or draining throws.
        BoundedTaskRunner<Void> taskRunner = new BoundedTaskRunner<>(threads);
        try {
            ObjectListResult listing;
            do {
                listing = swiftClient.listObjects(req);
                // Each page's names go into a fresh list that only its own task captures, so later
                // pages never change what an earlier task deletes. For example, three pages submit
                // three tasks, each deleting one page in a single deleteObjects call.
                List<String> objectNames = listing.getSwiftObjects().stream()
                        .map(ObjectInfo::getName)
                        .collect(Collectors.toList());
                if (!objectNames.isEmpty()) {
                    taskRunner.submit(new Task<Void>() {
                        @Override
                        public Void call() throws QBackupException {
                            return deleteBatch();
                        }

                        public Void deleteBatch() throws QBackupException {
                            // beforeDelete sees only the first name of the page, once per batch.
                            beforeDelete.accept(objectNames.get(0));
                            swiftClient.deleteObjects(containerName, objectNames);
                            return null;
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Rethrows the task's failure through Errors.unwrap instead of
                            // ignoring it.
                            throw Errors.unwrap(t);
                        }
                    });
                }
                // The request is reused: moving its marker makes the next iteration fetch the page
                // after this one, and the loop ends once the listing is not truncated.
                req.setMarker(listing.getNextMarker());
            } while (listing.isTruncated());

            taskRunner.drain();
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_DELETE_RECURSIVELY, e);
        } finally {
            taskRunner.shutdown();
        }
    }

    @Override
    public void deleteRecursivelyIf(
            String path,
            BiPredicate<String, Boolean> consumer) throws QBackupException {
        throw new AssertionError("Not implemented");
    }

    @Override
    public void flush() throws QBackupException {
    }

    @Override
    public List<String> list(String path, boolean recursive) throws QBackupException {
        List<String> result = new ArrayList<>();
        try {
            listInto(path, recursive, result::add);
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_LIST, err);
        }
        return result;
    }

    private void listInto(
            String path, boolean recursive, Consumer<String> consumer) throws QBackupException {
        String prefix = keyMapper.toDir(path);

        // Without a delimiter, every object under the prefix is listed; with "/", the server
        // groups names that continue past a further slash instead of listing them one by one.
        String delimiter = (recursive ? null : "/");

        ObjectListRequest req = new ObjectListRequest()
                .withBucketName(containerName)
                .withPrefix(prefix)
                .withDelimiter(delimiter);

        ObjectListResult listing;
        do {
            listing = swiftClient.listObjects(req);

            // Names outside the prefix, for which stripPrefix returns null, are dropped before
            // they reach the consumer.
            listing.getSwiftObjects().stream()
                    .map(ObjectInfo::getName)
                    .map(keyMapper::stripPrefix)
                    .filter(Objects::nonNull)
                    .forEach(consumer);

            req.setMarker(listing.getNextMarker());
        } while (listing.isTruncated());
    }

    @Override
    public void collectStats(
            TransferStats stats, Runnable cancellationPoller) throws QBackupException {
        // Uses the same prefix scope as isEmpty.
        String prefix = keyMapper.toDir(null);

        ObjectListRequest req = new ObjectListRequest()
                .withBucketName(containerName)
                .withPrefix(prefix);

        try {
            ObjectListResult listing;
            do {
                listing = swiftClient.listObjects(req);
                listing.getSwiftObjects().stream()
                        .forEach(objectInfo -> {
                            stats.addObject(objectInfo.getSize());
                            stats.setLabel(objectInfo.getName());
                        });
                // Cancellation is polled once per page rather than once per object.
                cancellationPoller.run();
                req.setMarker(listing.getNextMarker());
            } while(listing.isTruncated());
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_SWIFT_GET_STORAGE_INFO, err);
        } finally {
            // Clears the label and polls again, whether the walk succeeded or failed.
            stats.setLabel(null);
            cancellationPoller.run();
        }
    }

    @Override
    public void close() {
        // Closing the backend also closes the ObjectStoreClient it was built with.
        swiftClient.close();
    }
}
