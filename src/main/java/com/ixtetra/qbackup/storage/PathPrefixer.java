/*
 * Builds "/"-separated storage keys and optionally places them under a prefix. The three mappers
 * are chosen once in the constructor. With prefix "bk", qp is "bk/", so toKey("spec") gives
 * "bk/spec", toDir("objects") gives "bk/objects/", toDir(null) gives "bk/", and
 * stripPrefix("bk/spec") gives "spec". A key that does not start with qp gives null.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.util.Strings;

import java.nio.file.Path;
import java.util.function.Function;

class PathPrefixer {

	static String joinPath(String... parts) {
		return String.join("/", parts);
	}
	
	static String joinPathParts(Path path) {
		// Only the name elements are joined, so a root is dropped and the separator is always "/"
		// whatever the platform uses.
		String[] parts = new String[path.getNameCount()];
		for(int i=0; i<parts.length; ++i)
			parts[i] = path.getName(i).toString();
		return joinPath(parts);
	}

	private final Function<String, String> keyMapper;
	private final Function<String, String> dirMapper;
	private final Function<String, String> prefixRemover;
	
	PathPrefixer(String prefix) {
		if(Strings.isEmpty(prefix)) {
			this.keyMapper = k -> k;
			// Without a prefix a null directory stays null, while with a prefix it maps to the
			// prefix itself.
			this.dirMapper = d -> d==null ? null : d+"/";
			this.prefixRemover = d -> d;
		} else {
			String qp = prefix.endsWith("/") ? prefix : prefix + "/";
			int qpl = qp.length();
			this.keyMapper = k -> qp + k.toString();
			this.dirMapper = d -> d==null ? qp : qp + d + "/";
			this.prefixRemover = d -> {
				int qpidx = d.indexOf(qp);
				return qpidx==0 ? d.substring(qpl) : null;
			};
		}
	}
	
	String toKey(String path) { return keyMapper.apply(path); }
	String toDir(String path) { return dirMapper.apply(path); }
	String stripPrefix(String key) { return prefixRemover.apply(key); }

}
