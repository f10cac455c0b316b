package com.ixtetra.qbackup.gui.model;

/**
 * Immutable changed-flag result with an optional error.
 */
public class FlagOutcome {

   private final boolean changed;

   private final Throwable error;

   public FlagOutcome(boolean changed, Throwable error) {
      this.changed = changed;
      this.error = error;
   }

   public boolean isChanged() {
      return changed;
   }

   public Throwable getError() {
      return error;
   }
}
