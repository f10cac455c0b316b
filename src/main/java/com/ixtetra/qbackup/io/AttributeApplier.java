/*
 * Restores saved file attributes onto a path: on Windows the DOS hidden, read-only and system
 * bits, elsewhere POSIX permissions and, if the platform offers a principal lookup service, owner
 * and group, then the modified and creation times. Every call passes NOFOLLOW_LINKS, so a symbolic
 * link's own attributes are set rather than its target's. Any IOException, including a failed
 * principal lookup, comes out as a QBackupException with the unable-to-set-attributes code.
 */
package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.DosAttributes;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.PosixAttributes;
import com.ixtetra.qbackup.util.OperatingSystem;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;

public class AttributeApplier {
    private static final boolean LOOKUP_OWNERS;
    private static final UserPrincipalLookupService lookupService;

    static {
        UserPrincipalLookupService service;
        try {
            service = FileSystems.getDefault().getUserPrincipalLookupService();
        } catch (UnsupportedOperationException e) {
            service = null;
        }
        LOOKUP_OWNERS = service != null;
        lookupService = service;
    }

    public static void apply(Path path, FileMetadata metadata) throws QBackupException {
        LinkOption noFollow = LinkOption.NOFOLLOW_LINKS;
        try {
            // Holds the platform view used above so the times are set through it. It stays null
            // when the metadata has no attributes for this platform or the view is not supported.
            BasicFileAttributeView view = null;
            if (OperatingSystem.isWindows()) {
                DosAttributes dos = metadata.getDosAttributes();
                if (dos != null) {
                    DosFileAttributeView v = Files.getFileAttributeView(path, DosFileAttributeView.class, noFollow);
                    if (v != null) {
                        v.setHidden(dos.isHidden());
                        v.setReadOnly(dos.isReadOnly());
                        v.setSystem(dos.isSystem());
                        view = v;
                    }
                }

            } else {
                PosixAttributes posix = metadata.getPosixAttributes();
                if (posix != null) {
                    PosixFileAttributeView v = Files.getFileAttributeView(path, PosixFileAttributeView.class, noFollow);
                    if (v != null) {
                        applyPosix(v, posix, metadata.isSymlink());
                        view = v;
                    }
                }
            }
            // Falls back to the basic view, which is enough for setTimes, when no
            // platform-specific view was obtained.
            if (view == null) {
                view = Files.getFileAttributeView(path, BasicFileAttributeView.class, noFollow);
            }
            // A null access time leaves it unchanged.
            view.setTimes(metadata.getLastModifiedTime(), null, metadata.getCreatedTime());
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_UNABLE_TO_SET_FILEATTRIBUTES, e);
        }
    }

    private static void applyPosix(PosixFileAttributeView view, PosixAttributes attrs, boolean isSymlink) throws IOException {
        // Symbolic links get no permissions: Linux cannot set them on a link itself.
        if (!isSymlink) {
            view.setPermissions(attrs.getPermissions());
        }
        // If no principal matches a stored name, the lookup throws UserPrincipalNotFoundException,
        // an IOException, which apply wraps.
        if (LOOKUP_OWNERS) {
            view.setOwner(lookupService.lookupPrincipalByName(attrs.getOwner()));
            view.setGroup(lookupService.lookupPrincipalByGroupName(attrs.getGroup()));
        }
    }
}
