/*
 * Caches blocks by digest in one append-only file and records each block's starting offset in an
 * H2 table, so a lookup can seek straight to the block. Each record is a 4-byte length followed by
 * the block bytes. put appends at the file's end and only then stores the offset; get reads the
 * offset, then the length, then the bytes. Every method is synchronized because they all move the
 * single shared file pointer.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;
import com.ixtetra.qbackup.io.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlockCache implements AutoCloseable {
    private static final Logger        logger = LoggerFactory.getLogger(BlockCache.class);
    private final        Path          root;
    private final        H2Database    blockStore;
    private final        BlockIndex    index;
    private final        RandomAccessFile blockFile;

    BlockCache(Path root) throws QBackupException {
        this.root = root;
        this.blockStore = new H2Database(root.resolve("d"));
        this.index = new BlockIndex(this.blockStore, "t");
        Path path = root.resolve("f");
        try {
            FileUtils.createParentDirectories(path);
            this.blockFile = new RandomAccessFile(path.toFile(), "rw");
        } catch (IOException e) {
			// Closes the database opened just above, so a failed file open does not leave it open.
			blockStore.close();
			throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_CREATE_FILE);
		}
    }

    Path getRoot() {
        return root;
    }

    synchronized boolean get(Digest digest, ByteBuffer buffer) throws QBackupException {
        long offset = index.getOffset(digest);
        if (offset == -1) {
            logger.debug("not found");
            return false;
        }
        try {
        	blockFile.seek(offset);

        	int blockLength = blockFile.readInt();

            logger.debug("found offset={}, length={}", offset, blockLength);

            // Sets the limit to position plus the stored length, so the buffer needs that much
            // capacity. For example, position 0 with a stored length of 100 gives limit 100 and
            // copies the 100 bytes that follow the length field.
            buffer.limit(buffer.position() + blockLength);
            while (buffer.hasRemaining()) {
                buffer.put(blockFile.readByte());
            }
		} catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_GET, e);
		}
        return true;
    }

    synchronized void put(Digest digest, ByteBuffer buffer) throws QBackupException {
        long offset = index.getOffset(digest);
        if (offset != -1) {
            logger.debug("do not put (already exists)");
            return;
        }
        // Example: on a 104-byte file, a 50-byte block is written at offset 104 as a 4-byte length
        // and then 50 bytes, leaving the file 158 bytes long.
        int remaining = buffer.remaining();
		try {
			offset = blockFile.length();
			blockFile.seek(offset);
			blockFile.writeInt(remaining);
			while (buffer.hasRemaining()) {
				blockFile.writeByte(buffer.get());
			}
		} catch (IOException e) {
			throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_PUT, e);
		}
        // Written last, so a write that fails midway leaves no index entry pointing at the
        // incomplete record.
        index.putOffset(digest, offset);
    }

    @Override
    public synchronized void close() {
        logger.debug("");
        blockStore.close();
        try {
			blockFile.close();
		} catch (IOException e) {
			logger.error("", e);
		}
    }
}
