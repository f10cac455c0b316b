/*
 * Signals malformed serialized data. Every instance carries the shared invalid-format message from
 * ErrorCode, with an optional underlying cause.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.ErrorCode;

public class FormatException extends Exception {
    private static final String MESSAGE_INVALID_FORMAT = ErrorCode.ErrorMessage.ERROR_MESSAGE_INVALID_FORMAT.toString();
    public FormatException() {
        super(MESSAGE_INVALID_FORMAT);
    }

    public FormatException(Throwable cause) {
        super(MESSAGE_INVALID_FORMAT, cause);
    }
}
