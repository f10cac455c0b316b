/*
 * Common state of one backed-up item: its file metadata, its status and a flag. Error detection
 * reads the status kind. NamedEntry and PathEntry extend this class.
 */
package com.ixtetra.qbackup.entries;

public class BaseEntry {

    private final FileMetadata metadata;
    private final EntryStatus status;
    private final boolean flagged;

    public BaseEntry(FileMetadata metadata, EntryStatus status, boolean flagged) {
        this.metadata = metadata;
        this.status = status;
        this.flagged = flagged;
    }

    public FileMetadata getMetadata() {
        return metadata;
    }

    public EntryStatus getStatus() {
        return status;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Needs a non-null status. Only the ERROR kind counts, so REGULAR and OBJECTS_REFERENCE are
     * not errors.
     */
    public boolean isError() {
        return status.getKind() == ResultKind.ERROR;
    }
}
