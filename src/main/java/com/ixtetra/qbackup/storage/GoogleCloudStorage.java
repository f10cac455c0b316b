/*
 * Implements the backup storage backend on Google Cloud Storage, keeping every object in one
 * configured bucket. The constructor builds a Storage client from a service-account key file. When
 * the qbackup.google.host system property is set, it instead builds a client with no credentials
 * aimed at that host. Object operations map caller keys through a PathPrefixer to object names,
 * and listings map names back the same way. A bucket handle is looked up lazily and cached by a
 * synchronized getter that the bucket-level, upload and listing methods share; deleting the bucket
 * clears that cache. Library StorageExceptions are rethrown as QBackupExceptions carrying an
 * ErrorCode for each operation.
 */
package com.ixtetra.qbackup.storage;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.ixtetra.qbackup.AppDirs;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.config.GoogleCloudStorageConfig;
import com.ixtetra.qbackup.io.ByteArrayThreadLocal;
import com.ixtetra.qbackup.io.ByteBufferInputStream;
import com.ixtetra.qbackup.util.JsonMapper;
import com.ixtetra.qbackup.util.Pair;
import com.ixtetra.qbackup.util.OperatingSystem;
import com.ixtetra.qbackup.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleCloudStorage implements StorageBackend {
    private static final Logger logger = LoggerFactory.getLogger(GoogleCloudStorage.class);

    /**
     * Sizes the BoundedTaskRunner that deleteRecursively uses to run its batch deletes.
     */
    private final int concurrency;
    private final GoogleCloudStorageConfig config;
    private final Storage storageClient;
    /**
     * Turns caller keys into object names (toKey), listing prefixes (toDir), and object names back
     * into keys (stripPrefix).
     */
    private final PathPrefixer keyMapper;
    /**
     * Cached by getBucket; null means not yet found or just deleted, so the next getBucket call
     * queries the service again.
     */
    private Bucket bucket;

    /**
     * Each constant pairs a location code with a display label; NONE has a null code and an empty
     * label.
     */
    public enum Location {
        NONE(null, ""),
        ASIA("ASIA", "Asia Pacific"),
        EU("EU", "European Union"),
        US("US", "United States"),
        NORTHAMERICA_NORTHEAST1("NORTHAMERICA-NORTHEAST1", "Montréal"),
        NORTHAMERICA_NORTHEAST2("NORTHAMERICA-NORTHEAST2", "Toronto"),
        US_CENTRAL1("US-CENTRAL1", "Iowa"),
        US_EAST1("US-EAST1", "South Carolina"),
        US_EAST4("US-EAST4", "Northern Virginia"),
        US_EAST5("US-EAST5", "Columbus"),
        US_SOUTH1("US-SOUTH1", "Dallas"),
        US_WEST1("US-WEST1", "Oregon"),
        US_WEST2("US-WEST2", "Los Angeles"),
        US_WEST3("US-WEST3", "Salt Lake City"),
        US_WEST4("US-WEST4", "Las Vegas"),
        SOUTHAMERICA_EAST1("SOUTHAMERICA-EAST1", "São Paulo"),
        SOUTHAMERICA_WEST1("SOUTHAMERICA-WEST1", "Santiago"),
        EUROPE_CENTRAL2("EUROPE-CENTRAL2", "Warsaw"),
        EUROPE_NORTH1("EUROPE-NORTH1", "Finland"),
        EUROPE_SOUTHWEST1("EUROPE-SOUTHWEST1", "Madrid"),
        EUROPE_WEST1("EUROPE-WEST1", "Belgium"),
        EUROPE_WEST2("EUROPE-WEST2", "London"),
        EUROPE_WEST3("EUROPE-WEST3", "Frankfurt"),
        EUROPE_WEST4("EUROPE-WEST4", "Netherlands"),
        EUROPE_WEST6("EUROPE-WEST6", "Zürich"),
        EUROPE_WEST8("EUROPE-WEST8", "Milan"),
        EUROPE_WEST9("EUROPE-WEST9", "Paris"),
        ASIA_EAST1("ASIA-EAST1", "Taiwan"),
        ASIA_EAST2("ASIA-EAST2", "Hong Kong"),
        ASIA_NORTHEAST1("ASIA-NORTHEAST1", "Tokyo"),
        ASIA_NORTHEAST2("ASIA-NORTHEAST2", "Osaka"),
        ASIA_NORTHEAST3("ASIA-NORTHEAST3", "Seoul"),
        ASIA_SOUTH1("ASIA-SOUTH1", "Mumbai"),
        ASIA_SOUTH2("ASIA-SOUTH2", "Delhi"),
        ASIA_SOUTHEAST1("ASIA-SOUTHEAST1", "Singapore"),
        ASIA_SOUTHEAST2("ASIA-SOUTHEAST2", "Jakarta"),
        ME_WEST1("ME-WEST1", "Tel Aviv"),
        AUSTRALIA_SOUTHEAST1("AUSTRALIA-SOUTHEAST1", "Sydney"),
        AUSTRALIA_SOUTHEAST2("AUSTRALIA-SOUTHEAST2", "Melbourne"),
        ASIA1("ASIA1", "Tokyo and Osaka"),
        EUR4("EUR4", "Finland and Netherlands"),
        NAM4("NAM4", "Iowa and South Carolina"),
        ;

        /**
         * Linear scan using Objects.equals, so fromCode(null) matches NONE, and the case-sensitive
         * match sends fromCode("EU") to EU but fromCode("eu") to NONE.
         */
        public static Location fromCode(String code) {
            for (Location location : Location.values()) {
                if (Objects.equals(location.getCode(), code)) {
                    return location;
                }
            }
            return NONE;
        }

        private final String code;
        private final String label;

        Location(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        /**
         * EU prints as "EU (European Union)", while NONE yields null rather than a string.
         */
        public String toString() {
            return this.code == null ? null : String.format("%s (%s)", this.code, this.label);
        }
    }

    public enum BucketStorageClass {
        NONE(null, ""),
        STANDARD("STANDARD", "Standard (Multi-Regional or Regional)"),
        NEARLINE("NEARLINE", "Nearline"),
        COLDLINE("COLDLINE", "Coldline"),
        ARCHIVE("ARCHIVE", "Archive"),
        DURABLE_REDUCED_AVAILABILITY("DURABLE_REDUCED_AVAILABILITY", "Durable Reduced Availability"),
        ;

        /**
         * Matches the same way as Location.fromCode: "NEARLINE" gives NEARLINE, and null or any
         * unknown code gives NONE.
         */
        public static BucketStorageClass fromCode(String code) {
            for (BucketStorageClass storageClass : BucketStorageClass.values()) {
                if (Objects.equals(storageClass.getCode(), code)) {
                    return storageClass;
                }
            }
            return NONE;
        }

        private final String code;
        private final String label;

        BucketStorageClass(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        /**
         * Prints only the label, so NONE prints as an empty string, unlike Location, whose NONE
         * gives null.
         */
        public String toString() {
            return this.label;
        }
    }

    static GoogleCloudStorage create(int concurrency, GoogleCloudStorageConfig config) throws QBackupException {
        return new GoogleCloudStorage(concurrency, config);
    }

    /**
     * The constructor is private, so create is the only way to obtain an instance.
     */
    private GoogleCloudStorage(int concurrency, GoogleCloudStorageConfig config) throws QBackupException {
        this.concurrency = concurrency;
        this.config = config;
        // When qbackup.google.host is set, the client talks to that host and uses no credentials.
        String host = System.getProperty("qbackup.google.host");
        // With a host set, no key file is read and the Pair holds two nulls, so the project id can
        // then come only from the config.
        Pair<String, ServiceAccountCredentials> p = host == null ? loadCredentials(config) : Pair.of(null, null);
        // Strings.firstNonBlank chooses between the configured project id and the key file's
        // project_id; a null result aborts before any client is built.
        String projectId = Strings.firstNonBlank(config.getProjectId(), p.getFirst());
        if (projectId == null) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_PROJECT_ID_NOT_SPECIFIED);
        }
        try {
            StorageOptions.Builder builder = StorageOptions.newBuilder()
                                     .setProjectId(projectId)
                                     .setCredentials(host == null ? p.getSecond() : NoCredentials.getInstance());
            if (host != null) {
                builder.setHost(host);
            }
            StorageOptions options = builder.build();
            // Only StorageException is translated here; the config and credential errors above are
            // already QBackupExceptions.
            storageClient = options.getService();
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_INITIALIZE, e);
        }
        // keyMapper is set only after the client is built, so a failed client build leaves no
        // half-built instance.
        this.keyMapper = new PathPrefixer(config.getPrefix());
    }

    public static String defaultCredentialsPath() {
        // The environment variable wins without any check that the file exists; loadCredentials
        // does that check.
        String envPath = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
        if (envPath != null) {
            return envPath;
        }
        Path path = null;
        // Windows resolves under AppDirs.baseDir, other systems under the home directory's
        // .config; both end in gcloud/application_default_credentials.json.
        if (OperatingSystem.isWindows()) {
            path = AppDirs.baseDir;
        } else {
            path = AppDirs.home.resolve(".config");
        }

        return path.resolve("gcloud").resolve("application_default_credentials.json").toString();
    }

    private static Pair<String, ServiceAccountCredentials> loadCredentials(GoogleCloudStorageConfig config) throws QBackupException {
        String keyPath = config.getServiceAccountKeyPath();
        // A blank configured key path falls back to the default credentials location.
        if (Strings.isBlank(keyPath)) {
            keyPath = defaultCredentialsPath();
        }
        File keyFile = new File(keyPath);
        if (!keyFile.exists()) {
            // The error carries the path that was tried, which may be the fallback path rather
            // than the configured one.
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_SERVICE_ACCOUNT_KEY_FILE_NOT_FOUND, keyPath);
        }
        try {
            // The file is read into memory once, so the same bytes can be parsed twice: for
            // project_id and for the credentials.
            byte[] bytes = Files.readAllBytes(keyFile.toPath());
            Map<String, Object> map = JsonMapper.fromJsonMap(bytes);
            // The value is null when project_id is absent, and then the config must supply the id;
            // a non-string value fails the cast and is caught below.
            String projectId = (String) map.get("project_id");
            logger.debug("project_id = {}", projectId);
            ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(new ByteArrayInputStream(bytes));
            return Pair.of(projectId, credentials);
        } catch (Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_UNABLE_TO_LOAD_SERVICE_ACCOUNT_KEY_FILE, e);
        }
    }

    private BlobId toBlobId(String key) {
        key = this.keyMapper.toKey(key);
        // The bucket name is read from the config on every call rather than from the cached
        // bucket.
        return BlobId.of(this.config.getBucketName(), key);
    }

    /**
     * The monitor is shared with createBucket. A missing bucket comes back as null from
     * Storage.get and is not cached, so every call queries the service again until the bucket
     * exists.
     */
    private synchronized Bucket getBucket() {
        if (bucket == null) {
            bucket = storageClient.get(config.getBucketName());
        }
        return bucket;
    }

    @Override
    public List<String> listBuckets() throws QBackupException {
        try {
            List<String> list = new ArrayList<>();
            Page<Bucket> page = storageClient.list();
            // iterateAll follows page tokens, so every bucket in the project is listed, not only
            // the first page.
            page.iterateAll().iterator().forEachRemaining(x -> list.add(x.getName()));
            return list;
        } catch(Throwable e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_LIST_BUCKETS, e);
        }
    }

    @Override
    public synchronized boolean createBucket() throws QBackupException {
        try {
            Bucket bucket = getBucket();
            if (bucket != null) {
                return false;
            } else {
                BucketInfo.Builder builder = BucketInfo.newBuilder(this.config.getBucketName());
                // Location and storage class are sent only when configured; the storage-class name
                // must be accepted by StorageClass.valueOfStrict, and only StorageException is
                // translated here.
                if (config.getLocation() != null) {
                    builder.setLocation(config.getLocation());
                }
                if (config.getStorageClass() != null) {
                    builder.setStorageClass(StorageClass.valueOfStrict(config.getStorageClass()));
                }
                // Caching the created bucket spares the next getBucket a lookup.
                this.bucket = storageClient.create(builder.build());
                return true;
            }
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_CREATE_BUCKET, e);
        }
    }

    @Override
    public void flush() throws QBackupException {
        // nop
    }

    @Override
    public void deleteBucketIfEmpty() throws QBackupException {
        try {
            Bucket bucket = getBucket();
            if (bucket == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
            }
            // The listing covers the bucket root with no key prefix, so any object or top-level
            // prefix anywhere in the bucket keeps it from being deleted.
            if (!bucket.list(
                    Storage.BlobListOption.currentDirectory(),
                    Storage.BlobListOption.fields()
            ).iterateAll().iterator().hasNext()) {
                storageClient.delete(config.getBucketName());
                // Clearing the cache makes later calls look the bucket up again instead of using a
                // handle to a deleted bucket.
                this.bucket = null;
                logger.debug("bucket {} deleted", config.getBucketName());
            }
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_DELETE_BUCKET_IF_EMPTY, e);
        }
    }

    @Override
    public boolean isEmpty() throws QBackupException {
        try {
            Bucket bucket = getBucket();
            if (bucket == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
            }
            // Unlike deleteBucketIfEmpty, this listing is limited to the directory from
            // keyMapper.toDir(null) when that is non-null, so objects outside that prefix do not
            // count.
            return !bucket.list(
                    withPrefix(null, Storage.BlobListOption.fields(), Storage.BlobListOption.currentDirectory())
            ).iterateAll().iterator().hasNext();
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_IS_EMPTY, e);
        }
    }

    @Override
    public boolean exists(String key) throws QBackupException {
        BlobId blobId = toBlobId(key);
        try {
            // Storage.get returns null for a missing object, so absence yields false rather than
            // an exception.
            Blob blob = storageClient.get(blobId);
            return blob != null;
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_EXISTS, e);
        }
    }

    /**
     * Supplies the byte array that get wraps as its read chunk; it is constructed with 4096.
     */
    private static final ByteArrayThreadLocal bufferPool = new ByteArrayThreadLocal(4096);

    @Override
    public void get(String key, ByteBuffer output) throws QBackupException {
        BlobId blobId = toBlobId(key);
        try {
            // Wrapping on each call gives a buffer whose position starts at zero and whose limit
            // is the whole array, whatever earlier reads left.
            ByteBuffer buffer = ByteBuffer.wrap(bufferPool.get());
            try {
                try (ReadChannel reader = storageClient.reader(blobId)) {
                    int read;
                    // Each pass fills the chunk, flips it, copies it into output and clears it; a
                    // zero-byte read only clears. Output must have room for the whole object, or
                    // ByteBuffer.put throws BufferOverflowException, which is not translated.
                    while ((read = reader.read(buffer)) != -1) {
                        if (read > 0) {
                            buffer.flip();
                            output.put(buffer);
                        }
                        buffer.clear();
                    }
                }
            } finally {
                // Logging in finally reports the bytes copied so far through output.position(),
                // even when the read fails.
                logger.debug("path={} name={} length={}", key, blobId.getName(), output.position());
            }
        } catch (IOException | StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_GET, e);
        }
    }

    @Override
    public void put(ByteBuffer input, String key) throws QBackupException {
        // The key is mapped once, outside the loop, so every attempt writes the same object name.
        key = this.keyMapper.toKey(key);
        // retry the upload up to 5 times, rewinding the stream before each retry
        int numRetries = 0;
        // The remaining byte count serves both as the mark's read limit and as the expected size
        // checked by putBlob.
        int srcSize = input.remaining();
        InputStream ins = new ByteBufferInputStream(input);
        // The mark sits at the first byte, so reset rewinds each retry to the start of the data.
        ins.mark(srcSize);
        while (true) {
            try {
                putBlob(key, ins, srcSize);
                return;
            } catch (Throwable e) {
                // Failures at numRetries 0 through 4 rewind and try again, and the failure at
                // numRetries 5 is rethrown, so there are six attempts in all. A size mismatch from
                // putBlob is retried like any other error.
                if (5 <= numRetries) {
                    throw e;
                }
                try {
                    ins.reset();
                    ++numRetries;
                    logger.debug("retry {}", numRetries);
                } catch (IOException ex) {
                    // A failed rewind ends the retries, rethrown through Errors.unwrap.
                    throw Errors.unwrap(ex);
                }
            }
        }
    }

    private void putBlob(String key, InputStream ins, int srcSize) throws QBackupException {
        Blob blob = null;
        try {
            Bucket bucket = getBucket();
            if (bucket == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
            }
            // Streams the data into a new object at the already-prefixed key in the cached bucket.
            blob = bucket.create(key, ins);
        } catch(StorageException e) {
            logger.error("Put blob failed");
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_PUT, e);
        }
        // A stored size that differs from the source size is treated as a failed upload, which put
        // then retries.
        if(blob.getSize() != srcSize) {
            logger.error("Put blob failed: {}, blob size {}, source size {}", blob.getName(), blob.getSize(), srcSize);
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_PUT_BLOB_SIZE);
        }
    }

    @Override
    public void delete(String key, Consumer<String> trace) throws QBackupException {
        BlobId blobId = toBlobId(key);
        // The trace receives the full object name, prefix included, before the delete runs, so it
        // is reported even when the delete fails.
        trace.accept(blobId.getName());
        try {
            // The boolean result is ignored, so deleting a key that does not exist does not raise
            // an error.
            storageClient.delete(blobId);
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_DELETE, e);
        }
    }

    @Override
    public void deleteRecursively(String keyPrefix, Consumer<String> trace) throws QBackupException {
        List<BlobId> blobIds = new ArrayList<>();
        BoundedTaskRunner<Void> runner = new BoundedTaskRunner<>(concurrency);
        try {
            Bucket bucket = getBucket();
            if (bucket == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
            }
            // No currentDirectory option is used, so every object under the prefix at any depth is
            // listed, and only the ID field is requested.
            for (Blob blob : bucket.list(withPrefix(keyPrefix, Storage.BlobListOption.fields(Storage.BlobField.ID))).iterateAll()) {
                // Checking before the add keeps full batches at exactly 1000. For example, 2500
                // objects go out as 1000 and 1000 inside the loop, then 500 after it.
                if (1000 <= blobIds.size()) {
                    deleteBatch(runner, blobIds, trace);
                    blobIds.clear();
                }
                blobIds.add(blob.getBlobId());
            }
            if (!blobIds.isEmpty()) {
                deleteBatch(runner, blobIds, trace);
            }
            // drain runs only on success; shutdown in finally also runs when the listing or a
            // batch throws.
            runner.drain();
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_DELETE_RECURSIVELY, e);
        } finally {
            runner.shutdown();
        }
    }

    @Override
    public void deleteRecursivelyIf(String s, BiPredicate<String, Boolean> biPredicate) throws QBackupException {
        throw new AssertionError("Not implemented");
    }

    private void deleteBatch(BoundedTaskRunner<Void> runner, List<BlobId> blobIds, Consumer<String> trace) {
        // The ids are copied to an array because the caller clears and reuses blobIds right after
        // submit, while the task may run later.
        final BlobId[] ids = blobIds.toArray(new BlobId[0]);
        runner.submit(new Task<Void>() {
            @Override
            public Void call() throws QBackupException {
                // The trace gets one name per batch, the first id's.
                trace.accept(ids[0].getName());
                // Sends one batch delete for all ids; the per-object results are not checked.
                storageClient.delete(ids);
                return null;
            }

            @Override
            public void onError(Throwable e) {
                // Task failures are rethrown as unchecked exceptions through Errors.unwrap.
                throw Errors.unwrap(e);
            }
        });
    }

    @Override
    public List<String> list(String keyPrefix, boolean recursive) throws QBackupException {
        List<String> list = new ArrayList<>();
        try {
            listInto(keyPrefix, recursive, list::add);
            return list;
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_LIST, e);
        }
    }

    private void listInto(String keyPrefix, boolean recursive, Consumer<String> cons) throws QBackupException {
        Bucket bucket = getBucket();
        if (bucket == null) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
        }
        Storage.BlobListOption[] options;
        if (recursive) {
            // A recursive listing returns every object under the prefix. Adding currentDirectory
            // stops at one level, returning deeper levels as directory entries that the loop below
            // skips.
            options = withPrefix(keyPrefix, Storage.BlobListOption.fields(Storage.BlobField.NAME));
        } else {
            options = withPrefix(keyPrefix, Storage.BlobListOption.fields(Storage.BlobField.NAME), Storage.BlobListOption.currentDirectory());
        }
        Iterable<Blob> blobs = bucket.list(options).iterateAll();
        for (Blob blob : blobs) {
            if (!blob.isDirectory()) {
                // stripPrefix turns the object name back into a caller key, and names it maps to
                // null are not reported.
                String name = this.keyMapper.stripPrefix(blob.getName());
                if (name != null) {
                    cons.accept(name);
                }
            }
        }
    }

    @Override
    public void collectStats(TransferStats result, Runnable onProgress) throws QBackupException {
        try {
            Bucket bucket = getBucket();
            if (bucket == null) {
                throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_BUCKET_NOT_FOUND);
            }
            // Covers every object under the backend's prefix at any depth, requesting the SIZE
            // field.
            Iterable<Blob> blobs = bucket.list(withPrefix(null, Storage.BlobListOption.fields(Storage.BlobField.SIZE))).iterateAll();
            for (Blob blob : blobs) {
                // Each object adds its size to the totals and fires one progress callback.
                result.addObject(blob.getSize());
                result.setLabel(blob.getName());
                onProgress.run();
            }
        } catch (StorageException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_GOOGLE_CLOUD_GET_STORAGE_INFO, e);
        } finally {
            // The finally block clears the label and fires a last progress callback, even when
            // listing fails.
            result.setLabel(null);
            onProgress.run();
        }
    }

    @Override
    public void close() {
        // nop
    }

    private Storage.BlobListOption[] withPrefix(String keyPrefix, Storage.BlobListOption... additional) {
        List<Storage.BlobListOption> options = new ArrayList<>();
        // keyMapper.toDir(null) gives the backend's root prefix. When toDir returns null, no
        // prefix option is added and the whole bucket is listed.
        String prefix = this.keyMapper.toDir(keyPrefix);
        if (prefix != null) {
            options.add(Storage.BlobListOption.prefix(prefix));
        }
        // Extra options follow the prefix option in the order they were passed.
        for (Storage.BlobListOption option : additional) {
            options.add(option);
        }
        return options.toArray(new Storage.BlobListOption[0]);
    }
}
