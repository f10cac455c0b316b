/*
 * Pairs a ResultKind with a ChunkRange detail and compares by value. Two shared constants stand
 * for plain success and plain failure, each with an empty range.
 */
package com.ixtetra.qbackup.entries;

import java.util.Objects;

import com.ixtetra.qbackup.storage.ChunkRange;

public class EntryStatus {
    public static final EntryStatus SUCCESS = new EntryStatus(ResultKind.REGULAR, ChunkRange.EMPTY);
    public static final EntryStatus FAILURE = new EntryStatus(ResultKind.ERROR, ChunkRange.EMPTY);

    private final ResultKind kind;
    private final ChunkRange detail;

    public EntryStatus(ResultKind kind, ChunkRange detail) {
        this.kind = kind;
        this.detail = detail;
    }

    public ResultKind getKind() {
        return kind;
    }

    public ChunkRange getDetail() {
        return detail;
    }

    /**
     * Value equality means a newly built status with the same kind and an equal range matches
     * SUCCESS or FAILURE, and BackupSummary.toMap depends on this. The detail on this side must be
     * non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof EntryStatus)) return false;

        EntryStatus other = (EntryStatus) obj;
        return this.kind == other.kind && this.detail.equals(other.detail);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps the equals/hashCode contract
     * for hash-based collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(kind, detail);
    }
}
