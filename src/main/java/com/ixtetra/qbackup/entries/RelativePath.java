/*
 * Holds a path as a separator, an optional root and a name array. It also keeps a java.nio Path,
 * but only when the separator matches this platform's. Equality, hashing, prefix tests and the
 * text form use only the string parts and ignore the Path, so paths recorded under another
 * separator still compare and print. Ordering is locale-sensitive through a Collator on the text
 * form.
 */
package com.ixtetra.qbackup.entries;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

public class RelativePath implements Comparable {

    private final Path path;
    private final String separator;
    private final String root;
    private final String[] names;

    /**
     * Uses the platform separator. The root keeps the text the JDK gives it, such as "/" on Unix,
     * so /a/b prints as "/" + "a/b" = "/a/b".
     */
    public static RelativePath fromPath(Path path) {
        Path root = path.getRoot();
        String rootString = root == null ? null : root.toString();
        String[] names = IntStream
                .range(0, path.getNameCount())
                .mapToObj(path::getName)
                .map(Path::toString)
                .toArray(String[]::new);
        return new RelativePath(path, File.separator, rootString, names);
    }

    /**
     * Names are cloned, so later changes to the caller's array do not leak in. The Path is null if
     * the separator is foreign or the names are invalid on this platform.
     */
    public static RelativePath of(String separator, String root, String... names) {
        Path path = resolvePath(separator, root, names);
        return new RelativePath(path, separator, root, names.clone());
    }

    private static Path resolvePath(String separator, String root, String... names) {
        if (separator.equals(File.separator)) {
            try {
                // A null root becomes "", so Paths.get builds a relative path from the names
                // alone.
                return Paths.get(root == null ? "" : root, names);
            } catch (InvalidPathException e) {
                return null;
            }
        }

        return null;
    }

    private RelativePath(Path path, String separator, String root, String... names) {
        this.path = path;
        this.separator = separator;
        this.root = root;
        this.names = names;
    }

    public Path getPath() {
        return path;
    }

    public String getSeparator() {
        return separator;
    }

    public String getRoot() {
        return root;
    }

    /**
     * Returns a clone so callers cannot change the internal array.
     */
    public String[] getNames() {
        return names.clone();
    }

    /**
     * Builds a new instance and leaves this one unchanged. A null Path stays null, so a
     * foreign-separator path never gains one.
     */
    public RelativePath append(String child) {
        String[] newNames = new String[this.names.length + 1];
        System.arraycopy(this.names, 0, newNames, 0, this.names.length);
        newNames[newNames.length - 1] = child;
        Path newPath = this.path == null ? null : this.path.resolve(child);
        return new RelativePath(newPath, this.separator, this.root, newNames);
    }

    /**
     * Prefix test by whole names, not by string: a/bc does not start with a/b, but a/b/c does.
     * Root and separator must match exactly, and a path starts with any path equal to it.
     */
    public boolean startsWith(RelativePath other) {
        if (!Objects.equals(this.root, other.root)) {
            return false;
        }
        if (!Objects.equals(this.separator, other.separator)) {
            return false;
        }
        if (this.names.length < other.names.length) {
            return false;
        }
        for (int x = 0; x < other.names.length; x++) {
            if (!this.names[x].equals(other.names[x])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The separator goes only between names; the root supplies its own, so root "/" with names a
     * and b gives "/a/b".
     */
    @Override
    public String toString() {
        return (root == null ? "" : root) + String.join(separator, names);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof RelativePath)) return false;

        RelativePath other = (RelativePath) obj;
        return Objects.equals(separator, other.separator)
                && Objects.equals(root, other.root)
                && Arrays.equals(names, other.names);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode folds in the array's contents, so equal name arrays hash alike, matching
        // Arrays.equals in equals.
        return Objects.hash(separator, root, Arrays.hashCode(names));
    }

    /**
     * Uses a Collator for the default locale, so order depends on that locale and is not the same
     * as String.compareTo.
     */
    public int compareLocalized(RelativePath other) {
        return Collator.getInstance().compare(this.toString(), other.toString());
    }

    @Override
    public int compareTo(Object o) {
        return compareLocalized((RelativePath) o);
    }
}
