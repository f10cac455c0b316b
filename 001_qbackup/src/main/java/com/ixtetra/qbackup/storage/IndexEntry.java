package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.EntryStatus;

/**
 * One row of IndexTable: the two numbers stored for a path and its status.
 */
final class IndexEntry {

    private final long start;
    private final long end;
    private final EntryStatus detail;

    IndexEntry(long start, long end, EntryStatus detail) {
        this.start = start;
        this.end = end;
        this.detail = detail;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    EntryStatus getDetail() {
        return detail;
    }
}
