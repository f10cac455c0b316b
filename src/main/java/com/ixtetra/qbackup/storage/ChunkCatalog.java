package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.ResultKind;

import java.util.List;

/**
 * Content of a bundle object. With REGULAR the chunks are the data itself; with
 * OBJECTS_REFERENCE each one names a nested bundle.
 */
public final class ChunkCatalog {

    private final ResultKind kind;
    private final List<ChunkRange> chunks;

    public ChunkCatalog(ResultKind kind, List<ChunkRange> chunks) {
        this.kind = kind;
        // The list is kept as passed, not copied, so later changes to it show through here.
        this.chunks = chunks;
    }

    public ResultKind getKind() {
        return kind;
    }

    public List<ChunkRange> getChunks() {
        return chunks;
    }
}
