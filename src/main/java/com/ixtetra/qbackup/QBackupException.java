/*
 * Checked exception that tags a failure with an ErrorCode; Errors.toAppException builds these from
 * other throwables and reads the code back through getCode.
 */
package com.ixtetra.qbackup;

/**
 * Application-level exception carrying a typed ErrorCode. See Errors.toAppException for the
 * mapping from lower-level throwables.
 */
public class QBackupException extends Exception {

    private ErrorCode code;

    /**
     * Without a message, getMessage is null and Errors.messageForPath shows the code's own text
     * instead.
     */
    public QBackupException(ErrorCode code) {
        this.code = code;
    }

    public QBackupException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Copies the cause's message, so the cause must not be null.
     */
    public QBackupException(ErrorCode code, Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public QBackupException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

}
