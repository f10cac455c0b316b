/*
 * Encodes a file key as a two-element array of its device and inode numbers, or as a null tag when
 * there is no key. The reader accepts longer arrays and skips the extra values.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.FileKey;

/*
Structure:
    LongPair = [Int64:A, Int64:B]
 */

final class LongPairCodec {

    static void writeLongPair(FileKey value, ValueWriter w) throws FormatException {
        if (value == null) {
            w.writeNull();
        } else {
            w.writeArrayHeader(2);
            w.writeLong(value.getDevice());
            w.writeLong(value.getInode());
        }
    }

    static FileKey readLongPair(ValueReader r) throws FormatException {
        if (r.peekTag() == TypeTag.NULL) {
            r.skipValue();
            return null;
        }

        int n = r.readArrayHeaderMin(2, true);
        long device = r.readLong();
        long inode = r.readLong();
        r.skipValues(n - 2);
        return new FileKey(device, inode);
    }
}
