/*
 * Writes a path string directly followed by an entry record from RecordCodec, with no enclosing
 * array, to a DataOutput. Reading takes the pair back from a DataInput as a PathAndEntry, so both
 * sides must keep this order.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.PathAndEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.nio.file.Path;
import java.nio.file.Paths;

/*
Structure:
    String:Path, BaseEntry:value
 */
public class PathRecordCodec {
    public static void write(Path path, BaseEntry metadata, DataOutput out) throws FormatException {
        ValueWriter w = ValueWriter.wrapOutput(out);
        w.writeString(path.toString());
        RecordCodec.writeRecord(metadata, w);
    }

    public static PathAndEntry read(DataInput in) throws FormatException {
        ValueReader r = ValueReader.wrapInput(in);
        Path path = Paths.get(r.readString());
        BaseEntry metadata = RecordCodec.readRecord(r);
        return new PathAndEntry(path, metadata);
    }
}
