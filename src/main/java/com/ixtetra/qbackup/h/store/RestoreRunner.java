/*
 * Restores either a whole snapshot or a chosen list of entries from the repository to disk, in
 * five logged steps. execute builds a temporary work area holding the RestoreStorage queues and an
 * optional local pack store. Executor then walks the entries and sorts each one into directory
 * attributes, packed files, regular or referenced files, hard links or symlinks, creating empty
 * files and empty directories at once. It then writes packed objects, assembles the other files
 * from chunk ranges on a bounded task runner, creates the links, and applies directory attributes
 * deepest first. CacheTracker counts how many pending files still need each cached object, so a
 * cached object can be deleted once no file needs it.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.Messages;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.EntryUtils;
import com.ixtetra.qbackup.entries.FileKey;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.ResultKind;
import com.ixtetra.qbackup.io.AttributeApplier;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.process.FileResult;
import com.ixtetra.qbackup.process.ProcessRunner;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.storage.StorageCallback;
import com.ixtetra.qbackup.storage.ChunkRange;
import com.ixtetra.qbackup.storage.PackStore;
import com.ixtetra.qbackup.storage.RangeEntry;
import com.ixtetra.qbackup.util.FileMover;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built only through the two static factories, each of which constructs one runner and calls run
 * on it.
 */
public final class RestoreRunner extends ProcessRunner {
	private static final Logger LOG = LoggerFactory.getLogger(RestoreRunner.class);

	/** List of PathEntry to restore. Either entries or snapshot is present. */
	private final List<PathEntry> entries;

	/**
	 * Snapshot to restore. If <code>null</code>, the latest snapshot is restored. Either entries or snapshot is present.
	 */
	private final BackupSummary snapshot;

	/** Options for restore process. */
	private final RestoreOptions options;

	/**
	 * Restores the specified snapshot from the repository.
	 * 
	 * @param project repository
	 * @param snapshot specified snapshot; if <code>null</code>, the latest snapshot is restored.
	 * @param options restore options
	 * @param stats process stats
	 * @return result of this process
	 * @throws QBackupException
	 */
	public static BackupSummary restoreSnapshot(Project project, BackupSummary snapshot, RestoreOptions options,
			ProcessStatistics stats) throws QBackupException {
		// Null entries make the Executor list the given snapshot, or the latest one when snapshot
		// is null.
		return new RestoreRunner(project, null, snapshot, options, stats).run();
	}

	/**
	 * Restores files or directories selected by the "entries" from the repository.
	 * 
	 * @param project repository
	 * @param entries entries to restore
	 * @param options restore options
	 * @param stats process stats
	 * @return result of this process
	 * @throws QBackupException
	 */
	public static BackupSummary restoreEntries(Project project, List<PathEntry> entries, RestoreOptions options,
			ProcessStatistics stats) throws QBackupException {
		// A null snapshot means the entries are restored as given and no snapshot result is set on
		// the stats.
		return new RestoreRunner(project, entries, null, options, stats).run();
	}

	/**
	 * The five steps are: start files, packed files, referenced files, links, and directory
	 * attributes. Executor.execute advances currentStep between them.
	 */
	private final int STEP_COUNT = 5;
	private int currentStep = 1;

	private RestoreRunner(Project project, List<PathEntry> entries, BackupSummary snapshot,
			RestoreOptions options, ProcessStatistics stats) {
		super(project, ProcessType.RESTORE, stats, project.getConfig().getRestoreLogOptions());
		this.entries = entries;
		this.snapshot = snapshot;
		this.options = options;
	}

