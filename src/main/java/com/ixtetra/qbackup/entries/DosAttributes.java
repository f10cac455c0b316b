/*
 * Holds the four DOS attribute flags and converts between them, the JDK's DosFileAttributes and a
 * packed int.
 */
package com.ixtetra.qbackup.entries;

import java.nio.file.attribute.DosFileAttributes;

public class DosAttributes {

    private final boolean readOnly;
    private final boolean hidden;
    private final boolean archive;
    private final boolean system;

    public DosAttributes(DosFileAttributes dosAttrs) {
        this.readOnly = dosAttrs.isReadOnly();
        this.hidden = dosAttrs.isHidden();
        this.archive = dosAttrs.isArchive();
        this.system = dosAttrs.isSystem();
    }

    /**
     * Bit layout: 1 read-only, 2 hidden, 4 archive, 8 system; higher bits are ignored. For
     * example, 5 gives read-only and archive.
     */
    public DosAttributes(int dosBits) {
        this((dosBits & 1) > 0,
                (dosBits & 2) > 0,
                (dosBits & 4) > 0,
                (dosBits & 8) > 0);
    }

    public DosAttributes(boolean readOnly, boolean hidden, boolean archive, boolean system) {
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.archive = archive;
        this.system = system;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSystem() {
        return system;
    }

    /**
     * Inverse of the int constructor, so a round trip returns the same low four bits. Read-only
     * plus system packs to 9.
     */
    public int toBits() {
        return (readOnly ? 1 : 0)
                | (hidden ? 2 : 0)
                | (archive ? 4 : 0)
                | (system ? 8 : 0);
    }
}
