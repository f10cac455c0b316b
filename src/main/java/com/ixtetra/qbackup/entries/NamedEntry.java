/*
 * Entry identified by a bare name and ordered by that name.
 */
package com.ixtetra.qbackup.entries;

public class NamedEntry extends BaseEntry implements Comparable {

    private final String name;

    public NamedEntry(String name,
                      FileMetadata metadata,
                      EntryStatus status, boolean flagged) {
        super(metadata, status, flagged);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses plain String.compareTo, so order is by UTF-16 code unit and case-sensitive: "B" sorts
     * before "a".
     */
    public int compareName(NamedEntry other) {
        return name.compareTo(other.name);
    }

    /**
     * Throws ClassCastException for an argument that is not a NamedEntry.
     */
    @Override
    public int compareTo(Object o) {
        return compareName((NamedEntry) o);
    }
}
