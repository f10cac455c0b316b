package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.ResultKind;

import java.util.List;

/**
 * Content of a bundle object. With REGULAR the chunks are the data itself; with
 * OBJECTS_REFERENCE each one names a nested bundle.
 */
public final class ChunkCatalog {

    private final ResultKind repository;
    private final List<ChunkRange> chunks;

    public ChunkCatalog(ResultKind repository, List<ChunkRange> chunks) {
        this.repository = repository;
        this.chunks = chunks;
    }

    public ResultKind getRepository() {
        return repository;
    }

    public List<ChunkRange> getChunks() {
        return chunks;
    }
}
