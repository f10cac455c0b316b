/*
 * Pairs a JavaFX Worker.State with an optional error, for reporting how a background task ended.
 */
package com.ixtetra.qbackup.gui.model;

import javafx.concurrent.Worker;

public class WorkerState {

   private final Worker.State state;

   private final Throwable error;

   public WorkerState(Worker.State state, Throwable error) {
      this.state = state;
      this.error = error;
   }

   public Worker.State getState() {
      return state;
   }

   public Throwable getError() {
      return error;
   }
}
