/*
 * Builds file entries that keep only the last name element of the path, using the walk position
 * given by the caller.
 */
package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.NamedEntry;

import java.nio.file.Path;

class FileEntryFactory extends EntryFactory {
	FileEntryFactory(WalkPosition position) {
		super(position);
	}
	
	@Override
	NamedEntry createEntry(Path path, FileMetadata attrs, EntryStatus status, boolean flagged) {
		return new NamedEntry(path.getFileName().toString(), attrs, status, flagged);
	}
}
