/*
 * Serializes the four backup log options as an array of booleans in a fixed order. The reader
 * needs at least four items and discards any extra booleans that newer writers append.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BackupLogOptions;

/*
Structure:
    Flags (Bool) = [boolean:LogCreated, boolean:LogUpdated, boolean:LogNotUpdated, boolean:LogFailed]
 */

/*
Versioning: add boolean at end
 */
public final class FlagsCodec {
    public static void writeFlags(BackupLogOptions value, ValueWriter w) throws FormatException {
        w.writeArrayHeader(4);
        w.writeBoolean(value.isLogCreated());
        w.writeBoolean(value.isLogUpdated());
        w.writeBoolean(value.isLogNotUpdated());
        w.writeBoolean(value.isLogFailed());
    }

    public static BackupLogOptions readFlags(ValueReader r) throws FormatException {
        int n = r.readArrayHeaderMin(4, false);
        boolean logCreated = r.readBoolean();
        boolean logUpdated = r.readBoolean();
        boolean logNotUpdated = r.readBoolean();
        boolean logFailed = r.readBoolean();
        // With a five-item array from a newer writer, n is 5 and one trailing value is skipped.
        r.skipValues(n - 4);
        return new BackupLogOptions(logCreated, logUpdated, logNotUpdated, logFailed);
    }
}
