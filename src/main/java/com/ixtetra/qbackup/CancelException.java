/*
 * Unchecked exception that Errors maps to the CANCEL error code.
 */
package com.ixtetra.qbackup;

public final class CancelException extends RuntimeException {

    public CancelException(String message) {
        super(message);
    }

}
