/*
 * Identifies a place in the walk by root index, depth below that root and path. NONE, with -1 for
 * both numbers and no path, stands for no position.
 */
package com.ixtetra.qbackup.h.walk;

import java.nio.file.Path;
import java.util.Objects;

class WalkPosition {
	static final WalkPosition NONE = new WalkPosition(-1, -1, null);
	private final int rootIndex;
	private final int depth;
	private final Path path;
	private final int hash;
	
	WalkPosition(int rootIndex, int depth, Path path) {
		this.rootIndex = rootIndex;
		this.depth = depth;
		this.path = path;
		hash = Objects.hash(rootIndex, depth, path);
	}
	
	Path getPath() {
		return path;
	}
	
	/**
	 * Steps up one level, e.g. depth 2 at /r/a/b gives depth 1 at /r/a. The parent of a root, at
	 * depth 0, is NONE.
	 */
	WalkPosition getParent() {
		if (this.depth > 0) {
			return new WalkPosition(rootIndex, depth - 1, path.getParent());
		}
		else if (this.depth == 0) {
			return NONE;
		}
		else {
			throw new AssertionError();
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WalkPosition)) {
			return false;
		}
		var dp = (WalkPosition) obj;
		return rootIndex == dp.rootIndex && depth == dp.depth && path.toString().equals(dp.path.toString());
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
}
