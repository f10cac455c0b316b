/*
 * Maps a backup entry to the absolute path it is restored to, and rejects any result that is not
 * absolute or that escapes the destination root.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathResolver {
	/**
	 * Resolve paths.
	 */
	public static Path resolve(Path rootPath, BaseEntry entry, boolean keepStructure)
			throws QBackupException, InvalidPathException {
		RelativePath sourcePath;
		// Named entries are turned into a relative path from their name, path entries carry one
		// already, and any other entry kind is treated as impossible.
		if (entry instanceof NamedEntry) {
			sourcePath = RelativePath.fromPath(Paths.get(((NamedEntry)entry).getName()));
		}else if (entry instanceof PathEntry){
			sourcePath = ((PathEntry)entry).getPath();
		}else {
			throw new AssertionError();
		}
		return resolveRelative(rootPath, sourcePath, keepStructure);
	}

	/** Resolves relative path under the rootPath. */
	static Path resolveRelative(final Path rootPath, RelativePath sourcePath, boolean keepStructure)
			throws QBackupException {
		Path path;
		// With no root, the entry's stored path is used directly and is accepted only if it is
		// absolute.
		if (rootPath == null) {
			path = sourcePath.getPath();
		} else {
			String[] list = sourcePath.getNames();
			// No name components means the entry is the root itself.
			if (list.length == 0) {
				path = rootPath;
			} else {
				// With names [a, b, c.txt] under /out, keeping structure gives /out/a/b/c.txt,
				// otherwise /out/c.txt.
				if (keepStructure) {
					path = Paths.get(rootPath.toString(), list);
				}else {
					path = rootPath.resolve(list[list.length - 1]);
				}
				// Normalized forms are compared so ".." components that climb out of the root,
				// such as /out/../etc, are refused.
				if (!path.normalize().startsWith(rootPath.normalize())) {
					throw new QBackupException(ErrorCode.ERROR_RESTORE_DESTINATION_PATH_RESOLVE);
				}
			}
		}
		if (path != null && path.isAbsolute()) {
			return path;
		}
		throw new QBackupException(ErrorCode.ERROR_RESTORE_DESTINATION_PATH_RESOLVE);
	}
}
