package com.ixtetra.qbackup.process;

import com.ixtetra.qbackup.resources.I18n;

import java.util.HashMap;
import java.util.Map;

/**
 * State of a run. Codes are stored in snapshots and in the history, so they must never change.
 */
public enum ProcessState {

    /**
     * Each code must be distinct and fit in a signed byte. RUNNING is also the live default in
     * ProcessStatistics.
     */
    RUNNING(0), SUCCEEDED(1), FAILED(2), CANCELLED(3);

    private final byte code;

    private static final Map<Byte, ProcessState> BY_CODE = new HashMap<>();

    static {
        for (ProcessState state : values()) {
            // A duplicate code would silently replace the earlier constant here.
            BY_CODE.put(state.code, state);
        }
    }

    ProcessState(int code) {
        // The cast keeps only the low eight bits.
        this.code = (byte) code;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    public static ProcessState fromCode(byte code) {
        ProcessState state = BY_CODE.get(code);
        if (state == null) {
            throw new IllegalArgumentException();
        }
        return state;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The window shows the name from the enum resource bundle, e.g. "process.ProcessState.RUNNING".
        return I18n.getString(I18n.enumBundle, "process.ProcessState." + name());
    }
}
