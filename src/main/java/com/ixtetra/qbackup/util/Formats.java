package com.ixtetra.qbackup.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Text forms of timestamps, byte sizes and counts.
 */
public final class Formats {
    /**
     * UTC, filename-safe (no '/' or ':') and exact to the millisecond, e.g. 20240131T235959123Z.
     * Names the remote snapshots/ and indices/ keys and the local log files, so it must not
     * change.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmssSSS'Z'");
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    /**
     * Long.MAX_VALUE is under 8 EB, so the unit bound in the loop is never the limit.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private Formats() {
    }

    public static String formatFileTimestamp(long millis) {
        return FILE_TIMESTAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    /**
     * Inverse of formatFileTimestamp; any other text throws DateTimeParseException.
     */
    public static long parseFileTimestamp(String text) {
        return LocalDateTime.parse(text, FILE_TIMESTAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * ISO-8601 with the offset of the default time zone, e.g. 2024-01-31T23:59:59.123+09:00.
     */
    public static String formatOffsetDateTime(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Date and time in the default time zone, e.g. 2024-01-31 23:59:59.
     */
    public static String formatLocalDateTime(long millis) {
        return LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    /**
     * Binary units with one decimal, e.g. 512 B, 1.5 KB, 2.0 GB.
     */
    public static String formatBytes(long bytes) {
        // Negative values also take this branch and are printed as raw bytes, e.g. -5 B.
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        int unit = 0;
        double value = bytes;
        while (value >= 1024 && unit < UNITS.length - 1) {
            // Rounding happens only when formatting, e.g. 1536 gives 1.5 KB, while 1048575 stays
            // below 1024 KB and prints as 1024.0 KB.
            value /= 1024;
            unit++;
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", value, UNITS[unit]);
    }

    /**
     * formatBytes followed by the exact count, e.g. 1.5 KB (1,536 B).
     */
    public static String formatBytesWithRaw(long bytes) {
        if (bytes < 1024) {
            return formatBytes(bytes);
        }
        return String.format("%s (%s %s)", formatBytes(bytes), formatCount(bytes), UNITS[0]);
    }

    public static String formatCount(long count) {
        // The grouping separator also follows the default locale.
        return String.format("%,d", count);
    }

    /**
     * Returns the number formed by the digits at the end of the text, e.g. 5 for "Backup5", or
     * null when the text does not end in a digit or the number does not fit an int.
     */
    public static Integer parseTrailingNumber(String text) {
        int start = text.length();
        // Only ASCII digits count.
        while (start > 0 && text.charAt(start - 1) >= '0' && text.charAt(start - 1) <= '9') {
            start--;
        }
        if (start == text.length()) {
            return null;
        }
        try {
            // Leading zeros are accepted, e.g. "Backup007" gives 7. Ten or more digits past
            // Integer.MAX_VALUE give null.
            return Integer.valueOf(text.substring(start));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
