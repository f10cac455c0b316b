package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;

import java.util.Objects;

/**
 * A pair of digests. With an empty end, start names a standalone object; otherwise start names a
 * chunk and end the pack that holds it. EMPTY has both ends empty and stands for no data.
 */
public final class ChunkRange {

    public static final ChunkRange EMPTY = new ChunkRange(Digest.EMPTY, Digest.EMPTY);

    private final Digest start;
    private final Digest end;

    public ChunkRange(Digest start, Digest end) {
        this.start = start;
        this.end = end;
    }

    public Digest getStart() {
        return start;
    }

    public Digest getEnd() {
        return end;
    }

    public boolean isEmpty() {
        // Only both sides empty counts. A standalone object has an empty end but a non-empty
        // start, so it is not empty.
        return start.isEmpty() && end.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof ChunkRange)) return false;

        ChunkRange other = (ChunkRange) obj;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal ranges get equal hashes.
        return Objects.hash(start, end);
    }
}
