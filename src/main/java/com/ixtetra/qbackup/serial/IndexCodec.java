/*
 * Serializes a chunk index: the index's storage hash, then for each original hash its list of
 * storage hashes. No entry count is written, so the reader keeps going until the buffer ends.
 * Reading checks the leading hash against the expected one and passes each storage-to-original
 * mapping to a callback.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Structure:
    {StorageHash}[{Original Hash}, {Storage Hash}, ...]
 */
public class IndexCodec {
    private static final Logger LOG = LoggerFactory.getLogger(IndexCodec.class);

    public static int headerVersion() {
        return 0x25;
    }
    /**
     * Returns 0x4f for compressed data and 0x25 otherwise; headerVersion returns the uncompressed
     * value.
     */
    public static int headerVersionFor(boolean compress) {
        return compress ? 0x4f : 0x25;
    }

    public static void writeIndex(Digest hash, Map<Digest, List<Digest>> map, ByteBuffer out) throws FormatException {
        ValueWriter w = ValueWriter.wrapBuffer(out);

        w.writeBytes(hash.getBytes());
        for (Map.Entry<Digest, List<Digest>> entry : map.entrySet()) {
            Digest originalHash = entry.getKey();
            List<Digest> storageHashes = entry.getValue();
            w.writeBytes(originalHash.getBytes());
            w.writeArrayHeader(storageHashes.size());
            for (Digest storageHash : storageHashes) {
                w.writeBytes(storageHash.getBytes());
            }
        }
    }

    public static void readIndex(Digest hash, ByteBuffer in, BiConsumer<Digest, Digest> out) throws QBackupException, FormatException {
        ValueReader r = ValueReader.wrapBuffer(in);
        Digest storedHash = Digest.copyOf(r.readBytes());
        // On a mismatch the error is logged, nothing is passed to the consumer, and no exception
        // is raised.
        if (!hash.equals(storedHash)) {
            LOG.error("StorageHash not match");
            return;
        }

        while (r.hasNext()) {
            Digest original = Digest.copyOf(r.readBytes());
            int chunks = r.readArrayHeader();
            for (int i = 0; i < chunks; i++) {
                Digest storage = Digest.copyOf(r.readBytes());
                try {
                    // The consumer gets the storage hash first and the original second: for
                    // original A written with [s1, s2], it receives (s1, A) and then (s2, A).
                    out.accept(storage, original);
                } catch (RuntimeException e) {
                    throw Errors.toChecked(e);
                }
            }
        }
    }
}
