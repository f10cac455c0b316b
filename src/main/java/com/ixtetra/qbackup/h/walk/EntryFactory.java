package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;

import java.nio.file.Path;

/**
 * Builds the entries stored under one directory, the one at the given position; NONE stands for
 * the root manifest.
 */
abstract class EntryFactory {
	private final WalkPosition position;
	
	EntryFactory(WalkPosition position) {
		this.position = position;
	}
	
	WalkPosition getPosition() {
		return position;
	}
	
	/**
	 * flagged is true for a file whose read length differed from its walked size. Directories
	 * always pass false.
	 */
	abstract BaseEntry createEntry(Path path, FileMetadata attrs, EntryStatus status, boolean flagged);
}
