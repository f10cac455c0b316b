/*
 * Holds a path together with its file metadata, as built by DirectoryInfoStore.list.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.entries.FileMetadata;

import java.nio.file.Path;

class PathRecord {
	private final Path path;
	private final FileMetadata attributes;
	
	public PathRecord(Path path, FileMetadata attributes) {
		this.path = path;
		this.attributes = attributes;
	}
	
	public Path getPath() {
		return path;
	}
	
	public FileMetadata getAttributes() {
		return attributes;
	}
}
