package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.ResultKind;
import com.ixtetra.qbackup.storage.ChunkCatalog;
import com.ixtetra.qbackup.storage.ChunkRange;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Codec for a bundle of digests.
 */
public final class HashBundleCodec {

    /**
     * Computes the maximum amount of values in a hash-bundle depending on the
     * bundle's size.
     * @param length the size of the hash-bundle
     * @return the number of values a hash-bundle contains
     * @throws IllegalArgumentException when the resulting length is not
     *          positive
     */
    public static int entryCount(int length) {
        // Each pair costs 79 bytes and the fixed framing 12; a length of 170 gives (170 - 12) / 79
        // = 2 entries. Anything below 91 gives no entry and is rejected.
        int entries = (length - 12) / 79;
        if (entries <= 0) {
            throw new IllegalArgumentException();
        }
        return entries;
    }

    /**
     * Serializes a hash-bundle to bytes.
     * @param index the hash-bundle to be serialized
     * @param output an output for writing the bytes to
     * @throws FormatException when the given index cannot be encoded to bytes
     */
    public static void write(ChunkCatalog index, ByteBuffer output)
        throws FormatException {
        // Layout: array of 2, a repository code byte, then an array of hash pairs; the buffer must
        // hold all of it or writing overflows.
        ValueWriter writer = ValueWriter.wrapBuffer(output);
        writer.writeArrayHeader(2);
        writer.writeByte(index.getKind().getCode());
        List<ChunkRange> pairs = index.getChunks();
        writer.writeArrayHeader(pairs.size());
        for (ChunkRange pair : pairs) {
            HashPairCodec.writeHashPair(pair, writer);
        }
    }

    /**
     * Reconstructs a hash-bundle from bytes.
     * @param input an input for reading bytes from
     * @return the hash-bundle that was serialized to the given bytes
     * @throws FormatException if the input contained invalid bytes such that
     *          a meaningful object cannot be returned
     */
    public static ChunkCatalog read(ByteBuffer input) throws FormatException {
        ValueReader reader = ValueReader.wrapBuffer(input);
        int structSize = reader.readArrayHeaderMin(2, false);
        ResultKind kind = ResultKind.fromCode(reader.readByte());
        int size = reader.readArrayHeader();
        // Capping the preallocation by the bytes left keeps a forged count from reserving a huge
        // list before the pairs are read.
        List<ChunkRange> pairs = new ArrayList<>(Math.min(size, input.remaining()));
        for (int i = 0; i < size; i++) {
            pairs.add(HashPairCodec.readHashPair(reader));
        }
        reader.skipValues(structSize - 2);
        return new ChunkCatalog(kind, pairs);
    }

}
