/*
 * Holds a file's owner, group and permission set, and converts the set to and from the usual octal
 * mode bits. fromBasicAttributes gets the POSIX view either directly or, when the JDK returned a
 * basic-only wrapper around Unix attributes, by calling that wrapper's internal unwrap method
 * through reflection. PERMISSION_BITS is the single table both conversions read, so mode bits and
 * permission sets stay in step.
 */
package com.ixtetra.qbackup.entries;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosixAttributes {

    private static final Logger LOGGER = LoggerFactory.getLogger(PosixAttributes.class);

    /**
     * Standard octal mode masks, one per permission; for example, OWNER_READ, GROUP_READ and
     * OTHERS_READ together give 0444. It is filled by an anonymous-subclass initializer and only
     * read afterwards.
     */
    private final static Map<PosixFilePermission, Integer> PERMISSION_BITS = new HashMap<>() {{
        put(PosixFilePermission.OWNER_READ, 0400);
        put(PosixFilePermission.OWNER_WRITE, 0200);
        put(PosixFilePermission.OWNER_EXECUTE, 0100);
        put(PosixFilePermission.GROUP_READ, 0040);
        put(PosixFilePermission.GROUP_WRITE, 0020);
        put(PosixFilePermission.GROUP_EXECUTE, 0010);
        put(PosixFilePermission.OTHERS_READ, 0004);
        put(PosixFilePermission.OTHERS_WRITE, 0002);
        put(PosixFilePermission.OTHERS_EXECUTE, 0001);
    }};

    private final String owner;
    private final String group;
    private final Set<PosixFilePermission> permissions;

    /**
     * Returns null, not an exception, when no POSIX view can be reached.
     */
    public static PosixAttributes fromBasicAttributes(BasicFileAttributes basicAttrs) {
        PosixFileAttributes posixAttrs = unwrapPosixAttributes(basicAttrs);
        return posixAttrs == null ? null : fromPosixAttributes(posixAttrs);
    }

    private static PosixFileAttributes unwrapPosixAttributes(BasicFileAttributes basicAttrs) {
        if (basicAttrs instanceof PosixFileAttributes) {
            return (PosixFileAttributes) basicAttrs;
        }

        /**
         * sun.nio.fs.UnixFileAttributes.UnixAsBasicFileAttributes
         */
        Class<?> cls = basicAttrs.getClass();
        // Only this JDK class is recognised. Any other non-POSIX attribute class falls through to
        // the null return below.
        if (cls.getName().equals("sun.nio.fs.UnixFileAttributes$UnixAsBasicFileAttributes")) {
            try {
                Method method = cls.getDeclaredMethod("unwrap");
                // Needs the internal package to be open to this code. If it is not,
                // InaccessibleObjectException is caught and logged, and the result is null.
                method.setAccessible(true);

                Object posixAttrs = method.invoke(basicAttrs);
                // Guards against unwrap returning something other than POSIX attributes, including
                // null.
                if (!(posixAttrs instanceof PosixFileAttributes)) {
                    return null;
                }
                return (PosixFileAttributes) posixAttrs;

            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException |
                     InvocationTargetException | InaccessibleObjectException e) {
                LOGGER.error("", e);
            }
        }

        return null;
    }

    /**
     * Owner and group are kept as names, not numeric ids.
     */
    private static PosixAttributes fromPosixAttributes(PosixFileAttributes posixAttrs) {
        return new PosixAttributes(
                posixAttrs.owner().getName(),
                posixAttrs.group().getName(),
                posixAttrs.permissions()
        );
    }

    /**
     * Only the nine permission bits matter, so higher bits such as setuid are dropped. 0755 gives
     * all owner permissions plus read and execute for group and others.
     */
    public PosixAttributes(String owner, String group, int permissionBits) {
        this(owner, group, permissionsFromBits(permissionBits));
    }

    public PosixAttributes(String owner, String group, Set<PosixFilePermission> permissions) {
        this.owner = owner;
        this.group = group;
        this.permissions = permissions;
    }

    /**
     * Collectors.toSet gives no fixed order, which does not matter because toBits ORs the masks.
     */
    private static Set<PosixFilePermission> permissionsFromBits(int permissionBits) {
        return PERMISSION_BITS.entrySet().stream()
                .filter(e -> (permissionBits & e.getValue()) > 0)
                .map(e -> e.getKey())
                .collect(Collectors.toSet());
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    public Set<PosixFilePermission> getPermissions() {
        return permissions;
    }

    /**
     * Inverse of permissionsFromBits: 0640 gives owner read and write plus group read, which packs
     * back to 0640. The set must be non-null, and each of the nine PosixFilePermission constants
     * has a mask in the table.
     */
    public int toBits() {
        int bits = 0;
        for (PosixFilePermission pfp : permissions) {
            Integer mask = PERMISSION_BITS.get(pfp);
            if (mask != null) {
                bits |= mask;
            }
        }
        return bits;
    }
}
