package com.ixtetra.qbackup.gui.model;

/**
 * Immutable boolean result with an optional error.
 */
public class BooleanOutcome {

   private final boolean success;

   private final Throwable error;

   public BooleanOutcome(boolean success, Throwable error) {
      this.success = success;
      this.error = error;
   }

   public boolean isSuccess() {
      return success;
   }

   public Throwable getError() {
      return error;
   }
}
