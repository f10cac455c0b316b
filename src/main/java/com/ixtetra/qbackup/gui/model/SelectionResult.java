package com.ixtetra.qbackup.gui.model;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.storage.StorageSpec;

import java.util.List;

/**
 * Immutable holder for a storage spec with the listed entries and the path of entries leading to
 * them. The lists are stored as given, not copied.
 */
public class SelectionResult {

   private final StorageSpec spec;
   private final List<? extends BaseEntry> entries;
   private final List<BaseEntry> path;

   public SelectionResult(StorageSpec spec,
                          List<? extends BaseEntry> entries,
                          List<BaseEntry> path) {
      this.entries = entries;
      this.path = path;
      this.spec = spec;
   }

   public StorageSpec getSpec() {
      return spec;
   }

   public List<? extends BaseEntry> getEntries() {
      return entries;
   }

   public List<BaseEntry> getPath() {
      return path;
   }
}
