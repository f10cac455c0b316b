/*
 * Lists the one-byte tags that identify value kinds in the serialized format. The static block
 * builds a code-to-tag map once all constants exist, and fromCode throws FormatException for any
 * byte that is not in the map.
 */
package com.ixtetra.qbackup.serial;

import java.util.HashMap;
import java.util.Map;

enum TypeTag {
    NULL(0x00),
    TRUE(0x01),
    FALSE(0x02),

    BYTE(0x0a),
    INT(0x0c),
    LONG(0x0d),

    BYTES(0x14),
    STRING(0x15),

    ARRAY(0x1e),

    ;
    private static final Map<Byte, TypeTag> BY_CODE = new HashMap<>();
    private final byte tag;

    static {
        for (TypeTag value : TypeTag.values()) {
            BY_CODE.put(value.tag, value);
        }
    }

    TypeTag(int tag) {
        this.tag = (byte) tag;
    }

    byte code() {
        return tag;
    }

    static TypeTag fromCode(byte c) throws FormatException {
        TypeTag tag = BY_CODE.get(c);
        if (tag == null) throw new FormatException();
        return tag;
    }
}
