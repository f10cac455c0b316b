package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.h.store.RestoreOptions;
import com.ixtetra.qbackup.entries.PathEntry;

import java.util.List;

/**
 * Result of a confirmed RestoreDialog: the entries to restore with the chosen options.
 */
public class RestoreRequest {
    private final List<PathEntry> projects;
    private RestoreOptions options;

    public RestoreRequest(List<PathEntry> projects, RestoreOptions options) {
        this.projects = projects;
        this.options = options;
    }

    public List<PathEntry> getProjects() {
        return projects;
    }

    public RestoreOptions getOptions() {
        return options;
    }
}
