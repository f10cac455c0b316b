package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.serial.ChunkCodec;
import com.ixtetra.qbackup.serial.FormatException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A pack being filled: ChunkCodec records of stored chunks, at most size bytes. A pack is not
 * addressed by its content, so its id is drawn at random; the memory is taken from the pool on
 * the first add and given back by clear.
 */
final class ChunkBuffer {
	private final int size;
	private final ByteBufferPool memoryPool;
	private final List<Digest> chunks = new ArrayList<>();
	private ByteBuffer buffer;
	/**
	 * A fresh random id is drawn on construction and again on every clear, so each fill of a
	 * reused buffer gets its own id.
	 */
	private Digest id = Digest.random();

	ChunkBuffer(int size, ByteBufferPool memoryPool) {
		this.size = size;
		this.memoryPool = memoryPool;
	}

	boolean isEmpty() {
		return chunks.isEmpty();
	}

	/**
	 * Returns false, leaving data untouched, when its record does not fit in the space left.
	 */
	boolean add(Digest digest, ByteBuffer data) throws FormatException {
		if (buffer == null) {
			buffer = memoryPool.acquire();
			// The limit caps the pack at size bytes, whatever the pooled buffer's capacity. limit
			// throws IllegalArgumentException if size exceeds that capacity.
			buffer.limit(size);
		}
		// recordSize counts the codec's overhead as well as the data. A chunk whose record is
		// larger than size never fits, even in an empty pack.
		if (buffer.remaining() < ChunkCodec.recordSize(data.remaining())) {
			return false;
		}
		ChunkCodec.write(digest, data, buffer);
		chunks.add(digest);
		return true;
	}

	Digest getId() {
		return id;
	}

	List<Digest> getChunks() {
		// The live list is returned, so clear empties it for any holder too.
		return chunks;
	}

	/**
	 * The records written so far, in a view of their own.
	 */
	ByteBuffer getData() {
		// Valid only after an add, since before that there is no buffer. duplicate shares the
		// bytes but has its own position and limit, so flipping it leaves the write position
		// alone. After 300 bytes are written, the view spans 0 to 300.
		ByteBuffer data = buffer.duplicate();
		data.flip();
		return data;
	}

	/**
	 * Empties the pack for reuse under a new id.
	 */
	void clear() {
		if (buffer != null) {
			memoryPool.release(buffer);
			buffer = null;
		}
		chunks.clear();
		id = Digest.random();
	}
}
