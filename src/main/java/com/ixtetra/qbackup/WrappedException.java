/*
 * Unchecked carrier for checked throwables; Errors.toChecked recovers the cause later.
 */
package com.ixtetra.qbackup;

public class WrappedException extends RuntimeException {

    public WrappedException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }

}
