/*
 * Stream aggregates over lists of entries that either skip error entries or look for them.
 */
package com.ixtetra.qbackup.entries;

import java.util.List;

public class EntryUtils {

    /**
     * Entries whose status is an error add nothing. An empty list gives 0.
     */
    public static long sumSizeOfNonErrors(List<? extends BaseEntry> items) {
        return items
                .stream()
                .filter(entry -> !entry.isError())
                .mapToLong(entry -> entry.getMetadata().getSize())
                .sum();
    }

    /**
     * Returns false for an empty list and stops at the first match.
     */
    public static boolean hasErrorOrFlagged(List<? extends BaseEntry> items) {
        return items.stream().anyMatch(entry -> entry.isError() || entry.isFlagged());
    }
}
