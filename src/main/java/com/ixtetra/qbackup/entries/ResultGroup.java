/*
 * Pairs one PathResult with the EntryResult list that belongs to it. The list is stored and
 * returned as passed, not copied.
 */
package com.ixtetra.qbackup.entries;

import java.util.List;

public class ResultGroup {

    private final PathResult result;
    private final List<EntryResult> items;

    public ResultGroup(PathResult result, List<EntryResult> items) {
        this.result = result;
        this.items = items;
    }

    public PathResult getResult() {
        return result;
    }

    public List<EntryResult> getItems() {
        return items;
    }
}
