package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedExecutor;
import com.ixtetra.qbackup.concurrent.KeyedMutex;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.ResultKind;
import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.process.FileResult;
import com.ixtetra.qbackup.serial.ChunkCodec;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.HashBundleCodec;
import com.ixtetra.qbackup.serial.IndexCodec;
import com.ixtetra.qbackup.serial.ManifestCodec;
import com.ixtetra.qbackup.serial.NamedEntryCodec;
import com.ixtetra.qbackup.serial.StatsCodec;
import com.ixtetra.qbackup.store.Project;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Writes a backup into storage; the write-side twin of PackStore. Content is cut into chunks of
 * the spec's block size and each chunk is stored once, under the SHA-256 of its plain bytes: a
 * small one goes into a pack, any other becomes an object of its own, uploaded on up to
 * maxStorageThreads threads. Several threads may store files at once.
 * <p>
 * Only content of one chunk, or the bundle listing the chunks, is packed, and a bundle is stored
 * after the chunks it lists are uploaded. A status whose own object is uploaded is then readable
 * whole, which is what the index of unchanged files relies on.
 */
public final class PackWriter implements AutoCloseable {

	private final BackupStorage storage;
	private final IndexSynchronizer synchronizer;
	private final IndexTable fileIndex;
	private final BlockSyncIndex blockIndex;
	private final KeyedMutex<Digest> storingChunks = new KeyedMutex<>();
	private final StreamFilter codec;
	private final ByteBufferPool memoryPool;
	private final BufferPool packs;
	private final BoundedExecutor<Void> uploads;
	private final int blockSize;
	/**
	 * Chunks put in a pack that is not uploaded yet; the block index learns them with the upload.
	 */
	private final Map<Digest, ChunkRange> packedChunks = new ConcurrentHashMap<>();

	/**
	 * Opens the project's storage, creating it when it has no spec yet, and its local index.
	 */
	public static PackWriter open(Project project, TransferObserver observer) throws QBackupException {
		// true lets the storage be created when it has no spec yet.
		BackupStorage storage = BackupStorage.open(project, true, observer, null);
		int threads = project.getConfig().getMaxStorageThreads();
		try {
			return new PackWriter(storage, new IndexSynchronizer(project.getIndexPath(), storage, threads, observer), threads);
		} catch (QBackupException e) {
			// The storage was opened here, so it is closed here when the index cannot be opened.
			storage.close();
			throw toBackupError(e);
		}
	}

	/**
	 * The local index is the backup's database: its errors get the backup's codes.
	 */
	private static QBackupException toBackupError(QBackupException e) {
		switch (e.getCode()) {
		case ERROR_DB_LOCKED_BY_ANOTHER_PROCESS:
			return new QBackupException(ErrorCode.ERROR_BACKUP_DB_LOCKED_BY_ANOTHER_PROCESS, e);
		case ERROR_DB_OPEN_ERROR:
			return new QBackupException(ErrorCode.ERROR_BACKUP_DB_OPEN_ERROR, e);
		case ERROR_DB_CREATE_TABLE_ERROR:
			return new QBackupException(ErrorCode.ERROR_BACKUP_DB_CREATE_TABLE_ERROR, e);
		case ERROR_DB_TRUNCATE_ERROR:
			return new QBackupException(ErrorCode.ERROR_BACKUP_DB_TRUNCATE_ERROR, e);
		default:
			return e;
		}
	}

	private PackWriter(BackupStorage storage, IndexSynchronizer synchronizer, int storageThreads) {
		this.storage = storage;
		this.synchronizer = synchronizer;
		fileIndex = synchronizer.getPrimaryIndex();
		blockIndex = synchronizer.getSecondaryIndex();
		codec = storage.getCodec();
		memoryPool = storage.getBufferPool();
		blockSize = storage.getSpec().getBlockSize();
		packs = BufferPool.create(blockSize, memoryPool);
		uploads = new BoundedExecutor<>(storageThreads);
	}

	public void synchronizeIndex() throws QBackupException {
		synchronizer.synchronize();
	}

