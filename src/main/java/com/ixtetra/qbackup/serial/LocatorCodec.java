/*
 * Stores optional POSIX attributes as either a NULL tag when they are absent, or a three-element
 * array of owner, group and the toBits int. Reading peeks at the tag to tell the two forms apart.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.PosixAttributes;

final class LocatorCodec {

    static void writeLocator(PosixAttributes posix, ValueWriter writer)
        throws FormatException {
        if (posix == null) {
            writer.writeNull();
        } else {
            writer.writeArrayHeader(3);
            writer.writeString(posix.getOwner());
            writer.writeString(posix.getGroup());
            writer.writeInt(posix.toBits());
        }
    }

    static PosixAttributes readLocator(ValueReader reader)
        throws FormatException {
        // Peeking leaves the tag pending, so skipValue consumes that tag instead of reading a new
        // byte.
        if (reader.peekTag() == TypeTag.NULL) {
            reader.skipValue();
            return null;
        } else {
            int count = reader.readArrayHeaderMin(3, true);
            String owner = reader.readString();
            String group = reader.readString();
            int bits = reader.readInt();
            reader.skipValues(count - 3);
            return new PosixAttributes(owner, group, bits);
        }
    }

}
