package com.ixtetra.qbackup.h.store;

import java.nio.file.Path;

/**
 * Immutable settings of one restore.
 */
public final class RestoreOptions {
	/** Folder to restore into; <code>null</code> restores to the original paths. */
	private final Path destination;
	/** Recreate the stored folder tree under the destination instead of restoring by name only. */
	private final boolean keepStructure;
	/**
	 * Replace existing targets; without it an existing file is counted as not updated and skipped.
	 */
	private final boolean overwrite;
	/** Open the pack store without a local cache directory. */
	private final boolean skipStorage;

	/**
	 * No argument is checked here. A relative destination is rejected only when a restore starts.
	 */
	public RestoreOptions(Path destination, boolean keepStructure, boolean overwrite, boolean skipStorage) {
		this.destination = destination;
		this.keepStructure = keepStructure;
		this.overwrite = overwrite;
		this.skipStorage = skipStorage;
	}

	public Path getDestination() {
		return destination;
	}

	public boolean isKeepStructure() {
		return keepStructure;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isSkipStorage() {
		return skipStorage;
	}
}
