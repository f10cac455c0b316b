package com.ixtetra.qbackup.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe string helpers. Blank means null or whitespace only; empty means null or "".
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isBlank(String s) {
        // trim removes only characters up to U+0020, so a string made of other Unicode spaces is
        // not blank.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static String defaultIfBlank(String s, String defaultValue) {
        return isBlank(s) ? defaultValue : s;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String orDefault(String s, String defaultValue) {
        return defaultIfEmpty(s, defaultValue);
    }

    /**
     * Returns the first value that is not blank, or null when all are blank.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns null when the text is not a decimal integer.
     */
    public static Integer parseInteger(String s) {
        try {
            // Null also ends in NumberFormatException and so gives null. A leading + is accepted;
            // surrounding spaces or values past int range, such as "2147483648", give null.
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits on \n, \r\n or \r; null gives an empty list. Lines are not trimmed.
     */
    public static List<String> splitLines(String s) {
        if (s == null) {
            return Collections.emptyList();
        }
        // \r\n comes first in the alternation so it counts as one break. split drops trailing
        // empty strings: "a\n\n" gives [a], while "" gives one empty line. The returned list is
        // fixed-size.
        return Arrays.asList(s.split("\r\n|\r|\n"));
    }
}
