/*
 * Walks each include root with Files.walkFileTree and reports directories, files, directory ends
 * and errors to a WalkListener, each tagged with a WalkPosition. Include and exclude strings
 * become absolute, normalized paths. A PathFilter drops paths by path or pattern before attributes
 * are read, and by hidden or system flags after. With loop checking on, a stack of open
 * directories lets a directory that is the same file as an ancestor be skipped. Roots are walked
 * in list order, and an I/O error that ends one walk stops the rest.
 */
package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class FileWalker {
	private final List<Path> roots;
	private final PathFilter filter;
	private final boolean checkLoops;
	private final WalkListener listener;
	
	public static void walk(ProjectConfig pc, WalkListener listener) throws QBackupException {
		var roots = FileWalker.toPaths(pc.getIncludes());
		var excludes = FileWalker.toPaths(FileWalker.collectExcludes(pc));
		var filter = new PathFilter(excludes, pc.getExcludePatterns(), pc.getExcludeHiddenFiles(), pc.getExcludeSystemFiles());
		new FileWalker(roots, filter, pc.getCheckLoops(), listener).walkRoots();
	}
	
	private FileWalker(List<Path> roots, PathFilter filter, boolean checkLoops, WalkListener listener) {
		this.roots = roots;
		this.filter = filter;
		this.checkLoops = checkLoops;
		this.listener = listener;
	}
	
	private static List<String> collectExcludes(ProjectConfig pc) {
		var excludes = new ArrayList<>(pc.getExcludes());
		// With local storage, the storage directory is added to the excludes, so the walk skips
		// the backup's own storage location.
		if (pc.getStorageType() == StorageType.LOCAL) {
			excludes.add(((LocalStorageConfig) pc.getStorageConfig()).getPath());
		}
		return excludes;
	}
	
	private static List<Path> toPaths(List<String> l) throws QBackupException {
		List<Path> paths = new ArrayList<>();
		for (var v : l) {
			// Blank entries are dropped rather than parsed.
			if (Strings.isBlank(v)) {
				continue;
			}
			paths.add(parsePath(v));
		}
		return paths;
	}
	
	private static Path parsePath(String s) throws QBackupException {
		Path path;
		try {
			path = Paths.get(s);
		}
		catch (InvalidPathException e) {
			throw new QBackupException(ErrorCode.ERROR_BACKUP_INCLUDE_EXCLUDE_PATH_IS_INVALID, e);
		}
		// Only absolute paths are accepted. normalize then removes "." and ".." elements, e.g.
		// /data/./a/../b becomes /data/b, so the filter's prefix checks compare like with like.
		if (!path.isAbsolute()) {
			throw new QBackupException(ErrorCode.ERROR_BACKUP_INCLUDE_EXCLUDE_PATH_IS_NOT_ABSOLUTE, path.toString());
		}
		return path.normalize();
	}
	
	private void walkRoots() throws QBackupException {
		int rootIndex = 0;
		for (var root : roots) {
			try {
				walkRoot(rootIndex, root);
			}
			catch (IOException e) {
				throw new QBackupException(ErrorCode.ERROR_BACKUP_WALK_ERROR, e);
			}
			rootIndex++;
		}
	}
	
	private void walkRoot(int rootIndex, Path root) throws IOException {
		Files.walkFileTree(root, new FileVisitor<Path>() {
			// Holds the directories currently open on the walk, innermost first; it is used only
			// when checkLoops is set.
			ArrayDeque<Path> dirStack = new ArrayDeque<>();
			
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
				return onPreVisit(path, attrs);
			}
			
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				return onVisit(path, attrs);
			}
			
			@Override
			public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
				return onVisitFailed(path, exc);
			}
			
			@Override
			public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException {
				return onPostVisit(path, exc);
			}
			
			public FileVisitResult onPreVisit(Path path, BasicFileAttributes attrs) throws IOException {
				// Path and pattern excludes are checked before the attributes are read, so an
				// excluded subtree needs no metadata lookup.
				if (filter.isExcluded(path)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				var metadata = FileMetadata.read(path, attrs);
				if (filter.isExcludedEntry(path, metadata)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				// The directory is pushed only after it passes the filters and loop check, so
				// every pushed entry gets exactly one pop.
				if (checkLoops) {
					if (isLoop(path)) {
						return FileVisitResult.SKIP_SUBTREE;
					}
					dirStack.push(path);
				}
				// A false return from the listener skips the subtree; the walk then gives it no
				// post-visit, so it is popped and ended here.
				if (listener.onDirectory(toPosition(path), metadata)) {
					return FileVisitResult.CONTINUE;
				}
				onPostVisit(path, null);
				return FileVisitResult.SKIP_SUBTREE;
			}
			
			public FileVisitResult onVisit(Path path, BasicFileAttributes attrs) throws IOException {
				if (filter.isExcluded(path)) {
					return FileVisitResult.CONTINUE;
				}
				var metadata = FileMetadata.read(path, attrs);
				if (filter.isExcludedEntry(path, metadata)) {
					return FileVisitResult.CONTINUE;
				}
				listener.onFile(toPosition(path), metadata);
				return FileVisitResult.CONTINUE;
			}
			
			public FileVisitResult onPostVisit(Path path, IOException exc) throws IOException {
				if (checkLoops) {
					dirStack.pop();
				}
				listener.onDirectoryEnd(toPosition(path), exc);
				return FileVisitResult.CONTINUE;
			}
			
			public FileVisitResult onVisitFailed(Path path, IOException exc) {
				if (filter.isExcluded(path)) {
					return FileVisitResult.CONTINUE;
				}
				//* test if the file has been deleted *//
				if (exc == null || !(exc instanceof NoSuchFileException)) {
					// Unless the file is gone, its attributes are reread without following links,
					// so a hidden or system entry that failed is still filtered out quietly. If
					// this reread fails too, its exception replaces the original one sent to the
					// listener.
					try {
						var metadata = FileMetadata.read(path, Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS));
						if (filter.isExcludedEntry(path, metadata)) {
							return FileVisitResult.CONTINUE;
						}
					}
					catch (IOException e) {
						exc = e;
					}
				}
				listener.onFileError(toPosition(path), exc);
				return FileVisitResult.CONTINUE;
			}
			
			private WalkPosition toPosition(Path path) {
				// Depth counts the name elements below the root, e.g. root /home and path
				// /home/a/b give depth 2; the root itself is depth 0.
				int depth = root.equals(path) ? 0 : root.relativize(path).getNameCount();
				return new WalkPosition(rootIndex, depth, path);
			}
			
			// a directory that is the same file as one of the directories being walked closes a loop
			private boolean isLoop(Path path) {
				// Comparing by file identity rather than by path catches a link back to an
				// ancestor. A comparison that throws is ignored, and that ancestor counts as
				// different.
				for (var parent : dirStack) {
					try {
						if (Files.isSameFile(path, parent)) {
							return true;
						}
					}
					catch (IOException | SecurityException dontCare) {
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Receives the walk's reports. Returning false from onDirectory skips that directory's
	 * contents, yet onDirectoryEnd is still called for it.
	 */
	interface WalkListener {
		boolean onDirectory(WalkPosition position, FileMetadata metadata);
		
		void onDirectoryEnd(WalkPosition position, IOException exc);
		
		void onFile(WalkPosition position, FileMetadata metadata);
		
		void onFileError(WalkPosition position, IOException exc);
	}
}
