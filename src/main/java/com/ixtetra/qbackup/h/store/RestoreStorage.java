/*
 * Groups the on-disk stores used during one restore, all under one work directory. Packed files,
 * regular or referenced files and object references share one H2 database kept in "d". Hard links,
 * symlinks and directory attributes use separate file stores. RestoreRunner fills them while
 * walking entries, reads them back in later steps, and closes them together before the work
 * directory is deleted.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestoreStorage implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(RestoreStorage.class);

	private final H2Database dataStore;
	private final FileInfoHashStore packedStore;
	private final SortedFileInfoStore regularStore;
	private final ObjectReferenceCache refStore;
	private final FileInfoStore hardLinkStore;
	private final FileInfoStore symlinkStore;
	private final DirectoryInfoStore dirInfoStore;

	/** Categories of restore stores. The label names the store and its directory. */
	private enum StorageCategory {
		PACKED_FILES("packed"),
		REGULAR_OR_REFERENCED_FILES("regular"),
		OBJECT_REFERENCE("ref"),
		HARD_LINKS("hlink"),
		SYMBOLIC_LINKS("slink"),
		DIRECTORY_INFOS("dir");

		private final String label;

		private StorageCategory(String label) {
			this.label = label;
		}
	}

	/**
	 * Each store gets its own subdirectory named by its label. The first three also take the
	 * shared database, so the database is opened before them.
	 */
	RestoreStorage(Path root) throws QBackupException {
		dataStore = new H2Database(root.resolve("d"));
		packedStore = new FileInfoHashStore(dataStore, StorageCategory.PACKED_FILES.label,
				root.resolve(StorageCategory.PACKED_FILES.label));
		regularStore = new SortedFileInfoStore(dataStore, StorageCategory.REGULAR_OR_REFERENCED_FILES.label,
				root.resolve(StorageCategory.REGULAR_OR_REFERENCED_FILES.label));
		refStore = new ObjectReferenceCache(dataStore, StorageCategory.OBJECT_REFERENCE.label,
				root.resolve(StorageCategory.OBJECT_REFERENCE.label));
		hardLinkStore = new FileInfoStore(root.resolve(StorageCategory.HARD_LINKS.label));
		symlinkStore = new FileInfoStore(root.resolve(StorageCategory.SYMBOLIC_LINKS.label));
		dirInfoStore = new DirectoryInfoStore(root.resolve(StorageCategory.DIRECTORY_INFOS.label));
	}

	FileInfoHashStore packedStore() {
		return packedStore;
	}

	SortedFileInfoStore regularStore() {
		return regularStore;
	}

	ObjectReferenceCache refStore() {
		return refStore;
	}

	FileInfoStore hardLinkStore() {
		return hardLinkStore;
	}

	FileInfoStore symlinkStore() {
		return symlinkStore;
	}

	DirectoryInfoStore dirInfoStore() {
		return dirInfoStore;
	}

	@Override
	public void close() {
		LOG.debug("");
		// The database-backed stores are closed before the shared H2Database they use.
		packedStore.close();
		regularStore.close();
		refStore.close();
		dataStore.close();
		hardLinkStore.close();
		symlinkStore.close();
		dirInfoStore.close();
	}
}
