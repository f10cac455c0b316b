/*
 * Immutable pair of a cancelled flag and an optional error.
 */
package com.ixtetra.qbackup.gui.model;

/**
 * Immutable cancelled-flag result with an optional error.
 */
public class FlagOutcome {

   private final boolean cancelled;

   /**
    * A null error means none occurred.
    */
   private final Throwable error;

   public FlagOutcome(boolean cancelled, Throwable error) {
      this.cancelled = cancelled;
      this.error = error;
   }

   public boolean isCancelled() {
      return cancelled;
   }

   public Throwable getError() {
      return error;
   }
}
