package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.entries.EntryStatus;

/**
 * One row of IndexTable: the modification time and size stored for a path, and its status.
 */
final class IndexEntry {

    private final long lastModified;
    private final long size;
    private final EntryStatus detail;

    /**
     * All three fields are final and set only here, so an entry never changes once it is built.
     */
    IndexEntry(long lastModified, long size, EntryStatus detail) {
        this.lastModified = lastModified;
        this.size = size;
        this.detail = detail;
    }

    long getLastModified() {
        return lastModified;
    }

    long getSize() {
        return size;
    }

    EntryStatus getDetail() {
        return detail;
    }
}