	@Override
	protected void execute(Project project) throws QBackupException {
		// A relative destination is refused before any work starts, because PathResolver only
		// accepts absolute results. A null destination restores entries to their stored paths.
		if (options.getDestination() != null && !options.getDestination().isAbsolute()) {
			throw new QBackupException(ErrorCode.ERROR_RESTORE_DESTINATION_PATH_NOT_ABSOLUTE);
		}

		// create temp directory
		Path tempDir;
		try {
			tempDir = FileUtils.createTempDirectory(null);
		} catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_IO, e);
		}
		// The "restore" subdirectory holds the RestoreStorage stores. "storage" holds the local
		// pack store unless skipStorage is set, in which case null is passed on.
		Path workDir = tempDir.resolve("restore");

		// prepare local storage
		RestoreStorage restoreStorage = new RestoreStorage(workDir);
		Path storageDir = options.isSkipStorage() ? null : tempDir.resolve("storage");

		// do restore
		try {
			// The pack store is closed after the task runner is shut down. The outer finally
			// closes the restore stores and then deletes the temporary tree, even on failure or
			// cancellation.
			try (PackStore store = prepareStorage(project, storageDir)) {
				BoundedTaskRunner<List<? extends BaseEntry>> taskRunner = new BoundedTaskRunner<>(
						project.getConfig().getMaxLocalThreads());
				try {
					// passing task to executor
					new Executor(taskRunner, store, restoreStorage).execute();
				} finally {
					// Shutting down in finally ends the worker threads even when a step throws.
					taskRunner.shutdown();
				}
			}
		} finally {
			// close local storage
			restoreStorage.close();
			FileUtils.deleteTreeQuietly(tempDir);
		}
	}

	/** Opens the pack store. The local storage directory may be <code>null</code>. */
	private PackStore prepareStorage(Project project, Path packStoreDir) throws QBackupException {
		logStep(Messages.restoreOpenStorage);
		PackStore store = PackStore.open(project, packStoreDir);
		// A null store from open is reported as a missing storage spec.
		if (store == null) {
			throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND);
		}
		return store;
	}

	/**
	 * For example, step 2 with item "x" shows "[Step 2/5] x". A null item is passed through
	 * unformatted.
	 */
	private void logStep(String item) {
		if (item != null) {
			item = String.format("[Step %d/%d] %s", currentStep, STEP_COUNT, item);
		}
		stats.setCurrentFile(item);
	}

	/**
	 * Holds the state of one restore run, shared by the tasks it submits to the queue.
	 */
	private class Executor {
		/**
		 * Maps each file identity to the first path it was restored to. Later entries with the
		 * same key become hard links to that path.
		 */
		private final Map<ItemKey, Path> pathsByKey = new HashMap<>();
		/** Registry of files that are currently being restored. Key is target path. Value is sentinel. */
		private final ConcurrentHashMap<Path, Integer> processing = new ConcurrentHashMap<>();
		/** Sentinel value for processing registry. */
		private final Integer ZERO = 0;

		/**
		 * Every asynchronous task goes through this bounded runner. drain is called between steps
		 * so a step starts only after the previous step's tasks have ended.
		 */
		private final BoundedTaskRunner<List<? extends BaseEntry>> queue;
		private final PackStore storage;
		private final RestoreStorage restoreStorage;
		private final CacheTracker cacheTracker;
		/**
		 * Read once from the store. When false, the cache tracker does nothing and PendingEntry
		 * keeps no reference list.
		 */
		private final boolean cacheEnabled;

		public Executor(BoundedTaskRunner<List<? extends BaseEntry>> queue, PackStore storage, RestoreStorage restoreStorage) {
			this.queue = queue;
			this.storage = storage;
			this.restoreStorage = restoreStorage;
			this.cacheTracker = new CacheTracker();
			this.cacheEnabled = storage.hasLocalCache();
		}

		/**
		 * Explicit entries take precedence. Without them the given snapshot, or else the latest
		 * one, is listed, and a missing snapshot is an error.
		 */
		private void execute() throws QBackupException {
			List<? extends BaseEntry> source = entries;
			BackupSummary summary = snapshot;
			if (source == null) {
				if (summary == null) {
					summary = storage.latestSnapshot();
					if (summary == null) {
						throw new QBackupException(ErrorCode.ERROR_RESTORE_SNAPSHOT_NOT_FOUND);
					}
				}
				source = storage.listSnapshots(summary.getResult());
			}
			if (summary != null) {
				stats.setResult(summary.getResult());
			}
			// Only the size of the top-level source list is counted here, before any children are
			// loaded.
			stats.addBytesProcessed(EntryUtils.sumSizeOfNonErrors(source));

			logStep(Messages.restoreStartFiles);
			restoreItems(source, options.getDestination(), options.isKeepStructure());
			logStep("");
			// Draining waits for the child listings, which queue further listings, so every entry
			// has been sorted and retained before unused cache entries are evicted.
			queue.drain();
			cacheTracker.evictUnused();

			currentStep++;
			restoreStoredFiles();
			logStep("");
			queue.drain();

			currentStep++;
			restoreReferences();
			logStep("");
			queue.drain();

			currentStep++;
			// Hard links run after the referenced files have been drained, because they link to
			// paths written in the earlier steps.
			restoreHardLinks();
			restoreSymlinks();

			currentStep++;
			applyDirectoryInfos();

			currentStep++;
			stats.markEnded();
		}

		/**
		 * Sorts entries into the restore stores or creates them at once. Error entries are
		 * skipped, and a QBackupException is rethrown through Errors.unwrap, which aborts the
		 * walk.
		 */
		private void restoreItems(List<? extends BaseEntry> list, Path rootPath, boolean keepStructure) {
			for (BaseEntry item : list) {
				stats.checkCancelled();
				try {
					if (item.isError()) {
						// error entries are skipped only
						continue;
					}

					Path path;
					try {
						path = PathResolver.resolve(rootPath, item, keepStructure);
					} catch (InvalidPathException e) {
						// With no resolved path, the failure is reported against the root or
						// against a placeholder name.
						Path problemPath = rootPath != null ? rootPath : Paths.get("_INVALID_PATH_");
						handleFileError(problemPath, e);
						continue;
					}
					logStep(path.toString());

					FileMetadata attributes = item.getMetadata();
					ChunkRange range = item.getStatus().getDetail();
					if (attributes.isDirectory()) {
						// directory attributes are applied in the last step
						restoreStorage.dirInfoStore().add(path, attributes);
						if (range.isEmpty()) {
							// directory without children is created here
							ensureDirectory(path);
						} else {
							// load children
							loadChildren(item, path, (children) -> {
								// Children use the directory's own path as root with keepStructure
								// false, so each child lands at directory/childname.
								restoreItems(children, path, false);
							});
						}
						continue;
					}

					// entry is not a directory
					stats.incrementFileCount();
					// Without overwrite, an existing file is counted as NOT_UPDATED before any
					// other check, so it is never registered as a hard-link source.
					if (!options.isOverwrite()) {
						try {
							if (FileUtils.exists(path)) {
								recordResult(path, FileResult.NOT_UPDATED, ErrorCode.SUCCESS, null);
								continue;
							}
						} catch (IOException e) {
							throw new QBackupException(ErrorCode.ERROR_IO, e);
						}
					}
					ItemKey key = ItemKey.of(item);
					// Entries without a file key get a null key and are never linked. For a
					// repeated key, putIfAbsent keeps the first path and queues this one as a hard
					// link.
					if (key != null && pathsByKey.putIfAbsent(key, path) != null) {
						// same file is already registered, restored as a hard link
						restoreStorage.hardLinkStore().add(path, item);
						continue;
					}
					if (attributes.isSymlink()) {
						// symlinks
						restoreStorage.symlinkStore().add(path, item);
						continue;
					}
					if (range.isEmpty()) {
						// 0 byte file
						createEmptyFile(path, attributes);
					} else {
						// Object references are resolved now into their list of object ranges. The
						// list is stored in refStore under the entry's range, and each object is
						// retained for the cache.
						if (isObjectReference(item)) {
							List<ChunkRange> objects;
							try {
								objects = storage.resolveObjects(null, item.getStatus(), false, true);
							} catch (Throwable e) {
								handleFileError(path, e);
								continue;
							}
							// referenced objects
							restoreStorage.refStore().put(range, objects);
							restoreStorage.regularStore().add(path, item);
							objects.forEach(cacheTracker::retain);
						} else {
							// A range with a non-empty end digest lies inside a packed object,
							// with the pack hash as end and the file id as start.
							if (needsSeparateStorage(item)) {
								// file packed in an object
								restoreStorage.packedStore().add(path, item);
							} else {
								// regular file
								restoreStorage.regularStore().add(path, item);
							}
							// One retain per pending file, released again as its chunks are
							// written or when it finishes.
							cacheTracker.retain(range);
						}
					}
				} catch (QBackupException e) {
					throw Errors.unwrap(e);
				}
			}
		}

		/**
		 * True when the range's end digest is non-empty, meaning the file sits inside a packed
		 * object.
		 */
		boolean needsSeparateStorage(BaseEntry item) {
			return !item.getStatus().getDetail().getEnd().isEmpty();
		}

		/**
		 * For each pack hash, groups its files by file id and submits one task that reads the pack
		 * once. Each file id's buffer is written to every path that shares it.
		 */
		private void restoreStoredFiles() throws QBackupException {
			FileInfoHashStore packedStore = restoreStorage.packedStore();
			for (Digest hash : packedStore.listHashes()) {
				stats.checkCancelled();
				ConcurrentHashMap<Digest, List<PendingEntry>> map = new ConcurrentHashMap<>();
				// Holds the paths in this pack that are not yet written, so onError reports only
				// those.
				Set<Path> processing = Collections.synchronizedSet(new HashSet<>());
				packedStore.forEachByHash(hash, item -> {
					Path path = item.getPath();
					processing.add(path);

					// calculate chunks
					BaseEntry fileItem = item.getEntry();
					ChunkRange chunk = fileItem.getStatus().getDetail();
					FileMetadata attr = fileItem.getMetadata();
					Digest digest = chunk.getStart();
					// register to the list by fileId
					List<PendingEntry> list = map.get(digest);
					if (list == null) {
						list = Collections.synchronizedList(new ArrayList<>());
						map.put(digest, list);
					}
					list.add(new PendingEntry(path, attr.getSize(), attr, Arrays.asList(chunk)));
				});

				// restore pack file
				ChunkRange objectRange = new ChunkRange(Digest.EMPTY, hash);
				// Passed as true when more pending retains exist for this pack than files in it.
				// For example, 3 files with a count of 4 keep the pack cached for the other user.
				boolean cached = processing.size() < cacheTracker.refCount(objectRange);
				queue.submit(new Task<List<? extends BaseEntry>>() {
					@Override
					public List<? extends BaseEntry> call() throws QBackupException {
						storage.readPackedObject(hash, cached, (Digest fileId, ByteBuffer buffer) -> {
							List<PendingEntry> list = map.get(fileId);
							if (list == null) {
								// no restore task
								return;
							}
							list.forEach(item -> {
								// restore files written in the object
								Path path = item.path;
								logStep(path.toString());
								// write file
								ChunkRange packRange = new ChunkRange(fileId, hash);
								try {
									PackStore.writePackFile(packRange, buffer, path, options.isOverwrite(), item);
								} catch (Throwable e) {
									item.onError(e);
								} finally {
									processing.remove(path);
								}
								// rewind to write next file with same source
								buffer.rewind();
							});
							// The file id is dropped once all its paths are handled, so a repeated
							// callback for it does nothing.
							map.remove(fileId);
						});
						return null;
					}

					@Override
					public void onError(Throwable e) {
						processing.forEach(path -> {
							handleFileError(path, e);
						});
						// The failure is rethrown only when continue-on-error is off, after every
						// unwritten path has been reported.
						if (isContinueOnError() == false) {
							throw Errors.unwrap(e);
						}
					}
				});
			}
		}

		/** Restores the objects to the specified path. */
		private void restoreObject(List<ChunkRange> refs, Path path, StorageCallback callback) {
			List<RangeEntry> list = refs.stream()
					.map(range -> {
						// A range counted by more than one pending file is kept cached. For
						// example, a count of 2 leaves it for the other file.
						boolean cached = 1 < cacheTracker.refCount(range);
						return new RangeEntry(range, cached);
					})
					.collect(Collectors.toList());
			queue.submit(new Task<List<? extends BaseEntry>>() {

				@Override
				public List<? extends BaseEntry> call() throws QBackupException {
					// If another task is already writing the same target path, this task skips it.
					if (processing.putIfAbsent(path, ZERO) != null) {
						LOG.debug("Same path is processing in another thread. {}", path);
						return null;
					}
					try {
						storage.writePack(list, path, options.isOverwrite(), callback);
					} finally {
						processing.remove(path);
					}
					return null;
				}

				@Override
				public void onError(Throwable e) {
					// Errors go to the callback, which reports the path and releases its cache
					// counts.
					callback.onError(e);
				}
			});
		}

		/**
		 * Lists the directory's children on a worker and hands them to the consumer through
		 * onResult. A listing failure is reported against the directory, and its children are
		 * skipped.
		 */
		private void loadChildren(BaseEntry item, Path path, Consumer<List<? extends BaseEntry>> consumer) {
			queue.submit(new Task<List<? extends BaseEntry>>() {
				@Override
				public List<? extends BaseEntry> call() throws QBackupException {
					return storage.listTrees(item.getStatus());
				}

				@Override
				public void onResult(List<? extends BaseEntry> list) {
					consumer.accept(list);
				}

				@Override
				public void onError(Throwable e) {
					handleFileError(path, e);
				}
			});
		}

		private void applyDirectoryInfos() throws QBackupException {
			logStep(Messages.restoreDirectoryAttributes);
			restoreStorage.dirInfoStore().list().stream()
			.sorted((first, second) -> {
				// deeper directories first
				int firstDepth = first.getPath().getNameCount();
				int secondDepth = second.getPath().getNameCount();
				// For example, /a/b/c with three names is applied before /a with one. A failure is
				// reported for that directory and the loop goes on.
				return firstDepth > secondDepth ? -1 : firstDepth == secondDepth ? 0 : 1;
			}).forEach(a -> {
				stats.checkCancelled();
				Path path = a.getPath();
				logStep(Messages.restoreDirectoryAttributes + " " + path.toString());
				try {
					AttributeApplier.apply(path, a.getAttributes());
				} catch (QBackupException e) {
					handleFileError(path, e);
				}
			});
		}

		/**
		 * Each regular or referenced file is written from its range list. Object references take
		 * the list saved in refStore, and other files use their single range.
		 */
		private void restoreReferences() throws QBackupException {
			restoreStorage.regularStore().forEachOffset(item -> {
				stats.checkCancelled();
				Path path = item.getPath();
				logStep(path.toString());

				// restore file combined with objects
				BaseEntry fileItem = item.getEntry();
				ChunkRange entryRange = fileItem.getStatus().getDetail();
				List<ChunkRange> list;
				if (isObjectReference(fileItem)) {
					try {
						list = restoreStorage.refStore().get(entryRange);
					} catch (QBackupException e) {
						throw Errors.unwrap(e);
					}
				} else {
					// A plain file is one object, so its own range is the whole list.
					list = Arrays.asList(entryRange);
				}

				// PendingEntry gets a copy of the same list, so it can release each range once as
				// chunks arrive.
				StorageCallback callback = new PendingEntry(path, fileItem.getMetadata().getSize(), fileItem.getMetadata(), list);
				restoreObject(list, path, callback);
			});
		}

		boolean isObjectReference(BaseEntry item) {
			return item.getStatus().getKind() == ResultKind.OBJECTS_REFERENCE;
		}

		private void restoreSymlinks() {
			RestoreRunner.this.logStep(Messages.restoreSymbolicLinks);
			restoreStorage.symlinkStore().forEach(item -> {
				RestoreRunner.this.stats.checkCancelled();
				createSymlink(item.getPath(), item.getEntry());
			});
		}

		private void createSymlink(Path path, BaseEntry item) {
			writeAtomically(path, (target) -> {
				try {
					FileMetadata attr = item.getMetadata();
					// The link is created at the temporary path, which writeAtomically has deleted
					// first, and is then moved into place.
					Files.createSymbolicLink(target, Paths.get(attr.getSymlinkTargetPath()));
					AttributeApplier.apply(target, attr);
				} catch (IOException | QBackupException e) {
					throw Errors.unwrap(e);
				}
			});
		}

		private void restoreHardLinks() {
			logStep(Messages.restoreHardLinks);
			restoreStorage.hardLinkStore().forEach(item -> {
				stats.checkCancelled();
				createHardLink(item.getPath(), item.getEntry());
			});
		}

		private void createHardLink(Path path, BaseEntry file) {
			// hard links must be restored after regular files are extracted
			writeAtomically(path, target -> {
				try {
					ItemKey key = ItemKey.of(file);
					// The link points at the first path recorded for the same key in restoreItems.
					Files.createLink(target, pathsByKey.get(key));
				} catch (IOException e) {
					throw Errors.unwrap(e);
				}
			});
		}

		private void createEmptyFile(Path target, FileMetadata attributes) {
			writeAtomically(target, child -> {
				try {
					FileUtils.createFile(child);
					AttributeApplier.apply(child, attributes);
				} catch (IOException | QBackupException e) {
					throw Errors.unwrap(e);
				}
			});
		}

		/** Creates the entry at a temporary path and moves it to the destination. */
		private void writeAtomically(Path dst, Consumer<Path> writer) {
			try {
				// The temporary entry is created in the destination's own directory, so the final
				// move stays within that directory.
				Path tempPath = FileUtils.createTempFile(dst.getParent());
				FileResult result = null;
				try {
					// The temporary name is deleted because the writers create the entry
					// themselves and would fail on an existing name.
					Files.deleteIfExists(tempPath);
					writer.accept(tempPath);
					result = FileMover.moveFile(tempPath, dst, options.isOverwrite());
				} finally {
					// The temporary entry is removed when nothing was moved or the move reported
					// NOT_UPDATED.
					if (result == null || result == FileResult.NOT_UPDATED) {
						FileUtils.deleteTreeQuietly(tempPath);
					}
				}
				recordResult(dst, result, ErrorCode.SUCCESS, null);
			}catch (Throwable e) {
				handleFileError(dst, e);
			}
		}

		private void ensureDirectory(Path target) {
			try {
				// An existing directory is recreated only when overwrite is on. Otherwise it is
				// left as it is.
				if (!FileUtils.exists(target) || options.isOverwrite()) {
					FileUtils.createDirectories(target);
				}
			} catch (IOException e) {
				handleFileError(target, e);
			}
		}

		/**
		 * Counts the result in stats and logs it only if logging is enabled for that kind. Any
		 * other result kind is an AssertionError, so errors go through handleFileError instead.
		 */
		private void recordResult(Path path, FileResult status, ErrorCode errorCode, String message) {
			boolean verbose;
			switch (status) {
			case CREATED:
				verbose = logOptions.isLogCreated();
				stats.incrementCreated();
				break;
			case UPDATED:
				verbose = logOptions.isLogUpdated();
				stats.incrementUpdated();
				break;
			case NOT_UPDATED:
				verbose = logOptions.isLogNotUpdated();
				stats.incrementNotUpdated();
				break;
			default:
				throw new AssertionError();
			}
			if (verbose) {
				logEntry(status, path, errorCode, message);
			}
		}

		/**
		 * Callback for one file being written. It reports progress to stats and, with the cache
		 * on, tracks which ranges it still holds.
		 */
		private class PendingEntry implements StorageCallback {
			private final Path path;
			private final long size;
			private final FileMetadata attributes;
			private final List<ChunkRange> pendingRefs;

			PendingEntry(Path path, long size, FileMetadata attributes,
					List<ChunkRange> refs) {
				this.path = path;
				this.size = size;
				this.attributes = attributes;
				// A copy, so removals here do not touch the caller's list.
				this.pendingRefs = cacheEnabled ? new ArrayList<>(refs) : null;
			}

			@Override
			public void onStart() {
				stats.startFile(path, size);
			}

			@Override
			public void onFinish() {
				stats.endFile(path);
			}

			@Override
			public void onChunk(ChunkRange range, long size) {
				stats.addFileBytes(path, size);
				stats.addBytesWritten(size);

				if (cacheEnabled) {
					// The lock guards the list against concurrent onChunk and releaseRefs calls. A
					// range is released the first time its chunk arrives, and removing it keeps
					// releaseRefs from releasing it again.
					synchronized (pendingRefs) {
						if (pendingRefs.remove(range)) {
							cacheTracker.release(range);
						}
					}
				}
			}

			@Override
			public void onResult(FileResult result) {
				try {
					// restore attributes
					AttributeApplier.apply(path, attributes);
					recordResult(path, result, ErrorCode.SUCCESS, null);
				} catch (QBackupException e) {
					handleFileError(path, e);
				} finally {
					releaseRefs();
				}
			}

			@Override
			public void onError(Throwable e) {
				try {
					handleFileError(path, e);
				} finally {
					releaseRefs();
				}
			}

			/**
			 * Releases every range that never reported a chunk, so counts still reach zero after
			 * an error or a partial write.
			 */
			private void releaseRefs() {
				if (cacheEnabled) {
					synchronized (pendingRefs) {
						while (!pendingRefs.isEmpty()) {
							ChunkRange range = pendingRefs.remove(0);
							cacheTracker.release(range);
						}
					}
				}
			}
		}

		/**
		 * Two counters: whole objects (empty end) are counted by start digest, and ranges inside
		 * packed objects by end digest. A count reaching zero deletes that cached object.
		 */
		private class CacheTracker {
			private final Map<Digest, Long> retainedCounts = new HashMap<>();
			private final Map<Digest, Long> referenceCounts = new HashMap<>();

			public void evictUnused() throws QBackupException {
				if (!cacheEnabled) {
					return;
				}
				// Deletes cached objects that no pending file counts. The reference flag chooses
				// which map to check.
				storage.deleteCachedObjectsIf((digest, reference) -> {
					Map<Digest, Long> map = reference ? referenceCounts : retainedCounts;
					Long count = map.get(digest);
					return count == null || count < 1;
				});
			}

			public void retain(ChunkRange range) {
				if (!cacheEnabled) {
					return;
				}
				withCounts(range, (map, digest) -> {
					Long count = map.get(digest);
					map.put(digest, count == null ? 1 : count + 1);
				});
			}

			public void release(ChunkRange range) {
				if (!cacheEnabled) {
					return;
				}
				AtomicReference<Digest> keyRef = new AtomicReference<>();
				AtomicBoolean remove = new AtomicBoolean(false);
				withCounts(range, (map, digest) -> {
					// For example, a count of 2 becomes 1 and is kept, while a count of 1 is
					// removed and its cache entry deleted. A missing count changes nothing.
					Long count = map.remove(digest);
					keyRef.set(digest);
					if (count != null) {
						if (count <= 1) {
							remove.set(true);
						}else {
							map.put(digest, count -1);
						}
					}
				});
				if (remove.get()) {
					try {
						if (!range.getEnd().isEmpty()) {
							storage.deleteCachedPackedObject(keyRef.get());
						} else {
							storage.deleteCachedObject(keyRef.get());
						}
					} catch (QBackupException e) {
						// A failed deletion is only logged, so the restore continues.
						LOG.error("Unable to delete storage cache {}", e.getMessage());
					}
				}
			}

			public long refCount(ChunkRange range) {
				if (!cacheEnabled) {
					// With the cache off the count is 0, which makes every cached flag false.
					return 0;
				}
				AtomicLong result = new AtomicLong();
				withCounts(range, (map, digest) -> {
					Long count = map.get(digest);
					result.set(count == null ? 0 : count);
				});
				return result.get();
			}

			/** If range has an end defined, referenced-count, otherwise retained-count is examined. */
			private void withCounts(ChunkRange range, BiConsumer<Map<Digest, Long>, Digest> consumer) {
				Map<Digest, Long> map;
				Digest key;
				if (range.getEnd().isEmpty()) {
					map = retainedCounts;
					key = range.getStart();
				} else {
					map = referenceCounts;
					key = range.getEnd();
				}
				// Locking the chosen map makes each read and update of a count one step.
				synchronized (map) {
					consumer.accept(map, key);
				}
			}
		}
	}

	/**
	 * Identity of a file for hard-link detection: two entries match when both their file key and
	 * their status are equal. The hash is computed once at construction.
	 */
	private static class ItemKey {
		private final FileKey fileKey;
		private final EntryStatus status;
		private final int hash;

		static ItemKey of(BaseEntry item) {
			FileKey fileKey = item.getMetadata().getFileKey();
			if (fileKey == null) {
				return null;
			}
			return new ItemKey(fileKey, item.getStatus());
		}

		private ItemKey(FileKey fileKey, EntryStatus status) {
			this.fileKey = fileKey;
			this.status = status;
			this.hash = Objects.hash(fileKey, status);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof ItemKey == false) {
				return false;
			}
			ItemKey other = (ItemKey) obj;
			return fileKey.equals(other.fileKey) && status.equals(other.status);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}
}
