/*
 * Encodes optional DOS attribute bits as a one-element array holding their Int32 form, or as a
 * null tag when there are none.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.DosAttributes;

/*
Structure:
    DosAttributes    = [Int32:Bits]
 */

/*
Versioning: add extra fields at end
 */
final class AttributesCodec {
    static void writeAttributes(DosAttributes value, ValueWriter w) throws FormatException {
        if (value == null) {
            w.writeNull();
        } else {
            w.writeArrayHeader(1);
            w.writeInt(value.toBits());
        }
    }

    static DosAttributes readAttributes(ValueReader r) throws FormatException {
        if (r.peekTag() == TypeTag.NULL) {
            r.skipValue();
            return null;
        }

        int n = r.readArrayHeaderMin(1, true);
        int attributes = r.readInt();
        // Skips fields that a newer writer added after the first one; for example, an n of 3 skips
        // 2.
        r.skipValues(n - 1);
        return new DosAttributes(attributes);
    }
}
