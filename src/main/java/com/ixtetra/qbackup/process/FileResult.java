package com.ixtetra.qbackup.process;

import com.ixtetra.qbackup.resources.I18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome for one file. Codes are stored in the run logs, so they must never change.
 */
public enum FileResult {

    /**
     * Each code must be distinct and fit in a signed byte.
     */
    CREATED(0), UPDATED(1), NOT_UPDATED(2), FAILED(3);

    private final byte code;

    private static final Map<Byte, FileResult> BY_CODE = new HashMap<>();

    static {
        for (FileResult result : values()) {
            // A duplicate code would silently replace the earlier constant here.
            BY_CODE.put(result.code, result);
        }
    }

    FileResult(int code) {
        // The cast keeps only the low eight bits, so 128 would read back as -128.
        this.code = (byte) code;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    public static FileResult fromCode(byte code) {
        FileResult result = BY_CODE.get(code);
        if (result == null) {
            throw new IllegalArgumentException();
        }
        return result;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The window shows the name from the enum resource bundle, e.g. "process.FileResult.CREATED".
        return I18n.getString(I18n.enumBundle, "process.FileResult." + name());
    }
}
