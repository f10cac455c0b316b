/*
 * Checks the operating system by the prefix of the lower-cased os.name property.
 */
package com.ixtetra.qbackup.util;

import java.util.Locale;

/**
 * Operating system checks based on the os.name system property.
 */
public final class OperatingSystem {
    /**
     * The name is read once at class load. Locale.ROOT makes "Windows 10" match "windows" in every
     * locale, and a missing property makes every check false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OperatingSystem() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }
}