	/**
	 * Stores a file, or a symbolic link with no content, unless the index shows it unchanged
	 * since it was stored. The job's length is the number of bytes read; it differs from the
	 * metadata's size when the file changed while it was read, and such a file is not indexed.
	 */
	public TransferJob storeFile(Path path, FileMetadata metadata, StorageCallback callback) throws QBackupException {
		long modified = metadata.getLastModifiedNanos();
		IndexEntry last = fileIndex.get(path);
		if (last != null && last.getLastModified() == modified && last.getSize() == metadata.getSize() && isStored(last.getDetail())) {
			return new TransferJob(FileResult.NOT_UPDATED, metadata.getSize(), last.getDetail());
		}
		FileResult result = last == null ? FileResult.CREATED : FileResult.UPDATED;
		if (metadata.isSymlink()) {
			fileIndex.put(path, modified, metadata.getSize(), EntryStatus.SUCCESS);
			return new TransferJob(result, metadata.getSize(), EntryStatus.SUCCESS);
		}
		List<ChunkRange> chunks = new ArrayList<>();
		List<Future<Void>> pending = new ArrayList<>();
		long length = 0;
		EntryStatus status;
		ByteBuffer block = memoryPool.acquire();
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
			boolean end = false;
			while (!end) {
				block.clear();
				// A chunk holds at most blockSize bytes, whatever the capacity of the pooled
				// buffer.
				block.limit(blockSize);
				// Short reads keep filling the block, so every chunk but the last holds exactly
				// blockSize bytes.
				while (block.hasRemaining() && !end) {
					end = channel.read(block) < 0;
				}
				block.flip();
				int n = block.remaining();
				// Reached for an empty file, or when the length is a multiple of blockSize. An
				// empty file gives no chunks and a SUCCESS status.
				if (n == 0) {
					break;
				}
				// Packable only when the file's whole content is this one chunk.
				ChunkRange range = storeChunk(block, chunks.isEmpty() && end, pending);
				chunks.add(range);
				length += n;
				callback.onChunk(range, n);
			}
			status = toStatus(chunks, pending);
			BoundedExecutor.awaitAll(pending);
			// The index entry is written only if the file kept its size and modification time
			// while it was read. Otherwise the next run reads it again.
			if (length == metadata.getSize()
					&& modified == Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).to(TimeUnit.NANOSECONDS)) {
				fileIndex.put(path, modified, length, status);
			}
		} catch (IOException e) {
			throw Errors.classify(e);
		} finally {
			// After a failure, uploads still queued are cancelled. After success, all of them have
			// finished.
			BoundedExecutor.cancelAll(pending);
			memoryPool.release(block);
		}
		return new TransferJob(result, length, status);
	}

	/**
	 * A status read from the index is used again only while the block index knows its object.
	 */
	private boolean isStored(EntryStatus status) throws QBackupException {
		ChunkRange range = status.getDetail();
		// The block index must name the same pack for the start digest. Chunks that are still in
		// an unuploaded pack are not in it, so their status is not reused.
		return range.isEmpty() || range.equals(blockIndex.getEntry(range.getStart()));
	}

	/**
	 * Stores the entries of one directory.
	 */
	public EntryStatus storeTree(List<NamedEntry> entries) throws QBackupException {
		return storeRecords(entries, NamedEntryCodec::write);
	}

	/**
	 * Stores the root entries of a snapshot; the status returned is the snapshot's result.
	 */
	public EntryStatus storeManifest(List<PathEntry> entries) throws QBackupException {
		return storeRecords(entries, ManifestCodec::write);
	}

	private interface RecordWriter<T> {
		void write(T entry, ByteBuffer out) throws FormatException;
	}

	/**
	 * Records are cut into chunks of whole records, since a reader decodes each chunk on its own.
	 */
	private <T> EntryStatus storeRecords(List<T> entries, RecordWriter<T> writer) throws QBackupException {
		List<ChunkRange> chunks = new ArrayList<>();
		List<Future<Void>> pending = new ArrayList<>();
		ByteBuffer block = memoryPool.acquire();
		ByteBuffer record = memoryPool.acquire();
		try {
			block.limit(blockSize);
			for (T entry : entries) {
				record.clear();
				writer.write(entry, record);
				record.flip();
				// A record is never split across chunks. The block is stored as soon as the next
				// record no longer fits.
				if (block.remaining() < record.remaining()) {
					block.flip();
					chunks.add(storeChunk(block, false, pending));
					block.clear();
					block.limit(blockSize);
				}
				block.put(record);
			}
			block.flip();
			if (block.hasRemaining()) {
				// Entries that fit in one chunk are packable; an empty list stores no chunk.
				chunks.add(storeChunk(block, chunks.isEmpty(), pending));
			}
			EntryStatus status = toStatus(chunks, pending);
			BoundedExecutor.awaitAll(pending);
			return status;
		} catch (FormatException e) {
			throw Errors.unwrap(e);
		} finally {
			BoundedExecutor.cancelAll(pending);
			memoryPool.release(record);
			memoryPool.release(block);
		}
	}

	/**
	 * No chunk is an empty entry and one chunk is the entry's own range; more chunks are listed in
	 * bundles, and bundles in bundles while they do not fit in one.
	 */
	private EntryStatus toStatus(List<ChunkRange> chunks, List<Future<Void>> pending) throws QBackupException {
		if (chunks.isEmpty()) {
			return EntryStatus.SUCCESS;
		}
		if (chunks.size() == 1) {
			return new EntryStatus(ResultKind.REGULAR, chunks.get(0));
		}
		int max = HashBundleCodec.entryCount(blockSize);
		ResultKind kind = ResultKind.REGULAR;
		while (true) {
			// Every chunk of this level must be uploaded before a bundle listing it is stored, so
			// a reader that finds a bundle can always fetch what it lists.
			BoundedExecutor.awaitAll(pending);
			// Only the single bundle at the top may be packed. For example, with 100 entries per
			// bundle, 250 chunks give three unpacked bundles (100, 100 and 50 entries), then one
			// top bundle listing those three.
			boolean top = chunks.size() <= max;
			List<ChunkRange> bundles = new ArrayList<>();
			for (int i = 0; i < chunks.size(); i += max) {
				ChunkCatalog catalog = new ChunkCatalog(kind, chunks.subList(i, Math.min(i + max, chunks.size())));
				bundles.add(storeBundle(catalog, top, pending));
			}
			if (top) {
				return new EntryStatus(ResultKind.OBJECTS_REFERENCE, bundles.get(0));
			}
			chunks = bundles;
			// Levels above the first list bundles, not content.
			kind = ResultKind.OBJECTS_REFERENCE;
		}
	}

	private ChunkRange storeBundle(ChunkCatalog catalog, boolean packable, List<Future<Void>> pending) throws QBackupException {
		ByteBuffer buffer = memoryPool.acquire();
		try {
			buffer.limit(blockSize);
			HashBundleCodec.write(catalog, buffer);
			buffer.flip();
			return storeChunk(buffer, packable, pending);
		} catch (FormatException e) {
			throw Errors.unwrap(e);
		} finally {
			memoryPool.release(buffer);
		}
	}

	/**
	 * Stores the plain bytes from position to limit, consuming them, unless a chunk with the same
	 * digest is stored already; one that is not packable is taken only from the uploaded ones. The
	 * stored form is compressed when the spec says so; a pack or an object encrypts it on upload.
	 * The upload of an object is added to pending.
	 */
	private ChunkRange storeChunk(ByteBuffer plain, boolean packable, List<Future<Void>> pending) throws QBackupException {
		// The duplicate keeps the position, so plain's bytes are still there to store after
		// hashing.
		Digest digest = Digest.fromBuffer(plain.duplicate());
		// One digest at a time, so that files with the same content get the same range.
		storingChunks.lock(digest);
		try {
			return storeChunk(plain, digest, packable, pending);
		} finally {
			storingChunks.unlock(digest);
		}
	}

	private ChunkRange storeChunk(ByteBuffer plain, Digest digest, boolean packable, List<Future<Void>> pending) throws QBackupException {
		// A chunk that is not packable belongs to a multi-chunk entry, and the bundle listing it
		// is stored only after its chunks are uploaded. So it must not reuse a range from a pack
		// that has not been uploaded yet.
		ChunkRange stored = packable ? packedChunks.get(digest) : null;
		if (stored == null) {
			stored = blockIndex.getEntry(digest);
		}
		if (stored != null) {
			return stored;
		}
		ByteBuffer data = memoryPool.acquire();
		boolean submitted = false;
		try {
			if (codec.isCompressing()) {
				codec.compress(plain, data);
			} else {
				data.put(plain);
				data.flip();
			}
			// Chunks up to a quarter of a pack are packed.
			if (packable && ChunkCodec.recordSize(data.remaining()) <= blockSize / 4) {
				return addToPack(digest, data);
			}
			// The task now owns data and releases it. The submitted flag keeps the finally block
			// from releasing it a second time.
			pending.add(uploads.submit(() -> {
				try {
					storage.writeObject(data, digest);
					// The block index learns the object only after its upload succeeds.
					blockIndex.putEntry(digest, Digest.EMPTY, false);
				} finally {
					memoryPool.release(data);
				}
				return null;
			}));
			submitted = true;
			// The empty digest as pack marks a chunk stored as its own object.
			return new ChunkRange(digest, Digest.EMPTY);
		} finally {
			if (!submitted) {
				memoryPool.release(data);
			}
		}
	}

	/**
	 * A full pack is uploaded and emptied first. A pack whose upload failed keeps its chunks and
	 * is uploaded again later, at the latest by flush.
	 */
	private ChunkRange addToPack(Digest digest, ByteBuffer data) throws QBackupException {
		ChunkBuffer pack = packs.take();
		try {
			if (!pack.add(digest, data)) {
				upload(pack);
				pack.add(digest, data);
			}
			ChunkRange range = new ChunkRange(digest, pack.getId());
			packedChunks.put(digest, range);
			return range;
		} catch (FormatException e) {
			throw Errors.unwrap(e);
		} finally {
			// The pack is returned even when its upload failed, so its chunks are kept for a later
			// upload.
			packs.offer(pack);
		}
	}

	private void upload(ChunkBuffer pack) throws QBackupException {
		storage.writePackedObject(pack.getData(), pack.getId());
		for (Digest chunk : pack.getChunks()) {
			// Each chunk is entered in the block index before it leaves packedChunks, so a lookup
			// always finds it in one of the two.
			blockIndex.putEntry(chunk, pack.getId(), false);
			packedChunks.remove(chunk);
		}
		pack.clear();
	}

	/**
	 * Uploads the packs still being filled. Every stored status is readable once this returns.
	 */
	public void flush() throws QBackupException {
		for (ChunkBuffer pack : packs.pollReady()) {
			upload(pack);
		}
	}

	/**
	 * Writes the chunks stored since the last index, each with its pack or, standing alone, with
	 * the empty digest, as index files named after id, and marks them synchronized.
	 */
	public void putIndex(long id) throws QBackupException {
		IndexBatch batch = new IndexBatch(id);
		blockIndex.forEachUnsynced((chunk, pack) -> {
			try {
				batch.add(chunk, pack);
			} catch (QBackupException e) {
				throw Errors.unwrap(e);
			}
		});
		// Writes the last, partly filled batch.
		batch.write();
	}

	/**
	 * Collects index entries up to a block; sizes are counted as IndexCodec writes them: 37 bytes
	 * a digest, 5 an array header.
	 */
	private final class IndexBatch {
		private final long id;
		private final Map<Digest, List<Digest>> chunksByPack = new LinkedHashMap<>();
		private final List<Digest> chunks = new ArrayList<>();
		/**
		 * The batch starts with the 37 bytes of the spec id.
		 */
		private int size = 37;
		private int count;

		IndexBatch(long id) {
			this.id = id;
		}

		void add(Digest chunk, Digest pack) throws QBackupException {
			// A chunk costs 37 bytes. The first chunk of a pack also pays 42 for the pack's digest
			// and array header, 79 in all.
			int cost = chunksByPack.containsKey(pack) ? 37 : 37 + 42;
			if (size + cost > blockSize) {
				write();
				// The batch is empty after write, so the chunk starts a new pack entry.
				cost = 37 + 42;
			}
			chunksByPack.computeIfAbsent(pack, p -> new ArrayList<>()).add(chunk);
			chunks.add(chunk);
			size += cost;
		}

		void write() throws QBackupException {
			if (chunks.isEmpty()) {
				return;
			}
			ByteBuffer buffer = memoryPool.acquire();
			try {
				IndexCodec.writeIndex(storage.getSpecId(), chunksByPack, buffer);
				buffer.flip();
				// Index files written for one id are numbered 0, 1, 2 and so on.
				storage.writeIndex(buffer, id, count++);
			} catch (FormatException e) {
				throw Errors.unwrap(e);
			} finally {
				memoryPool.release(buffer);
			}
			// Chunks are marked synchronized only after their index file is written.
			blockIndex.markSynced(chunks);
			chunksByPack.clear();
			chunks.clear();
			size = 37;
		}
	}

	/**
	 * The snapshot is named after the summary's start time.
	 */
	public void putSnapshot(BackupSummary summary) throws QBackupException {
		ByteBuffer buffer = memoryPool.acquire();
		try {
			StatsCodec.write(summary, buffer);
			buffer.flip();
			storage.writeSnapshot(buffer, summary.getStartTime());
		} catch (FormatException e) {
			throw Errors.unwrap(e);
		} finally {
			memoryPool.release(buffer);
		}
	}

	@Override
	public void close() {
		uploads.shutdown();
		synchronizer.close();
		storage.close();
	}
}
