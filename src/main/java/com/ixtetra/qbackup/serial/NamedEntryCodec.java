/*
 * Serializes a named entry as a two-element array: its name, then its base record encoded by
 * RecordCodec. Reading builds a NamedEntry from the name plus the decoded record's metadata,
 * status and flag, and skips any fields added after the record.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.NamedEntry;

import java.nio.ByteBuffer;

/*
Structure:
    NamedEntry = [String:Name, BaseEntry:value]
 */

/*
Versioning: add extra fields at end
 */
public final class NamedEntryCodec {
    public static void write(NamedEntry value, ByteBuffer out) throws FormatException {
        ValueWriter w = ValueWriter.wrapBuffer(out);
        w.writeArrayHeader(2);
        w.writeString(value.getName());
        RecordCodec.writeRecord(value, w);
    }

    public static NamedEntry read(ByteBuffer in) throws FormatException {
        ValueReader r = ValueReader.wrapBuffer(in);
        int n = r.readArrayHeaderMin(2, false);
        String name = r.readString();
        BaseEntry base = RecordCodec.readRecord(r);
        r.skipValues(n - 2);
        return new NamedEntry(name, base.getMetadata(), base.getStatus(), base.isFlagged());
    }
}
