/*
 * Implements the storage backend on Azure Blob Storage. Backup paths are mapped through a
 * PathPrefixer to block blob names inside one container. Each operation calls the Azure SDK and
 * wraps any failure in a QBackupException that carries an operation-specific error code. The
 * client and the container reference are both built once in the constructor, from the account
 * name, the key and an optional blob endpoint. Listing, emptiness checks, recursive deletes and
 * statistics all go through listBlobs, which turns a path into a directory prefix under the
 * configured prefix. Uploads attach a per-call request listener to force fixed-length streaming,
 * and recursive deletes run in server-side batches of up to 256 blobs.
 */
package com.ixtetra.qbackup.storage;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.StorageEvent;
import com.microsoft.azure.storage.StorageEventMultiCaster;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobDeleteBatchOperation;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.AzureStorageConfig;
import com.ixtetra.qbackup.io.ByteBufferInputStream;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureStorage implements StorageBackend {
    private static final Logger logger = LoggerFactory.getLogger(AzureStorage.class);
    private final CloudBlobClient blobClient;
    private final CloudBlobContainer container;
    private final PathPrefixer keyMapper;

    /**
     * Factory in front of the private constructor, so any client or container setup error surfaces
     * here as a QBackupException.
     */
    static AzureStorage create(AzureStorageConfig props) throws QBackupException {
        return new AzureStorage(props);
    }

    private AzureStorage(AzureStorageConfig props) throws QBackupException {
        this.blobClient = createClient(props);
        // With a blank container name the field stays null: listBuckets needs only the client, but
        // every other operation dereferences the container.
        this.container = Strings.isBlank(props.getContainerName()) ? null : getContainer(props.getContainerName());
        this.keyMapper = new PathPrefixer(props.getPrefix());

        // put sets Content-Length explicitly on the HttpURLConnection, and the JDK treats that
        // header as restricted and ignores it unless this property is true.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private static CloudBlobClient createClient(AzureStorageConfig props) throws QBackupException {
        try {
            StorageCredentialsAccountAndKey credentials =
                    new StorageCredentialsAccountAndKey(
                            props.getAccountName(),
                            props.getAccountKey());
            CloudStorageAccount account;
            // Without a custom endpoint, the account's default public endpoints are derived from
            // the account name, over HTTPS.
            if (Strings.isBlank(props.getEndpoint())) {
                boolean useHttps = true;
                account = new CloudStorageAccount(credentials, useHttps);
            } else {
                // A custom endpoint replaces only the blob service. The queue and table endpoints
                // still point at the public Azure hosts for this account, because this constructor
                // overload takes all three.
                URI blobEndpoint = URI.create(props.getEndpoint());
                URI queueEndpoint = URI.create(
                        String.format("https://%s.queue.core.windows.net/", props.getAccountName()));
                URI tableEndpoint = URI.create(
                        String.format("https://%s.table.core.windows.net/", props.getAccountName()));
                account = new CloudStorageAccount(credentials, blobEndpoint, queueEndpoint, tableEndpoint);
            }
            CloudBlobClient client = account.createCloudBlobClient();
            // Uploads of at most 67108864 bytes (64 MiB) go as a single put request; the SDK
            // splits larger uploads into blocks.
            client.getDefaultRequestOptions().setSingleBlobPutThresholdInBytes(67108864);
            return client;
        } catch (URISyntaxException | IllegalArgumentException err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_INITIALIZE, err);
        }
    }

    private CloudBlobContainer getContainer(String containerName) throws QBackupException {
        try {
            return blobClient.getContainerReference(containerName);
        } catch (URISyntaxException | StorageException err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_GET_CONTAINER);
        }
    }

    /**
     * Maps a backup path to its full blob name under the prefix; this only builds a reference, and
     * no request is sent yet.
     */
    private CloudBlockBlob getBlob(String path) throws URISyntaxException, StorageException {
        String key = keyMapper.toKey(path);
        return container.getBlockBlobReference(key);
    }

    @Override
    public List<String> listBuckets() throws QBackupException {
        try {
            // Lists every container of the account, independent of the configured container and
            // prefix.
            return StreamSupport.stream(blobClient.listContainers().spliterator(), false)
                    .map(CloudBlobContainer::getName)
                    .collect(Collectors.toList());
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_LIST_BUCKETS, err);
        }
    }

    /** Returns true if the container has been created. */
    @Override
    public boolean createBucket() throws QBackupException {
        try {
            return container.createIfNotExists();
        } catch (StorageException err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_CREATE_BUCKET);
        }
    }

    /** Deletes the container if it is empty. */
    @Override
    public void deleteBucketIfEmpty() throws QBackupException {
        try {
            // Checks the whole container, not just the configured prefix, so blobs under other
            // prefixes keep it alive; one element of the listing is enough to decide.
            if (container.exists()) {
                if (!container.listBlobs().iterator().hasNext()) {
                    container.delete();
                    logger.debug("container {} deleted",
                            container.getName());
                }
            }
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_DELETE_BUCKET_IF_EMPTY, err);
        }
    }

    @Override
    public boolean isEmpty() throws QBackupException {
        try {
            // The listing is scoped by keyMapper.toDir rather than the whole container, so it
            // differs from deleteBucketIfEmpty; any entry, blob or directory, means not empty.
            Iterable<ListBlobItem> listing = listBlobs(null, false);
            return !listing.iterator().hasNext();
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_IS_EMPTY, err);
        }
    }

    @Override
    public boolean exists(String path) throws QBackupException {
        try {
            return getBlob(path).exists();
        } catch (URISyntaxException | StorageException e) {
            throw new QBackupException(ERROR_STORAGE_AZURE_EXISTS, e);
        }
    }

    @Override
    public void get(String path, ByteBuffer buf) throws QBackupException {
        // try-with-resources closes the blob stream even when copying into buf fails.
        try (InputStream input = getBlob(path).openInputStream()) {
            StreamCopier.copy(input, buf);
        } catch (URISyntaxException | StorageException | IOException e) {
            throw new QBackupException(ERROR_STORAGE_AZURE_GET, e);
        }
    }

    @Override
    public void put(ByteBuffer buf, String path) throws QBackupException {
        try {
            InputStream input = new ByteBufferInputStream(buf);
            // Read before upload consumes the buffer, so the streaming length and the header match
            // the bytes between position and limit.
            final int length = buf.remaining();
            StorageEvent<SendingRequestEvent> sendingRequestEvent = new StorageEvent<SendingRequestEvent>() {
                public void onSendingRequest(SendingRequestEvent event) {
                    Object o = event.getConnectionObject();
                    if (o instanceof HttpURLConnection) {
                        HttpURLConnection conn = (HttpURLConnection)o;

                        // Fixed-length streaming makes HttpURLConnection send the body as it is
                        // written, instead of buffering all of it in memory to work out its
                        // length.
                        conn.setFixedLengthStreamingMode(length);
                        // This header takes effect only because the constructor allowed restricted
                        // headers.
                        conn.setRequestProperty("Content-Length", Integer.toString(length));
                    }
                }

                @Override
                public void eventOccurred(SendingRequestEvent event) {
                    onSendingRequest(event);
                }
            };
            StorageEventMultiCaster multicaster = new StorageEventMultiCaster();
            multicaster.addListener(sendingRequestEvent);
            // A fresh OperationContext per call keeps the listener scoped to this upload, so
            // concurrent puts with different lengths never see each other's handler.
            OperationContext context = new OperationContext();
            context.setSendingRequestEventHandler(multicaster);
            try {
                // The null access condition and null request options leave the client defaults in
                // force, including the single-put threshold set in createClient.
                getBlob(path).upload(input, length, null, null, context);
            } finally {
                multicaster.removeListener(sendingRequestEvent);
            }
        } catch (URISyntaxException | StorageException | IOException e) {
            throw new QBackupException(ERROR_STORAGE_AZURE_PUT, e);
        }
    }

    @Override
    public void delete(String path, Consumer<String> beforeDelete) throws QBackupException {
        try {
            CloudBlockBlob b = getBlob(path);
            // beforeDelete receives the full blob name, prefix included, before the request;
            // deleteIfExists treats a missing blob as success.
            beforeDelete.accept(b.getName());
            b.deleteIfExists();
        } catch (URISyntaxException | StorageException e) {
            throw new QBackupException(ERROR_STORAGE_AZURE_DELETE, e);
        }
    }

    @Override
    public void deleteRecursively(String path, Consumer<String> beforeDelete) throws QBackupException {
        // Holds at most 256 pending blobs. A batch is sent each time that count is reached, and
        // the rest after the loop: for example, 600 blobs give batches of 256, 256 and 88.
        List<CloudBlob> blobsToDelete = new ArrayList<>(256);

        try {
            // A flat listing (recursive true) yields blobs rather than virtual directories, so the
            // else branch is not expected to run.
            Iterable<ListBlobItem> listing = listBlobs(path, true);
            for (ListBlobItem b : listing) {
                if (b instanceof CloudBlockBlob) {
                    CloudBlockBlob blob = (CloudBlockBlob)b;
                    blobsToDelete.add(blob);
                    if (blobsToDelete.size() == 256) {
                        deleteBatch(blobsToDelete, beforeDelete);
                        blobsToDelete.clear();
                    }
                } else {
                    logger.debug("should not get here because useFlatBlobListing is true");
                }
            }

            if (!blobsToDelete.isEmpty()) {
                deleteBatch(blobsToDelete, beforeDelete);
                blobsToDelete.clear();
            }
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_DELETE_RECURSIVELY, err);
        }
    }

    private void deleteBatch(
            List<CloudBlob> blobsToDelete,
            Consumer<String> beforeDelete) throws StorageException {
        BlobDeleteBatchOperation batchOperation = new BlobDeleteBatchOperation();
        for (CloudBlob bb : blobsToDelete) {
            batchOperation.addSubOperation(bb);
        }
        // beforeDelete is called once per batch with only the first blob's name. The list is never
        // empty here, because one caller checks for a size of 256 and the other for non-empty.
        beforeDelete.accept(blobsToDelete.get(0).getName());

        logger.debug("batch deleting {} blobs", blobsToDelete.size());
        // A StorageException from the batch propagates to deleteRecursively, which wraps it with
        // its own error code.
        container.getServiceClient().executeBatch(batchOperation);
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
            // Any failure while iterating is wrapped here, including unchecked ones thrown by the
            // lazy SDK listing iterator.
            listInto(path, recursive, result::add);
        } catch (Throwable err) {
            throw new QBackupException(ERROR_STORAGE_AZURE_LIST, err);
        }
        return result;
    }

    private void listInto(
            String path, boolean recursive, Consumer<String> consumer) {
        Iterable<ListBlobItem> listing = listBlobs(path, recursive);
        for (ListBlobItem b : listing) {
            // Non-blob items such as virtual directories are skipped, and names for which
            // stripPrefix returns null are dropped, so only names the prefixer accepts are
            // reported.
            if (b instanceof CloudBlockBlob) {
                CloudBlockBlob blob = (CloudBlockBlob)b;
                String blobName = keyMapper.stripPrefix(blob.getName());
                if (blobName != null) {
                    consumer.accept(blobName);
                }
            }
        }
    }

    @Override
    public void collectStats(
            TransferStats stats, Runnable cancellationPoller) throws QBackupException {
        try {
            // Walks every blob under the prefix. Each blob adds its length to stats and becomes
            // the current label, and then the poller runs, once per blob.
            Iterable<ListBlobItem> listing = listBlobs(null, true);
            for (ListBlobItem b : listing) {
                if (b instanceof CloudBlockBlob) {
                    CloudBlockBlob blob = (CloudBlockBlob)b;
                    stats.addObject(blob.getProperties().getLength());
                    stats.setLabel(blob.getName());
                    cancellationPoller.run();
                }
            }
        } catch (Throwable e) {
            throw new QBackupException(ERROR_STORAGE_AZURE_GET_STORAGE_INFO, e);
        } finally {
            stats.setLabel(null);
            cancellationPoller.run();
        }
    }

    private Iterable<ListBlobItem> listBlobs(String path, boolean recursive) {
        // Every listing passes through here, so all prefix scoping of list, isEmpty,
        // deleteRecursively and collectStats comes from toDir.
        String prefix = keyMapper.toDir(path);
        return container.listBlobs(prefix, recursive);
    }

    @Override
    public void close() {
    }
}
