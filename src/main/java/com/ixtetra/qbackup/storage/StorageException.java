/*
 * QBackupException subtype for storage failures, built from an ErrorCode plus either a message or
 * a cause.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

public class StorageException extends QBackupException {

    public StorageException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public StorageException(ErrorCode code, Throwable cause) {
        super(code, cause);
    }

}
