/*
 * Holds an operation's text result with an optional error. PathField treats a null error as
 * success and uses the text, and otherwise shows the error.
 */
package com.ixtetra.qbackup.gui.model;

public class TextOutcome {

   private final String text;

   private final Throwable error;

   public TextOutcome(String text, Throwable error) {
      this.text = text;
      this.error = error;
   }

   public String getText() {
      return text;
   }

   public Throwable getError() {
      return error;
   }
}
