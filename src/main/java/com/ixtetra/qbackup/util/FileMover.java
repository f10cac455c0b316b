package com.ixtetra.qbackup.util;

import com.ixtetra.qbackup.process.FileResult;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Moves a finished temporary file to its destination.
 */
public final class FileMover {

    private FileMover() {
    }

    /**
     * Returns CREATED when target did not exist and UPDATED when it was replaced. When target
     * exists and overwrite is false nothing is moved and NOT_UPDATED is returned; source is then
     * left for the caller to delete.
     */
    public static FileResult moveFile(Path source, Path target, boolean overwrite) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link at target count as existing even when it points
        // nowhere.
        boolean exists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
        if (exists && !overwrite) {
            return FileResult.NOT_UPDATED;
        }
        try {
            // With ATOMIC_MOVE and an existing target, whether the target is replaced or an
            // IOException is thrown is up to the file system.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // REPLACE_EXISTING is needed because target may exist here when overwrite is true.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return exists ? FileResult.UPDATED : FileResult.CREATED;
    }
}
