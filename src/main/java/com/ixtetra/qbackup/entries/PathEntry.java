/*
 * Entry identified by a RelativePath and ordered by it.
 */
package com.ixtetra.qbackup.entries;

public class PathEntry extends BaseEntry implements Comparable {

    private final RelativePath path;

    public PathEntry(RelativePath path,
                     FileMetadata metadata,
                     EntryStatus status, boolean flagged) {
        super(metadata, status, flagged);
        this.path = path;
    }

    public RelativePath getPath() {
        return path;
    }

    /**
     * Delegates to RelativePath's collator comparison, so order depends on the default locale,
     * unlike NamedEntry's plain string order.
     */
    public int comparePath(PathEntry other) {
        return this.path.compareLocalized(other.path);
    }

    @Override
    public int compareTo(Object o) {
        return comparePath((PathEntry) o);
    }
}
