package com.ixtetra.qbackup.gui.model;

import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.storage.StorageSpec;

import java.util.List;

/**
 * Immutable holder for a storage root with its included and excluded entries. The lists are stored
 * as given, not copied.
 */
public class SelectionResult {

   private final StorageSpec root;
   private final List<? extends BaseEntry> included;
   private final List<BaseEntry> excluded;

   public SelectionResult(StorageSpec root,
                          List<? extends BaseEntry> included,
                          List<BaseEntry> excluded) {
      this.included = included;
      this.excluded = excluded;
      this.root = root;
   }

   public StorageSpec getRoot() {
      return root;
   }

   public List<? extends BaseEntry> getIncluded() {
      return included;
   }

   public List<BaseEntry> getExcluded() {
      return excluded;
   }
}
