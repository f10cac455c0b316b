/*
 * Holds a thread-safe cancel request: cancel sets it, reset clears it, and once it is set
 * throwIfCancelled throws whatever Errors.unwrap returns for a new InterruptedException.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.Errors;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancelFlag {
    private final AtomicBoolean cancelled;

    public CancelFlag() {
        this.cancelled = new AtomicBoolean();
    }

    public void reset() {
        cancelled.set(false);
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void throwIfCancelled() {
        if (cancelled.get()) {
            throw Errors.unwrap(new InterruptedException());
        }
    }
}
