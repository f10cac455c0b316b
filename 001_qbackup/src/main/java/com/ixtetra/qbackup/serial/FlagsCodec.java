package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BackupLogOptions;

/*
Structure:
    Flags (Bool) = [boolean:Option1, boolean:Option2, boolean:Option3, boolean:Option4]
 */

/*
Versioning: add boolean at end
 */
public final class FlagsCodec {
    public static void writeFlags(BackupLogOptions value, ValueWriter w) throws FormatException {
        // Readers skip extra booleans, so new options may only be appended after the fourth.
        w.writeArrayHeader(4);
        w.writeBoolean(value.isLogCreated());
        w.writeBoolean(value.isLogUpdated());
        w.writeBoolean(value.isLogNotUpdated());
        w.writeBoolean(value.isLogFailed());
    }

    public static BackupLogOptions readFlags(ValueReader r) throws FormatException {
        int n = r.readArrayHeaderMin(4, false);
        boolean option1 = r.readBoolean();
        boolean option2 = r.readBoolean();
        boolean option3 = r.readBoolean();
        boolean option4 = r.readBoolean();
        r.skipValues(n - 4);
        return new BackupLogOptions(option1, option2, option3, option4);
    }
}
