package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedExecutor;
import com.ixtetra.qbackup.concurrent.KeyedMutex;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.ResultKind;
import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.process.FileResult;
import com.ixtetra.qbackup.serial.ChunkCodec;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.HashBundleCodec;
import com.ixtetra.qbackup.serial.ManifestCodec;
import com.ixtetra.qbackup.serial.NamedEntryCodec;
import com.ixtetra.qbackup.serial.StatsCodec;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.FileMover;
import com.ixtetra.qbackup.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe access to object storage, with a local block cache for read objects.
 */
public final class PackStore implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(PackStore.class);

    private final KeyedMutex<Digest> readingObjects = new KeyedMutex<>();

    private final KeyedMutex<Digest> readingPacks = new KeyedMutex<>();

    private final AtomicInteger pendingFutures = new AtomicInteger();

    private final int maxPendingFutures;

    private final BackupStorage store;

    private final StreamFilter filter;

    private final ByteBufferPool bufferPool;

    private final int storageThreads;

    private final BoundedExecutor<ByteBuffer> executor;

    private final BlockCache cache;

    /**
     * Open object storage using the provided configuration.
     *
     * @param project  this project
     * @param cachePath folder of the local object cache, or null for none
     * @return an object store or null if storage could not be opened
     * @throws QBackupException on storage error
     */
    public static PackStore open(Project project,
                                 Path cachePath) throws QBackupException {
        TransferObserver noopObserver = new TransferObserver() {
        };
        BackupStorage backupStorage = BackupStorage.open(project, false, noopObserver, cachePath);
        if (null == backupStorage) {
            return null;
        }
        return new PackStore(project, backupStorage);
    }

    private PackStore(Project project,
                      BackupStorage store) throws QBackupException {
        this.store = store;
        filter = store.getCodec();
        bufferPool = store.getBufferPool();
        storageThreads = project.getConfig().getMaxStorageThreads();
        maxPendingFutures = storageThreads * 2;
        executor = new BoundedExecutor<>(storageThreads);
        // Removed again in close():
        Path tempCacheDir;
        try {
            tempCacheDir = FileUtils.createTempDirectory(null);
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, e);
        }
        cache = new BlockCache(tempCacheDir);
    }

    /**
     * @return the storage specification
     */
    public StorageSpec getSpec() {
        return store.getSpec();
    }

    public boolean hasLocalCache() {
        return store.hasLocalCache();
    }

    /**
     * Delete the locally cached objects that the filter accepts.
     *
     * @param filter receives each cached hash along with whether it is a pack
     * @throws QBackupException on storage error
     */
    public void deleteCachedObjectsIf(BiPredicate<Digest, Boolean> filter) throws QBackupException {
        store.deleteCachedObjectsIf(filter);
    }

    /**
     * Remove the locally cached copy of a standalone object.
     *
     * @param id the hash of the object
     * @throws QBackupException on storage error
     */
    public void deleteCachedObject(Digest id) throws QBackupException {
        store.deleteCachedObject(id);
    }

    /**
     * Remove the locally cached copy of a pack.
     *
     * @param id the hash of the pack
     * @throws QBackupException on storage error
     */
    public void deleteCachedPackedObject(Digest id) throws QBackupException {
        store.deleteCachedPackedObject(id);
    }

    /**
     * Fully read a packed object from storage, handing each chunk in it to reader.
     *
     * @param start   the exact hash of the pack to read
     * @param keepCached whether storage keeps the read pack in its local cache
     * @param reader  a buffer containing contents for key hash along with its key
     * @throws QBackupException on storage error
     */
    public void readPackedObject(Digest start,
                           boolean keepCached,
                           BiConsumer<Digest, ByteBuffer> reader) throws QBackupException {
        // The lock is on readingPacks, keyed by the pack hash, which is the same lock
        // loadFromPack takes on a range's end digest. Reads of one pack therefore run one at a
        // time here and in loadFromPack.
        readingPacks.lock(start);
        try {
            ByteBuffer buffer = bufferPool.acquire();
            Future<ByteBuffer> future = executor.submit(() -> {
                synchronized (buffer) {
                    // Do not consult cache:
                    store.readPackedObject(start, buffer, keepCached);
                }
                return buffer;
            });
            boolean success = false;
            try {
                // If the wait fails, the buffer goes back to the pool right away; after a
                // successful wait, readPack takes over the release.
                BoundedExecutor.awaitResult(future);
                success = true;
            } finally {
                if (!success) {
                    synchronized (buffer) {
                        bufferPool.release(buffer);
                    }
                }
            }
            synchronized (buffer) {
                try {
                    readPack(buffer, reader);
                } finally {
                    bufferPool.release(buffer);
                }
            }
        } finally {
            readingPacks.unlock(start);
        }
    }

    private void readPack(ByteBuffer buffer,
                          BiConsumer<Digest, ByteBuffer> reader) throws QBackupException {
        ByteBuffer contentBuffer = bufferPool.acquire();
        synchronized (contentBuffer) {
            try {
                // Do not consult cache:
                ChunkCodec.ChunkReader packReader = ChunkCodec.reader(buffer);
                while (true) {
                    Digest hash = packReader.read(contentBuffer);
                    if (null == hash) {
                        break;
                    }
                    // Each chunk is flipped before it is handed on, and cleared before the next
                    // read, so a chunk never picks up bytes left over from the one before.
                    contentBuffer.flip();
                    if (filter.isCompressing()) {
                        ByteBuffer decompressedData = bufferPool.acquire();
                        synchronized (decompressedData) {
                            try {
                                // Decompress stored data:
                                filter.decompress(contentBuffer, decompressedData);
                                // Get the data out:
                                reader.accept(hash, decompressedData);
                            } finally {
                                bufferPool.release(decompressedData);
                            }
                        }
                    } else {
                        // Pass plain data:
                        reader.accept(hash, contentBuffer);
                    }
                    // Prepare for another loop:
                    contentBuffer.clear();
                }
            } catch (FormatException e) {
                throw Errors.unwrap(e);
            } finally {
                bufferPool.release(contentBuffer);
            }
        }
    }

    /**
     * Write the content of one packed object to a file.
     *
     * @param chunkRange the chunk range of the object
     * @param content    the object's content
     * @param path       destination path
     * @param overwrite  whether to replace an existing file
     * @param callback   the callback for progress and result summary
     * @throws QBackupException on storage error
     */
    public static void writePackFile(ChunkRange chunkRange,
                                     ByteBuffer content,
                                     Path path,
                                     boolean overwrite,
                                     StorageCallback callback) {
        callback.onStart();
        try {
            // The temp file is created in the destination's own directory, so moving it into place
            // stays on the same file system.
            Path tempFile = FileUtils.createTempFile(path.getParent());

            FileResult result = null;
            try {
                {
                    FileChannel data = FileChannel.open(tempFile, StandardOpenOption.WRITE);
                    Throwable throwable = null;
                    try {
                        int size = content.remaining();
                        try {
                            while (content.hasRemaining()) {
                                data.write(content);
                            }
                        } catch (IOException e) {
                            throw Errors.classify(e);
                        }
                        // Progress is reported only once every byte has been written, and size is
                        // taken before writing drains the buffer.
                        callback.onChunk(chunkRange, size);
                    } catch (Throwable t) {
                        throwable = t;
                        throw t;
                    } finally {
                        if (null != data) {
                            if (null != throwable) {
                                try {
                                    data.close();
                                } catch (Throwable l) {
                                    throwable.addSuppressed(l);
                                }
                            } else {
                                data.close();
                            }
                        }
                    }
                }
                result = FileMover.moveFile(tempFile, path, overwrite);
            } finally {
                // The temp file is deleted when the move never ran, threw, or reported
                // NOT_UPDATED. For any other result, FileMover has taken the file over.
                if (null == result || FileResult.NOT_UPDATED == result) {
                    FileUtils.deleteTreeQuietly(tempFile);
                }
            }
            callback.onResult(result);
        } catch (IOException e) {
            throw Errors.classify(e);
        } finally {
            callback.onFinish();
        }
    }

    /**
     * Write the objects of all chunk ranges, in order, to a file at a path entry.
     *
     * @param chunkRanges chunk ranges to write
     * @param path        destination
     * @param overwrite   whether to replace an existing file
     * @param callback    the callback for result summary
     * @throws QBackupException on storage error
     */
    public void writePack(List<RangeEntry> chunkRanges,
                          Path path,
                          boolean overwrite,
                          StorageCallback callback) {
        callback.onStart();
        try {
            Path tempFile = FileUtils.createTempFile(path.getParent());

            FileResult result = null;
            try {
                {
                    FileChannel data = FileChannel.open(tempFile, StandardOpenOption.WRITE);
                    Throwable throwable = null;
                    try {
                        // Populate content:
                        streamObjects(chunkRanges, false, (chunkRange, content) -> {
                            int size = content.remaining();
                            try {
                                while (content.hasRemaining()) {
                                    data.write(content);
                                }
                            } catch (IOException e) {
                                throw Errors.classify(e);
                            }
                            callback.onChunk(chunkRange, size);
                        });

                    } catch (Throwable t) {
                        throwable = t;
                        throw t;
                    } finally {
                        if (null != data) {
                            if (null != throwable) {
                                try {
                                    data.close();
                                } catch (Throwable l) {
                                    throwable.addSuppressed(l);
                                }
                            } else {
                                data.close();
                            }
                        }
                    }
                }
                result = FileMover.moveFile(tempFile, path, overwrite);
            } finally {
                if (null == result || FileResult.NOT_UPDATED == result) {
                    FileUtils.deleteTreeQuietly(tempFile);
                }
            }
            callback.onResult(result);
        } catch (IOException e) {
            throw Errors.classify(e);
        } finally {
            callback.onFinish();
        }
    }

    /**
     * List name entries stored under an entry.
     *
     * @param entry a named entry object to fully read
     * @return a non-null list of name entries
     * @throws QBackupException on storage error
     */
    public List<NamedEntry> listTrees(EntryStatus entry) throws QBackupException {
        return readAll(entry, buffer -> {
            try {
                return NamedEntryCodec.read(buffer);
            } catch (FormatException e) {
                throw Errors.unwrap(e);
            }
        });
    }

    /**
     * List path entries stored under an entry.
     *
     * @param entry a path entry object to fully read
     * @return a non-null list of path entries
     * @throws QBackupException on storage error
     */
    public List<PathEntry> listSnapshots(EntryStatus entry) throws QBackupException {
        return readAll(entry, buffer -> {
            try {
                return ManifestCodec.read(buffer);
            } catch (FormatException e) {
                throw Errors.unwrap(e);
            }
        });
    }

    private <T> List<T> readAll(EntryStatus entry,
                                Function<ByteBuffer, T> decoder) throws QBackupException {
        // Only the EMPTY status is short-circuited here. An ERROR status resolves to no ranges, so
        // it also ends up as an empty list.
        if (EntryStatus.SUCCESS.equals(entry)) {
            // The tree is empty:
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>();
        List<ChunkRange> chunkRanges = resolveObjects(null, entry, true, false);
        streamObjects(chunkRanges.stream().map(p -> new RangeEntry(p, false))
                .collect(Collectors.toList()), true, (chunkRange, uncompressedBuffer) -> {
            // One decompressed buffer can hold several encoded records, and the decoder is called
            // again until the buffer runs out. A decoder that reads nothing would loop forever.
            while (uncompressedBuffer.hasRemaining()) {
                result.add(decoder.apply(uncompressedBuffer));
            }
        });
        return result;
    }

    /**
     * Stream objects from the server from a prepared chunk list.
     *
     * @param chunkRanges chunk ranges previously resolved
     * @param useCache    whether to cache object data
     * @param loader      a buffer containing contents for a hash along with its range
     * @throws QBackupException on storage error
     * @see PackStore#resolveObjects
     */
    public void streamObjects(List<RangeEntry> chunkRanges,
                              boolean useCache,
                              BiConsumer<ChunkRange, ByteBuffer> loader) {
        LinkedList<Pair<ChunkRange, Future<ByteBuffer>>> futureBuffers = new LinkedList<>();
        Runnable dequeueFuture =
                () -> {
                    // Futures are consumed oldest first, so loader sees ranges in the same order
                    // as the input list, whatever order the reads complete in.
                    Pair<ChunkRange, Future<ByteBuffer>> entry = futureBuffers.removeFirst();
                    ByteBuffer buffer;
                    try {
                        buffer = BoundedExecutor.awaitResult(entry.getSecond());
                    } catch (QBackupException e) {
                        throw Errors.unwrap(e);
                    }
                    // The buffer goes back to the pool once loader returns, so loader must not
                    // keep a reference to it after the callback.
                    synchronized (buffer) {
                        try {
                            loader.accept(entry.getFirst(), buffer);
                        } finally {
                            // Release processed buffer:
                            bufferPool.release(buffer);
                        }
                    }
                };
        LinkedList<RangeEntry> objectRanges = new LinkedList<>(chunkRanges);
        try {
            // Preload some reads:
            while (!objectRanges.isEmpty()) {
                RangeEntry objectRange = objectRanges.removeFirst();
                ChunkRange currentRange = objectRange.getRange();
                futureBuffers.add(
                        Pair.of(currentRange, executor.submit(
                                () -> loadObject(currentRange, useCache,
                                                 objectRange.getKeepCached()))));
                pendingFutures.incrementAndGet();
                // Prevent memory pressure
                while (!futureBuffers.isEmpty()) {
                    // Number of futures that have been started is how many AFTER current:
                    int currentNumFutures = pendingFutures.decrementAndGet() + 1;
                    // Drain when too many futures are pending, or when all storage threads are
                    // busy and the oldest future is already done:
                    if (maxPendingFutures <= currentNumFutures || (storageThreads < currentNumFutures
                            && futureBuffers.getFirst().getSecond().isDone())) {
                        // Finish or error this future to eventually free a buffer:
                        dequeueFuture.run();
                    } else {
                        // Restore warm future count if below threshold:
                        pendingFutures.incrementAndGet();
                        // Taking this path leaves this call's reservation added back, which keeps
                        // the increments and decrements for each queued future balanced.
                        break;
                    }
                }
            }

            while (!futureBuffers.isEmpty()) {
                // Warm buffers done - still in-flight until drained:
                pendingFutures.decrementAndGet();
                // Process the oldest remaining future:
                dequeueFuture.run();
            }
        } finally {
            // This loop only finds entries after an exception, since a normal return leaves
            // futureBuffers empty. Cancelling does not hand back to the pool any buffer a finished
            // task already filled.
            while (!futureBuffers.isEmpty()) {
                // Warm buffers done - still in-flight until drained:
                pendingFutures.decrementAndGet();
                // Time to cancel all outstanding tasks:
                futureBuffers.removeFirst().getSecond().cancel(true);
            }
        }
    }

    /**
     * List all chunk ranges for a status.
     *
     * @param context the resolving context that stores indirections, or null to load it
     * @param status  the status to resolve
     * @param useReadCache whether to use the read cache
     * @param keepCached   whether storage keeps the read object in its local cache
     * @return the object prefixes to load in order
     * @throws QBackupException on storage error
     */
    public List<ChunkRange> resolveObjects(ChunkCatalog context,
                                           EntryStatus status,
                                           boolean useReadCache,
                                           boolean keepCached) throws QBackupException {
        switch (status.getKind()) {
            case REGULAR:
                // A REGULAR status holds exactly one range, its detail, which is loaded directly.
                return Arrays.asList(status.getDetail());
            case OBJECTS_REFERENCE:
                return resolveRef(context, status.getDetail(), useReadCache, keepCached);
            case ERROR:
                return Collections.emptyList();
        }
        // Just to be sure:
        throw new AssertionError("Should not get here.");
    }

    private List<ChunkRange> resolveRef(ChunkCatalog context,
                                        ChunkRange chunkRange,
                                        boolean useReadCache,
                                        boolean keepCached) throws QBackupException {
        // Resolve indirect object:
        if (null == context) {
            ByteBuffer buffer = loadObject(chunkRange, useReadCache, keepCached);
            synchronized (buffer) {
                try {
                    context = HashBundleCodec.read(buffer);
                } catch (FormatException e) {
                    throw Errors.unwrap(e);
                } finally {
                    bufferPool.release(buffer);
                }
            }
        }
        // Bundles of the reference kind are expanded depth-first, and chunk order is kept in the
        // flattened list. A chain of references that loops back on itself never ends.
        if (ResultKind.OBJECTS_REFERENCE == context.getKind()) {
            // Start recursion:
            List<ChunkRange> resolved = new ArrayList<>();
            for (ChunkRange chunkReference : context.getChunks()) {
                resolved.addAll(resolveRef(null, chunkReference, useReadCache, keepCached));
            }
            return resolved;
        }
        // Just return:
        return context.getChunks();
    }

    /**
     * Load an object into a new byte buffer.
     *
     * @param chunkRange the prefix to load from
     * @param useReadCache whether to use read cache
     * @param keepCached   whether storage keeps the read object in its local cache
     * @return the bytes produced by storage
     * @throws QBackupException on storage error
     */
    ByteBuffer loadObject(ChunkRange chunkRange,
                          boolean useReadCache,
                          boolean keepCached) throws QBackupException {
        // An empty range still takes a pooled buffer, and the caller has to release it like any
        // other.
        if (chunkRange.isEmpty()) {
            // An empty range yields an empty buffer:
            return emptyBuffer();
        }
        // A range with an empty end digest is a standalone object; any other range names the pack
        // that contains it.
        if (chunkRange.getEnd().isEmpty()) {
            return loadFromStore(chunkRange, useReadCache, keepCached);
        } else {
            return loadFromPack(chunkRange, useReadCache, keepCached);
        }
    }

    private ByteBuffer emptyBuffer() {
        ByteBuffer buffer = bufferPool.acquire();
        synchronized (buffer) {
            buffer.limit(0);
        }
        return buffer;
    }

    private ByteBuffer loadFromStore(ChunkRange chunkRange,
                                     boolean useReadCache,
                                     boolean keepCached) throws QBackupException {
        Digest start = chunkRange.getStart();
        ByteBuffer buffer;
        // Limit concurrent access to single chunks:
        readingObjects.lock(start);
        try {
            ByteBuffer readBuffer = bufferPool.acquire();
            synchronized (readBuffer) {
                boolean finished = false;
                try {
                    // Read actual content:
                    if (!useReadCache || !cache.get(start, readBuffer)) {
                        store.readObject(start, readBuffer, keepCached);
                        if (useReadCache) {
                            cache.put(start, readBuffer);
                            readBuffer.flip();
                        }
                    } else {
                        readBuffer.flip();
                    }
                    if (filter.isCompressing()) {
                        ByteBuffer decompressedData = bufferPool.acquire();
                        synchronized (decompressedData) {
                            boolean decompressedFinished = false;
                            try {
                                // Decompress now:
                                filter.decompress(readBuffer, decompressedData);
                                // The hash is checked against the decompressed bytes, so stored
                                // objects are addressed by the digest of their plain content.
                                verifyHash(start, decompressedData);
                                // Swap buffers:
                                buffer = decompressedData;
                                // finished is never set on the compressed path, so the finally
                                // block puts readBuffer back in the pool and only decompressedData
                                // is returned to the caller.
                                decompressedFinished = true;
                            } finally {
                                if (!decompressedFinished) {
                                    bufferPool.release(decompressedData);
                                }
                            }
                        }
                    } else {
                        verifyHash(start, readBuffer);
                        buffer = readBuffer;
                        finished = true;
                    }
                } finally {
                    if (!finished) {
                        bufferPool.release(readBuffer);
                    }
                }
            }
        } finally {
            // ... and open them for other threads:
            readingObjects.unlock(start);
        }
        return buffer;
    }

    private ByteBuffer loadFromPack(ChunkRange chunkRange,
                                    boolean useReadCache,
                                    boolean keepCached) throws QBackupException {
        Digest end = chunkRange.getEnd();
        ByteBuffer buffer;
        // The lock is on the pack digest rather than the object digest, so two objects taken from
        // the same pack are read one after another.
        readingPacks.lock(end);
        try {
            Digest start = chunkRange.getStart();
            ByteBuffer readBuffer = bufferPool.acquire();
            synchronized (readBuffer) {
                boolean finished = false;
                try {
                    // Read actual content:
                    if (!useReadCache || !cache.get(start, readBuffer)) {
                        // On a miss the whole pack is scanned. When caching is on, every chunk in
                        // the pack is cached, so later requests for neighbouring chunks can hit.
                        readFromPack(chunkRange, readBuffer, useReadCache, keepCached);
                        readBuffer.flip();
                    } else {
                        readBuffer.flip();
                    }
                    if (filter.isCompressing()) {
                        ByteBuffer decompressedData = bufferPool.acquire();
                        synchronized (decompressedData) {
                            boolean decompressedFinished = false;
                            try {
                                // Decompress now:
                                filter.decompress(readBuffer, decompressedData);
                                verifyHash(start, decompressedData);
                                // Swap buffers:
                                buffer = decompressedData;
                                decompressedFinished = true;
                            } finally {
                                if (!decompressedFinished) {
                                    bufferPool.release(decompressedData);
                                }
                            }
                        }
                    } else {
                        verifyHash(start, readBuffer);
                        buffer = readBuffer;
                        finished = true;
                    }
                } finally {
                    if (!finished) {
                        bufferPool.release(readBuffer);
                    }
                }
            }
        } finally {
            readingPacks.unlock(end);
        }
        return buffer;
    }

    private void readFromPack(ChunkRange chunkRange,
                              ByteBuffer uncompressedBuffer,
                              boolean useReadCache,
                              boolean keepCached) throws QBackupException {
        ByteBuffer compressedBuffer = bufferPool.acquire();
        synchronized (compressedBuffer) {
            try {
                store.readPackedObject(chunkRange.getEnd(), compressedBuffer, keepCached);
                boolean foundObject = false;
                Digest wantedHash = chunkRange.getStart();
                ByteBuffer contentBuffer = bufferPool.acquire();
                synchronized (contentBuffer) {
                    try {
                        // Init pack reader with compressed data:
                        ChunkCodec.ChunkReader packReader = ChunkCodec.reader(compressedBuffer);
                        // Read all chunk contents:
                        while (true) {
                            Digest hash = packReader.read(contentBuffer);
                            if (null == hash) {
                                break;
                            }
                            // Only the first chunk with a matching hash is copied. The scan keeps
                            // going after a match only so that the remaining chunks can be cached.
                            if (!foundObject && wantedHash.equals(hash)) {
                                // Only the first matching chunk is copied out:
                                foundObject = true;
                                contentBuffer.flip();
                                uncompressedBuffer.put(contentBuffer);
                            }
                            // Cache every chunk of the pack if using cache:
                            if (useReadCache) {
                                // The flip applies to the unread state as well. After the copy the
                                // position is at the limit, so flipping gives the whole chunk
                                // again. A matched chunk is therefore cached in full, like any
                                // other.
                                contentBuffer.flip();
                                cache.put(hash, contentBuffer);
                            } else if (foundObject) {
                                // Stop looking for more content if the request object was found:
                                break;
                            }
                            contentBuffer.clear();
                        }
                    } catch (FormatException e) {
                        throw Errors.unwrap(e);
                    } finally {
                        bufferPool.release(contentBuffer);
                    }
                }
                // If the whole pack is read without a match, the result is an error, not an empty
                // buffer.
                if (!foundObject) {
                    throw new QBackupException(ErrorCode.ERROR_STORAGE_OBJECT_NOT_FOUND_IN_PACK);
                }
            } finally {
                bufferPool.release(compressedBuffer);
            }
        }
    }

    private static void verifyHash(Digest wantedHash,
                                   ByteBuffer buffer) throws QBackupException {
        // Verify that object contents are valid (this is always done):
        Digest actualHash = Digest.fromBuffer(buffer);
        buffer.flip();
        if (!wantedHash.equals(actualHash)) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_HASH_MISMATCH);
        }
    }

    /**
     * @return the latest snapshot or null if none exists
     * @throws QBackupException on storage error
     */
    public BackupSummary latestSnapshot() throws QBackupException {
        List<Long> sorted = store.listSnapshotIds();
        if (sorted.isEmpty()) {
            return null;
        }
        // Sort in reverse so the latest surfaces first:
        Collections.sort(sorted, Collections.reverseOrder());
        return readSnapshot(sorted.get(0));
    }

    /**
     * Read all snapshots except those requested.
     *
     * @param exclude  snapshot IDs to exclude
     * @param callback callback for each processed snapshot
     * @return the snapshots, read in parallel
     * @throws QBackupException on storage error
     */
    public List<BackupSummary> readSnapshotsExcept(Set<Long> exclude,
                                                   Runnable callback) throws QBackupException {
        BoundedExecutor<BackupSummary> snapshotExecutor = new BoundedExecutor<>(storageThreads);
        // The copy keeps the filter independent of any change the caller makes to exclude while
        // snapshots are being submitted.
        Set<Long> excluded = new HashSet<>(exclude);
        try {
            List<Future<BackupSummary>> pendingSnapshots = store.listSnapshotIds().stream()
                    .filter(id -> !excluded.contains(id))
                    .map(snapshotId -> submitSnapshot(snapshotId, snapshotExecutor, callback))
                    .collect(Collectors.toList());
            List<BackupSummary> snapshots = new ArrayList<>(pendingSnapshots.size());
            BackupSummary result;
            // Results are gathered in submission order, and the first failure stops the loop. The
            // finally block still shuts down the executor that was created for this call.
            for (Future<BackupSummary> pendingSnapshot : pendingSnapshots) {
                result = BoundedExecutor.awaitResult(pendingSnapshot);
                snapshots.add(result);
            }
            return snapshots;
        } finally {
            snapshotExecutor.shutdown();
        }
    }

    private Future<BackupSummary> submitSnapshot(long id,
                                                 BoundedExecutor<BackupSummary> snapshotExecutor,
                                                 Runnable callback) {
        // callback runs on a worker thread, once for each snapshot read successfully, so it has to
        // tolerate being called concurrently.
        return snapshotExecutor.submit(() -> {
            BackupSummary entry = readSnapshot(id);
            callback.run();
            return entry;
        });
    }

    private BackupSummary readSnapshot(long id) throws QBackupException {
        BackupSummary entry;
        ByteBuffer buffer = bufferPool.acquire();
        synchronized (buffer) {
            try {
                store.readSnapshot(id, buffer);
                entry = StatsCodec.read(buffer);
            } catch (FormatException e) {
                throw Errors.unwrap(e);
            } finally {
                bufferPool.release(buffer);
            }
        }
        return entry;
    }

    @Override
    public void close() {
        // The count is logged before shutdown. A nonzero value here means some streamObjects call
        // did not balance its reservations.
        logger.debug("numByteBufferFutures={}", pendingFutures.get());
        executor.shutdown();
        store.close();
        cache.close();
        // The cache is closed before its temporary root is deleted; that root is the directory
        // created in the constructor.
        FileUtils.deleteTreeQuietly(cache.getRoot());
    }
}
