/*
 * Pairs a filesystem Path with any BaseEntry subtype, storing both as given.
 */
package com.ixtetra.qbackup.entries;

import java.nio.file.Path;

public class PathAndEntry {

    private final Path path;
    private final BaseEntry entry;

    public PathAndEntry(Path path, BaseEntry entry) {
        this.path = path;
        this.entry = entry;
    }

    public Path getPath() {
        return path;
    }

    public BaseEntry getEntry() {
        return entry;
    }
}
