/*
 * Serializes file metadata as an eight-field array, and both methods must keep the same order:
 * modified and created times in nanoseconds, size, a flags word, symlink target, then three
 * optional nested values handled by LongPairCodec, AttributesCodec and LocatorCodec. Readers
 * accept longer arrays and skip trailing fields, so new fields can only be added at the end.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.DosAttributes;
import com.ixtetra.qbackup.entries.FileKey;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.PosixAttributes;

/*
Structure:
    Metadata:value = [Int64:LastModified, Int64:Created, Int64:Size, Int32:Flags, String:SymlinkTarget, LongPair:FileKey, DosAttributes:DosAttr, Locator:PosixAttr]
 */

/*
Versioning: add extra fields at end
 */
public final class MetadataCodec {
    static void writeMetadata(FileMetadata value, ValueWriter w) throws FormatException {
        w.writeArrayHeader(8);
        w.writeLong(value.getLastModifiedNanos());
        w.writeLong(value.getCreatedNanos());
        w.writeLong(value.getSize());
        // The flags word packs the regular, directory and symlink kinds; readMetadata unpacks it
        // with FileMetadata's three matching flag tests.
        w.writeInt(value.toFlags());
        w.writeString(value.getSymlinkTargetPath());
        LongPairCodec.writeLongPair(value.getFileKey(), w);
        AttributesCodec.writeAttributes(value.getDosAttributes(), w);
        LocatorCodec.writeLocator(value.getPosixAttributes(), w);
    }

    static FileMetadata readMetadata(ValueReader r) throws FormatException {
        int n = r.readArrayHeaderMin(8, false);
        long lastModifiedNanos = r.readLong();
        long createdNanos = r.readLong();
        long size = r.readLong();
        int flags = r.readInt();
        String symlinkTarget = r.readString();
        FileKey fileKey = LongPairCodec.readLongPair(r);
        DosAttributes dos = AttributesCodec.readAttributes(r);
        PosixAttributes posix = LocatorCodec.readLocator(r);
        // Skips any fields a newer writer added after the eighth.
        r.skipValues(n - 8);
        return new FileMetadata(lastModifiedNanos, createdNanos, size, FileMetadata.hasRegularFlag(flags), FileMetadata.hasDirectoryFlag(flags), FileMetadata.hasSymlinkFlag(flags), symlinkTarget, fileKey, dos, posix);
    }
}
