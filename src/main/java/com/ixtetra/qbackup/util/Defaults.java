/*
 * Picks a fallback for a null value.
 */
package com.ixtetra.qbackup.util;

public final class Defaults {

    private Defaults() {
    }

    public static <T> T orDefault(T value, T defaultValue) {
        // Only null triggers the fallback, never an empty value.
        return value != null ? value : defaultValue;
    }
}
