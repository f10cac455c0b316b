/*
 * Carries what the restore dialog returns on OK: the entries to restore, as passed to the dialog,
 * and the RestoreOptions built from its controls.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.h.store.RestoreOptions;
import com.ixtetra.qbackup.entries.PathEntry;

import java.util.List;

public class RestoreRequest {
    private final List<PathEntry> entries;
    private RestoreOptions options;

    public RestoreRequest(List<PathEntry> entries, RestoreOptions options) {
        this.entries = entries;
        this.options = options;
    }

    public List<PathEntry> getEntries() {
        return entries;
    }

    public RestoreOptions getOptions() {
        return options;
    }
}
