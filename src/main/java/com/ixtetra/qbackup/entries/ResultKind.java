/*
 * Outcome kinds with fixed one-byte codes for writing them out. fromCode turns a stored code back
 * into its kind.
 */
package com.ixtetra.qbackup.entries;

import java.util.HashMap;
import java.util.Map;

public enum ResultKind {

    ERROR(0), REGULAR(1), OBJECTS_REFERENCE(2);

    private final byte code;

    /**
     * Filled once in the static block from values(), so every constant can be found by its code.
     */
    private static final Map<Byte, ResultKind> BY_CODE = new HashMap<>();

    static {
        for (ResultKind rk : values()) {
            BY_CODE.put(rk.code, rk);
        }
    }

    ResultKind(int code) {
        this.code = (byte) code;
    }

    /**
     * Unknown codes, such as 3, throw IllegalArgumentException instead of returning null.
     */
    public static ResultKind fromCode(byte code) {
        ResultKind kind = BY_CODE.get(code);
        if (kind == null) {
            throw new IllegalArgumentException();
        }
        return kind;
    }

    public byte getCode() {
        return code;
    }
}
