package com.ixtetra.qbackup.storage;

/**
 * A range to load, with the flag passed on to the load.
 */
public final class RangeEntry {

    private final ChunkRange range;
    private final boolean flag;

    public RangeEntry(ChunkRange range, boolean flag) {
        this.range = range;
        this.flag = flag;
    }

    public ChunkRange getRange() {
        return range;
    }

    public boolean getFlag() {
        return flag;
    }
}
