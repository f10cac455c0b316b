/*
 * Decides which walked paths are left out, in two stages: isExcluded checks a path against exclude
 * paths and glob patterns, and isExcludedEntry checks the hidden and system flags once metadata is
 * known. An exclude path matches itself and everything under it. A pattern matches either the
 * whole path or only its last name element.
 */
package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.util.OperatingSystem;
import com.ixtetra.qbackup.util.StringLists;
import com.ixtetra.qbackup.util.Strings;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

class PathFilter {
	private final PathSet excludeMatcher;
	private final GlobMatcher patternMatcher;
	private final boolean excludeHidden;
	private final boolean excludeSystem;
	
	PathFilter(List<Path> excludes, List<String> patterns, boolean excludeHidden, boolean excludeSystem) {
		excludeMatcher = new PathSet(excludes);
		patternMatcher = new GlobMatcher(patterns);
		this.excludeHidden = excludeHidden;
		// The system-file flag takes effect only on Windows.
		this.excludeSystem = excludeSystem && OperatingSystem.isWindows();
	}
	
	boolean isExcluded(Path path) {
		return excludeMatcher.contains(path) || patternMatcher.matches(path);
	}
	
	boolean isExcludedEntry(Path path, FileMetadata metadata) {
		var dosAttrs = metadata.getDosAttributes();
		// Without DOS attributes, hidden is decided by java.io.File. With them, the DOS flags
		// decide, and a file-system root is never excluded by those flags.
		if (dosAttrs == null) {
			return excludeHidden && path.toFile().isHidden();
		}
		return (excludeHidden && dosAttrs.isHidden() || excludeSystem && dosAttrs.isSystem()) && !FileUtils.isRoot(path);
	}
	
	private static class PathSet {
		private final Predicate<Path> predicate;
		
		public PathSet(List<Path> list) {
			if (list.isEmpty()) {
				predicate = path -> false;
			}
			else {
				TreeSet<Path> set = new TreeSet<>(list);
				predicate = path -> isUnderAny(path, set);
			}
		}
		
		public boolean contains(Path path) {
			return predicate.test(path);
		}
		
		private static boolean isUnderAny(Path path, TreeSet<Path> set) {
			for (var p : set) {
				// The set is scanned in ascending order, and the scan stops once an exclude sorts
				// after the path, since a prefix directory sorts no later than the paths under it.
				// E.g. /a/b/c against {/a/b, /z}: /a/b is a prefix, so the result is true.
				if (path.compareTo(p) < 0) {
					return false;
				}
				if (path.startsWith(p)) {
					return true;
				}
			}
			return false;
		}
	}
	
	private static class GlobMatcher {
		private final Predicate<Path> dirPredicate;
		private final Predicate<Path> namePredicate;
		
		public GlobMatcher(List<String> patterns) {
			// On Windows the separator test looks for two backslashes, the escaped form a glob
			// needs.
			String sep = OperatingSystem.isWindows() ? "\\\\" : "/";
			List<PathMatcher> dirList = new ArrayList<>();
			List<PathMatcher> nameList = new ArrayList<>();
			// patterns with a separator or "**" match the whole path, the others only the file name
			StringLists.withoutDuplicates(patterns).stream()
				.filter(p -> !Strings.isBlank(p))
				.forEach(pattern -> {
					var matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
					if (pattern.contains(sep) || pattern.contains("**")) {
						dirList.add(matcher);
					}
					else {
						nameList.add(matcher);
					}
				});
			dirPredicate = dirList.isEmpty() ? p -> false : p -> dirList.stream().anyMatch(m -> m.matches(p));
			namePredicate = nameList.isEmpty() ? p -> false : p -> {
				// getFileName is null for a root such as /, so a root never matches a name
				// pattern.
				var name = p.getFileName();
				return name != null && nameList.stream().anyMatch(m -> m.matches(name));
			};
		}
		
		public boolean matches(Path path) {
			return dirPredicate.test(path) || namePredicate.test(path);
		}
	}
}
