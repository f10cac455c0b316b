/*
 * Opens a project's remote storage through its "spec" object and moves objects, snapshots and
 * indices between callers and that storage, with an optional local cache for objects. open reads
 * the spec, or writes a new one into an empty bucket, and that spec sizes the buffer pool and
 * configures the codec. Objects go through writeEncoded/readDecoded and are only encrypted, while
 * snapshots and indices go through writeFiltered/readFiltered and the full codec. Every transfer
 * borrows a buffer from the shared pool and returns it in a finally block. The static helpers
 * build and parse the key layout: objects/xx/yy/rest[.pack], snapshots/<timestamp>,
 * indices/<timestamp>.<n>.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.BackupAge;
import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.concurrent.BoundedExecutor;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.serial.StorageSpecCodec;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Formats;
import com.ixtetra.qbackup.util.Pricing;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackupStorage implements AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(BackupStorage.class);
	
	/**
	 * Builds a throwaway backend with one thread for this call, and try-with-resources closes it
	 * even when createBucket throws.
	 */
	public static boolean createBucket(StorageConfig config) throws QBackupException {
		try (
			StorageBackend storage = StorageType.fromConfigClass(config.getClass()).createStorage(1, config);
		) {
			return storage.createBucket();
		}
	}
	
	public static List<String> listNames(StorageConfig config) throws QBackupException {
		try (
			StorageBackend storage = StorageType.fromConfigClass(config.getClass()).createStorage(1, config);
		) {
			return storage.listBuckets();
		}
	}

	/**
	 * Counts the stored files and their bytes into stats; onProgress runs as the count goes on and
	 * may throw to stop it.
	 */
	public static void collectStats(Project prj, TransferStats stats, Runnable onProgress) throws QBackupException {
		// The prepared project replaces prj before its config is used to build the backend.
		prj = Project.prepare(prj);
		try (
			StorageBackend storage = createBackend(prj.getConfig());
		) {
			storage.collectStats(stats, onProgress);
		}
	}
	
	public static void deleteAll(Project prj, boolean deleteBucket, Consumer<String> deleteCallback)
			throws QBackupException {
		// The local logs and index are removed before any remote delete starts.
		prj.deleteLogs();
		prj.deleteIndex();
		
		prj = Project.prepare(prj);
		try (
			StorageBackend storage = createBackend(prj.getConfig());
		) {
			storage.deleteRecursively("indices", deleteCallback);
			storage.deleteRecursively("snapshots", deleteCallback);
			storage.delete("spec", deleteCallback);
			// A "spec.tmp" key is deleted only for storage types without multipart support.
			if(!prj.getConfig().getStorageType().supportsMultipart())
				storage.delete("spec.tmp", deleteCallback);
			storage.deleteRecursively("objects", deleteCallback);
			storage.flush();
			// Emptiness is checked only after flush, and a bucket that still holds anything makes
			// the whole call fail before deleteBucket is considered.
			if(!storage.isEmpty())
				throw new QBackupException(ErrorCode.ERROR_STORAGE_NOT_EMPTY_AFTER_DELETE);
			if(deleteBucket)
				storage.deleteBucketIfEmpty();
		}
	}
	
	private final boolean specCreated;
	private final TransferObserver sizeTracker;
	private final StorageSpec spec;
	private final StorageBackend remote;
	private final StreamFilter codec;
	private final ByteBufferPool bufferPool;
	private final StorageBackend localCache;

	private BackupStorage(StorageBackend storage, StorageSpec spec, boolean specCreated,
			TransferObserver sizeTracker, StorageBackend localCache) {
		this.remote = storage;
		this.spec = spec;
		this.specCreated = specCreated;
		this.sizeTracker = sizeTracker;
		// Each pooled buffer holds one full record, so an encoded block always fits in a buffer
		// taken from the pool.
		int recordSize = computeRecordSize(spec);
		this.bufferPool = new ByteBufferPool(recordSize);
		this.codec = new StreamFilter(spec, bufferPool);
		this.localCache = localCache;
	}

	static BackupStorage open(Project prj, boolean create, TransferObserver sizeTracker, Path cachePath)
			throws QBackupException {
		ProjectConfig prjConfig = prj.getConfig();
		StorageBackend storage = createBackend(prjConfig);
		// Stays true on every exit except a successful return, so the finally block closes the
		// backend after exceptions and also after the return null below.
		boolean error = true;
		try {
			boolean specCreated = false;
			// read Spec
			ByteBuffer buffer = ByteBuffer.allocate(512);
			StorageSpec spec;
			if(storage.getIfExists("spec", buffer)) {
				LOG.debug("StorageSpec found");
				buffer.flip();
				spec = StorageSpecCodec.read(buffer, prjConfig.getEncryptionPassword());
				// Stored specs are checked for a supported version and for evaluation status; a
				// newly created spec gets neither check.
				spec.checkVersion();
				// license
				Path workspace = Workspace.workspaceOf(prj.getPath());
				checkEvaluation(spec, workspace);
			} else {
				if(!create) {
					LOG.debug("spec not created");
					return null;
				}
				boolean bucketCreated = storage.createBucket();
				LOG.debug("bucket created? {}", bucketCreated);
				// A bucket that already existed may be used only when it holds nothing, so data
				// that has no spec is never overwritten.
				if(!bucketCreated && !storage.isEmpty()) {
					LOG.debug("unable to create spec because storage is not empty");
					throw new QBackupException(ErrorCode.ERROR_STORAGE_UNABLE_TO_CREATE_NOT_EMPTY);
				}
				LOG.debug("storage is empty, creating spec...");
				spec = StorageSpec.create(prjConfig.getBlockSize(), prjConfig.getCompress(), prjConfig.getEncrypt());
				StorageSpecCodec.write(spec, prjConfig.getEncryptionPassword(), buffer);
				buffer.flip();
				// The spec is written without the codec, since the codec is only built from this
				// spec after it exists.
				writeRaw(buffer, "spec", storage, sizeTracker);
				specCreated = true;
			}
			error = false;
			return new BackupStorage(storage, spec, specCreated, sizeTracker, createBackendAt(prjConfig, cachePath));
		} finally {
			if(error)
				storage.close();
		}
	}

	/**
	 * LOCAL storage or a null cachePath gets a NullStorage, so hasLocalCache is false for both.
	 */
	private static StorageBackend createBackendAt(ProjectConfig prjConfig, Path cachePath) {
		if(prjConfig.getStorageType() == StorageType.LOCAL || cachePath == null)
			return new NullStorage();
		LocalStorageConfig lsConfig = new LocalStorageConfig();
		lsConfig.setPath(cachePath.toString());
		return new LocalStorage(lsConfig);
	}

	boolean hasLocalCache() {
		return !(localCache instanceof NullStorage);
	}

	static void checkEvaluation(StorageSpec spec, Path workspace) throws QBackupException {
		// Throws only when both hold: no valid license in the workspace and a spec that BackupAge
		// does not treat as recent.
		if(!LicenseManager.hasValidLicense(workspace) && !BackupAge.isRecent(spec)) throw new QBackupException(ErrorCode.ERROR_STORAGE_EVALUATION_EXPIRED);
	}

	boolean isSpecCreated() { return specCreated; }
	StorageSpec getSpec() { return spec; }
	ByteBufferPool getBufferPool() { return bufferPool; }
	StreamFilter getCodec() { return codec; }

	private static StorageBackend createBackend(ProjectConfig config) throws QBackupException {
		return config.getStorageType()
				.createStorage(config.getMaxStorageThreads(), config.getStorageConfig());
	}
	
	Digest getSpecId() { return spec.getId(); }
	
	// block size plus compression and encryption overhead
	static int computeRecordSize(StorageSpec spec) {
		// Example: a block size of 1048576 with encryption and no compression gives 1048576 + 32 =
		// 1048608 bytes.
		int recordSize = 0;
		if(spec.isCompress())
			recordSize += Pricing.overhead(spec.getBlockSize());
		if(spec.isEncrypt())
			recordSize += 32;
		recordSize += spec.getBlockSize();
		return recordSize;
	}
	
	List<Long> listSnapshotIds() throws QBackupException {
		List<Long> ids = new ArrayList<>();
		for(String s : remote.list("snapshots", true)) {
			LOG.debug("{}", s);
			long id = parseId("snapshots", s);
			// parseId returns -1 for keys that are outside "snapshots/" or not timestamps, and
			// those keys are skipped.
			if(-1<id)
				ids.add(id);
		}
		return ids;
	}

	void readObject(Digest id, ByteBuffer buffer, boolean useCache) throws QBackupException {
		readRaw(objectPath(id), buffer, useCache);
	}

	void readPackedObject(Digest id, ByteBuffer buffer, boolean useCache) throws QBackupException {
		readRaw(packPath(id), buffer, useCache);
	}

	private void readRaw(String path, ByteBuffer buffer, boolean useCache) throws QBackupException {
		// A cache hit returns the cached bytes as they are, with no call to the remote backend and
		// no decryption.
		boolean cached = getKey(path, buffer);
		if(cached)
			return;
		readDecoded(path, buffer);
		// Only decrypted bytes are written to the cache, so a later getKey hands back plaintext
		// directly.
		if(useCache)
			putKey(path, buffer);
	}

	void deleteCachedObject(Digest id) throws QBackupException {
		deleteKey(objectPath(id));
	}

	void deleteCachedPackedObject(Digest id) throws QBackupException {
		deleteKey(packPath(id));
	}

	private void deleteKey(String path) throws QBackupException {
		if(localCache.exists(path)) {
			try {
				localCache.delete(path, deleted -> {});
			} catch(Throwable ex) {
				throw new QBackupException(ErrorCode.ERROR_STORAGE_CACHE_LOCAL_CLIENT_DELETE, ex);
			}
		}
	}

	private boolean getKey(String path, ByteBuffer buffer) throws QBackupException {
		if(localCache.exists(path)) {
			try {
				localCache.get(path, buffer);
			} catch(Throwable ex) {
				throw new QBackupException(ErrorCode.ERROR_STORAGE_CACHE_LOCAL_CLIENT_GET, ex);
			}
			buffer.flip();
			return true;
		}
		return false;
	}

	private void putKey(String path, ByteBuffer buffer) throws QBackupException {
		if(!localCache.exists(path)) {
			try {
				localCache.put(buffer, path);
			} catch(Throwable ex) {
				throw new QBackupException(ErrorCode.ERROR_STORAGE_CACHE_LOCAL_CLIENT_PUT, ex);
			}
			// The flip sets position back to 0, so once put has read the bytes up to the limit the
			// caller can read the same bytes again.
			buffer.flip();
		}
	}

	/**
	 * Deletes the objects in the local cache, not the remote, that the predicate accepts. Directories
	 * and paths that do not parse to a digest are skipped and return false; a ".pack" suffix sets
	 * the pack flag.
	 */
	void deleteCachedObjectsIf(BiPredicate<Digest, Boolean> predicate) throws QBackupException {
		try {
			// The callback receives each entry and whether it is a directory; returning true
			// deletes that entry.
			localCache.deleteRecursivelyIf("objects", (path,dir) -> {
				if(dir)
					return false;
				boolean pack = path.endsWith(".pack");
				if(pack)
					path = path.substring(0, path.length() - ".pack".length());
				Digest id = parseHash(path);
				if(id == null)
					return false;
				return predicate.test(id, pack);
			});
		} catch(Throwable ex) {
			throw new QBackupException(ErrorCode.ERROR_STORAGE_CACHE_LOCAL_CLIENT_DELETE_RECURSIVELY, ex);
		}
	}

	/**
	 * Reads and decodes a snapshot into buffer.
	 */
	void readSnapshot(long id, ByteBuffer buffer) throws QBackupException {
		readFiltered(snapshotPath(id), buffer);
	}

	private void writeFiltered(ByteBuffer buffer, String path) throws QBackupException {
		if(codec.isFiltering()) {
			ByteBuffer tmp = bufferPool.acquire();
			// The pooled buffer is locked for the whole encode-and-write, and the finally block
			// returns it to the pool even when the write fails.
			synchronized(tmp) {
				try {
					codec.write(buffer, tmp);
					writeRaw(tmp, path, remote, sizeTracker);
				} finally {
					bufferPool.release(tmp);
				}
			}
		} else {
			writeRaw(buffer, path, remote, sizeTracker);
		}
	}

	/**
	 * Objects are only decrypted here, never decompressed; compare readFiltered, which uses
	 * the full filter.
	 */
	private void readDecoded(String path, ByteBuffer buffer) throws QBackupException {
		// When only compression is enabled, objects are read back exactly as stored.
		if(codec.isEncrypting()) {
			ByteBuffer tmp = bufferPool.acquire();
			synchronized(tmp) {
				try {
					readBackend(path, tmp);
					codec.decrypt(tmp, buffer);
				} finally {
					bufferPool.release(tmp);
				}
			}
		} else {
			readBackend(path, buffer);
		}
	}

	private void readFiltered(String path, ByteBuffer buffer) throws QBackupException {
		if(codec.isFiltering()) {
			ByteBuffer tmp = bufferPool.acquire();
			synchronized(tmp) {
				try {
					readBackend(path, tmp);
					codec.read(tmp, buffer);
				} finally {
					bufferPool.release(tmp);
				}
			}
		} else {
			readBackend(path, buffer);
		}
	}

	private void readBackend(String path, ByteBuffer buffer) throws QBackupException {
		try {
			remote.get(path, buffer);
			buffer.flip();
		} catch(QBackupException ex) {
			throw new QBackupException(ErrorCode.ERROR_STORAGE_UNABLE_TO_GET, ex);
		}
	}

	void writeObject(ByteBuffer data, Digest id) throws QBackupException {
		writeEncoded(data, objectPath(id));
	}

	void writePackedObject(ByteBuffer data, Digest id) throws QBackupException {
		writeEncoded(data, packPath(id));
	}

	void writeSnapshot(ByteBuffer buffer, long id) throws QBackupException {
		writeFiltered(buffer, snapshotPath(id));
	}

	void writeIndex(ByteBuffer buffer, long id, int idx) throws QBackupException {
		writeFiltered(buffer, indexPath(id, idx));
	}

	private void writeEncoded(ByteBuffer data, String path) throws QBackupException {
		if(codec.isEncrypting()) {
			ByteBuffer tmp = bufferPool.acquire();
			synchronized(tmp) {
				try {
					codec.encrypt(data, tmp);
					writeRaw(tmp, path, remote, sizeTracker);
				} finally {
					bufferPool.release(tmp);
				}
			}
		} else {
			writeRaw(data, path, remote, sizeTracker);
		}
	}

	private static void writeRaw(ByteBuffer buffer, String path,
			StorageBackend backend, TransferObserver sizeTracker) throws QBackupException {
		// The length is taken before put, and sizeTracker only sees it after put returns without
		// throwing.
		int length = buffer.remaining();
		backend.put(buffer, path);
		sizeTracker.onProgress(length);
	}

	void forEachIndex(int poolSize, Consumer<ByteBuffer> callback) throws QBackupException {
		BoundedExecutor<Void> pool = new BoundedExecutor<>(poolSize);
		List<Future<Void>> futures = new ArrayList<>();
		try {
			// Each key that is a valid index key gets its own task, so the callback can run on
			// several pool threads at once.
			for(String path : this.remote.list("indices", true)) {
				if(!isIndexKey(path))
					continue;
				futures.add(
					pool.submit(() -> {
						ByteBuffer buffer = bufferPool.acquire();
						synchronized(buffer) {
							try {
								LOG.debug("{}", path);
								readFiltered(path, buffer);
								// The buffer goes back to the pool as soon as the callback
								// returns, so the callback must not keep it.
								callback.accept(buffer);
							} finally {
								bufferPool.release(buffer);
							}
						}
						return null;
					})
				);
				// Finished futures are checked after each submission rather than only at the end.
				BoundedExecutor.collectCompleted(futures);
			}
			BoundedExecutor.awaitAll(futures);
		} finally {
			// On success or failure, futures that are still pending are cancelled and the pool is
			// shut down.
			BoundedExecutor.cancelAll(futures);
			pool.shutdown();
		}
	}
	
	static boolean isIndexKey(String key) {
		// Example: "indices/<ts>.3" loses ".3", and "indices/<ts>" must then parse to a timestamp.
		int idx = key.lastIndexOf(".");
		if(idx==-1)
			return false;
		return parseId("indices", key.substring(0, idx)) != -1;
	}
	
	static String objectPath(Digest id) {
		return buildObjectPath(id, "");
	}
	
	static String packPath(Digest id) {
		return buildObjectPath(id, ".pack");
	}
	
	private static String buildObjectPath(Digest id, String post) {
		char[] idChars = id.toChars();
		// A 64-character digest becomes "objects/" plus 2 chars, "/" plus 2 chars, "/" plus the
		// last 60 chars and the suffix; parseHash reverses this split.
		return PathPrefixer.joinPath("objects", new String(idChars, 0, 2),
				new String(idChars, 2, 2), new String(idChars, 4, idChars.length-4)+post);
	}
	
	static String indexPath(long id, int idx) {
		return keyFor("indices", id) + "." + idx;
	}
	
	static String snapshotPath(long id) {
		return keyFor("snapshots", id);
	}
	
	static Digest parseHash(String path) {
		String[] ss = path.split("/");
		// Only paths with exactly four segments are accepted, and the first segment is not
		// checked.
		if(ss.length != 4)
			return null;
		String idStr = new StringBuilder().append(ss[1]).append(ss[2]).append(ss[3]).toString();
		if(idStr.length() != 64)
			return null;
		try {
			return Digest.parseText(idStr);
		} catch(Throwable ex) {
			return null;
		}
	}

	static String keyFor(String path, long id) {
		return PathPrefixer.joinPath(path, Formats.formatFileTimestamp(id));
	}

	static long parseId(String directory, String key) {
		String path = key.toString();
		String prefix = directory+"/";
		int idx = path.indexOf(prefix);
		// The key must begin with directory plus "/"; a match anywhere else also returns -1.
		if(idx!=0)
			return -1;
		path = path.substring(prefix.length());
		try {
			return Formats.parseFileTimestamp(path);
		} catch(Throwable ex) {
		}
		return -1;
	}

	@Override
	public void close() {
		remote.close();
		bufferPool.freeAll();
		codec.close();
	}
	
}
