/*
 * Encodes a BaseEntry as a three-element array of metadata, status frame and flag, passing the
 * first two to MetadataCodec and FrameCodec, and decodes it back while tolerating arrays with more
 * elements than three.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;

/*
 * Encoder and decoder for {@link BaseEntry}s
 */
public class RecordCodec {
    static void writeRecord(BaseEntry entry, ValueWriter writer) throws FormatException {
        writer.writeArrayHeader(3);
        MetadataCodec.writeMetadata(entry.getMetadata(), writer);
        FrameCodec.writeFrame(entry.getStatus(), writer);
        writer.writeBoolean(entry.isFlagged());
    }

    static BaseEntry readRecord(ValueReader reader) throws FormatException {
        // The three reads below must stay in the order writeRecord writes them, and the 3 here
        // must match its header count.
        int maxIndex = reader.readArrayHeaderMin(3, false);
        FileMetadata metadata = MetadataCodec.readMetadata(reader);
        EntryStatus frame = FrameCodec.readFrame(reader);
        boolean flagged = reader.readBoolean();
        // skip any values beyond the three known ones
        reader.skipValues(maxIndex - 3);
        return new BaseEntry(metadata, frame, flagged);
    }
}
