package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.Digest;

import java.nio.ByteBuffer;

/**
 * Codec for data chunks together with their digests.
 */
public final class ChunkCodec {

    /**
     * Computes the necessary buffer size for encoding a data chunk.
     * @param dataSize the size of the chunk
     * @return the required output buffer size for the encoded data
     */
    public static int recordSize(int dataSize) {
        // The 47 bytes are the fixed framing around the digest and the data payload.
        return 47 + dataSize;
    }

    /**
     * Encodes a data chunk to the given buffer.
     * @param hash the digest of the data chunk
     * @param data the data chunk's contents
     * @param buffer the output buffer of encoded data
     * @throws FormatException when the chunk cannot be encoded
     */
    public static void write(Digest hash, ByteBuffer data, ByteBuffer buffer)
        throws FormatException {
        // Consumes data: its position ends at its limit.
        ValueWriter writer = ValueWriter.wrapBuffer(buffer);
        writer.writeArrayHeader(2);
        writer.writeBytes(hash.getBytes());
        writer.writeBuffer(data);
    }

    /**
     * Returns a reader for encoded data chunks.
     * @param buffer a buffer to read encoded data along
     * @return the encoding data reader
     */
    public static ChunkReader reader(ByteBuffer buffer) {
        return new ChunkReader(buffer);
    }

    /**
     * Reader for encoded data chunks.
     */
    public static class ChunkReader {

        private final ValueReader source;

        public ChunkReader(ByteBuffer buffer) {
            source = ValueReader.wrapBuffer(buffer);
        }

        /**
         * Reads the next encoded chunk from the buffer.
         * @param buffer the output buffer to read the chunk's contents into
         * @return the decoded digest of the data chunk, or {@code null} when
         *          no further chunk is available
         * @throws FormatException when the data is malformed
         */
        public Digest read(ByteBuffer buffer) throws FormatException {
            // Returns null only when the buffer ends exactly at a chunk boundary; a chunk cut
            // short throws instead.
            if (source.hasNext()) {
                int count = source.readArrayHeaderMin(2, false);
                Digest hash = Digest.copyOf(source.readBytes());
                source.readInto(buffer);
                source.skipValues(count - 2);
                return hash;
            } else {
                return null;
            }
        }

    }

}
