/*
 * Loads the entries to show for one level of a storage tree, optionally opening a nested path. For
 * NamedEntry it lists the trees at the given location. For any other type it lists snapshots and,
 * when a filter is set, picks the first snapshot whose path the filter starts with. It then
 * follows the filter's remaining names down the trees and collects each matched entry. It returns
 * the children of the last matched tree with that path, or the plain snapshot list whenever the
 * filter matches nothing.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.entries.RelativePath;
import com.ixtetra.qbackup.gui.CancelFlag;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.model.SelectionResult;
import com.ixtetra.qbackup.storage.PackStore;
import com.ixtetra.qbackup.storage.StorageSpec;
import com.ixtetra.qbackup.store.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class TreeLoadTask extends Service<SelectionResult> {

    private final ProfileViewModel view;
    private final Project repository;
    private final Class<? extends BaseEntry> type;
    private final EntryStatus location;
    private final RelativePath filter;
    private final CancelFlag cancelFlag;

    public TreeLoadTask(ProfileViewModel view, Project repository, Class<? extends BaseEntry> type, EntryStatus location,
            RelativePath filter, CancelFlag cancelFlag) {
        this.view = view;
        this.repository = repository;
        this.type = type;
        this.location = location;
        this.filter = filter;
        this.cancelFlag = cancelFlag;
    }

    @Override
    protected Task<SelectionResult> createTask() {
        return new Task<SelectionResult>() {
            @Override
            protected SelectionResult call() throws QBackupException {
                PackStore storage = view.openStorage(repository);
                StorageSpec stats = storage.getSpec();

                // Type is compared by identity, so subclasses of NamedEntry take the snapshot
                // branch.
                if (type == NamedEntry.class) {
                    List<NamedEntry> items = storage.listTrees(location);
                    return new SelectionResult(stats, items, Collections.emptyList());
                }

                List<PathEntry> items = storage.listSnapshots(location);
                SelectionResult result = new SelectionResult(stats, items, Collections.emptyList());
                if (filter == null) {
                    return result;
                }

                // When several snapshot paths are prefixes of the filter, the first in listing
                // order wins.
                PathEntry item = items.stream()
                        .filter(p -> filter.startsWith(p.getPath()))
                        .findFirst()
                        .orElse(null);
                if (item == null) {
                    return result;
                }

                List<BaseEntry> path = new ArrayList<>();
                path.add(item);

                EntryStatus trees = item.getStatus();
                String[] names = filter.getNames();
                // Example: a snapshot path of two names and a filter of four names leaves the last
                // two names to resolve; a filter equal to the snapshot path leaves none, so the
                // snapshot's own children are returned.
                String[] partialNames = Arrays.copyOfRange(names, item.getPath().getNames().length, names.length);
                for (String name : partialNames) {
                    // Cancellation is checked once per name, before each tree listing.
                    cancelFlag.throwIfCancelled();

                    NamedEntry tree = storage.listTrees(trees).stream()
                            .filter(n -> n.getName().equals(name))
                            .findFirst()
                            .orElse(null);

                    // A missing name discards the partial path and falls back to the snapshot
                    // list.
                    if (tree == null) {
                        return result;
                    }

                    trees = tree.getStatus();
                    path.add(tree);
                }

                List<NamedEntry> children = storage.listTrees(trees);
                // path begins with the snapshot and holds one entry for each resolved name.
                return new SelectionResult(stats, children, path);
            }
        };
    }
}
