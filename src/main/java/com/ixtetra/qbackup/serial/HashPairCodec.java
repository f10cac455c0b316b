package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.storage.ChunkRange;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Codec for a pair of digests.
 */
public final class HashPairCodec {

    /**
     * Serializes a chunk range to bytes.
     * @param pair the chunk range to be serialized
     * @param output an output for writing the bytes to
     * @throws FormatException when the given range cannot be encoded to bytes
     */
    public static void write(ChunkRange pair, DataOutput output)
        throws FormatException {
        writeHashPair(pair, ValueWriter.wrapOutput(output));
    }

    /**
     * Reconstructs a chunk range from bytes.
     * @param input an input for reading bytes from
     * @return the chunk range that was serialized to the given bytes
     * @throws FormatException if the input contained invalid bytes such that
     *          a meaningful object cannot be returned
     */
    public static ChunkRange read(DataInput input) throws FormatException {
        return readHashPair(ValueReader.wrapInput(input));
    }

    /**
     * Digests are written as plain BYTES values with no fixed length enforced here.
     */
    static void writeHashPair(ChunkRange pair, ValueWriter writer)
        throws FormatException {
        writer.writeArrayHeader(2);
        writer.writeBytes(pair.getStart().getBytes());
        writer.writeBytes(pair.getEnd().getBytes());
    }

    /**
     * At least two elements are required; any beyond the start and end digests are skipped.
     */
    static ChunkRange readHashPair(ValueReader reader)
        throws FormatException {
        int count = reader.readArrayHeaderMin(2, false);
        Digest start = Digest.copyOf(reader.readBytes());
        Digest end = Digest.copyOf(reader.readBytes());
        reader.skipValues(count - 2);
        return new ChunkRange(start, end);
    }

}
