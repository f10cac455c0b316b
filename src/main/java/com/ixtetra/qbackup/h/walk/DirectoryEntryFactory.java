/*
 * Builds directory entries that keep the path as a relative path rather than only a name. The
 * factory passes the NONE walk position to its base.
 */
package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;

import java.nio.file.Path;

class DirectoryEntryFactory extends EntryFactory {
	DirectoryEntryFactory() {
		super(WalkPosition.NONE);
	}
	
	@Override
	PathEntry createEntry(Path path, FileMetadata attrs, EntryStatus status, boolean flagged) {
		return new PathEntry(RelativePath.fromPath(path), attrs, status, flagged);
	}
}
