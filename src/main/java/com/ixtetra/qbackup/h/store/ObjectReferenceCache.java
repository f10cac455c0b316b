/*
 * Caches a list of chunk ranges for each starting chunk. The list is appended to a data file as an
 * int count followed by the encoded ranges, and a BlockIndex table in the database maps the
 * chunk's start to that record's byte offset. get looks up the offset and decodes the list stored
 * there. put writes only when no offset is stored yet, so the first list stored for a start is
 * kept.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.HashPairCodec;
import com.ixtetra.qbackup.storage.BlockIndex;
import com.ixtetra.qbackup.storage.ChunkRange;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ObjectReferenceCache implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(ObjectReferenceCache.class);
	private final BlockIndex mapping;
	private final RandomAccessFile file;
	
	ObjectReferenceCache(H2Database database, String tableName, Path file) throws QBackupException {
		mapping = new BlockIndex(database, tableName);
		try {
			FileUtils.createParentDirectories(file);
			this.file = new RandomAccessFile(file.toFile(), "rw");
		}
		catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_CREATE_FILE);
		}
	}
	
	synchronized List<ChunkRange> get(ChunkRange startChunk) throws QBackupException {
		long offset = mapping.getOffset(startChunk.getStart());
		// An offset of -1 means no record for this start, and the caller gets null rather than an
		// empty list.
		if (offset == -1) {
			LOG.debug("not found");
			return null;
		}
		List<ChunkRange> list = new ArrayList<>();
		try {
			file.seek(offset);
			// The count written by put tells how many encoded ranges follow it.
			int n = file.readInt();
			LOG.debug("found offset={}, numObjectKeys={}", offset, n);
			for (int i = 0; i < n; i++) {
				list.add(HashPairCodec.read(file));
			}
			return list;
		}
		catch (IOException | FormatException e) {
			throw new QBackupException(ErrorCode.ERROR_OBJECT_REFERENCE_CACHE_GET, e);
		}
	}
	
	synchronized void put(ChunkRange startChunk, List<ChunkRange> value) throws QBackupException {
		if (mapping.getOffset(startChunk.getStart()) != -1) {
			LOG.debug("do not put (already exists)");
			return;
		}
		long offset;
		try {
			offset = this.file.length();
			this.file.seek(offset);
			this.file.writeInt(value.size());
			for (ChunkRange range : value) {
				HashPairCodec.write(range, this.file);
			}
		}
		catch (IOException | FormatException e) {
			throw new QBackupException(ErrorCode.ERROR_OBJECT_REFERENCE_CACHE_PUT, e);
		}
		// The offset is recorded only after the whole record has been written, so an index entry
		// only ever points at a record that was written in full.
		mapping.putOffset(startChunk.getStart(), offset);
	}
	
	@Override
	synchronized public void close() {
		LOG.debug("");
		try {
			file.close();
		}
		catch (IOException e) {
			LOG.error("", e);
		}
	}
}
