package com.ixtetra.qbackup.storage;

/**
 * A range to load, and whether storage keeps the loaded object in its local cache.
 */
public final class RangeEntry {

    private final ChunkRange range;
    private final boolean keepCached;

    /**
     * Neither value is checked, and a null range is stored as given.
     */
    public RangeEntry(ChunkRange range, boolean keepCached) {
        this.range = range;
        this.keepCached = keepCached;
    }

    public ChunkRange getRange() {
        return range;
    }

    public boolean getKeepCached() {
        return keepCached;
    }
}
