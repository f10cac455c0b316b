/*
 * Encodes a path entry as a two-element array: the path through LabelCodec, then the entry record
 * through RecordCodec. Reading decodes both, skips surplus elements, and builds a new PathEntry
 * from the path plus the decoded record's metadata, status and flag.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;

import java.nio.ByteBuffer;

public final class ManifestCodec {

    public static void write(PathEntry entry, ByteBuffer buffer)
        throws FormatException {
        ValueWriter writer = ValueWriter.wrapBuffer(buffer);
        writer.writeArrayHeader(2);
        LabelCodec.write(entry.getPath(), writer);
        RecordCodec.writeRecord(entry, writer);
    }

    public static PathEntry read(ByteBuffer buffer) throws FormatException {
        ValueReader reader = ValueReader.wrapBuffer(buffer);
        int count = reader.readArrayHeaderMin(2, false);
        RelativePath path = LabelCodec.read(reader);
        BaseEntry base = RecordCodec.readRecord(reader);
        reader.skipValues(count - 2);
        return new PathEntry(path, base.getMetadata(), base.getStatus(),
            base.isFlagged());
    }

}
