/*
 * Writes a path string directly followed by its metadata, with no enclosing array header, and
 * reads the two back in the same order as a Path and FileMetadata pair. The metadata is itself a
 * versioned array handled by MetadataCodec.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.util.Pair;

import java.io.DataInput;
import java.io.DataOutput;
import java.nio.file.Path;
import java.nio.file.Paths;

/*
Structure:
    String:Path, Metadata:value
 */
public class FileEntryCodec {
    public static void writeEntry(Path path, FileMetadata metadata, DataOutput out) throws FormatException {
        ValueWriter w = ValueWriter.wrapOutput(out);
        w.writeString(path.toString());
        MetadataCodec.writeMetadata(metadata, w);
    }

    public static Pair<Path, FileMetadata> readEntry(DataInput in) throws FormatException {
        ValueReader r = ValueReader.wrapInput(in);
        return Pair.of(Paths.get(r.readString()), MetadataCodec.readMetadata(r));
    }
}
