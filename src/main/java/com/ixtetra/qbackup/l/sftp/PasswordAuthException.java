/*
 * Signals that password authentication cannot go on: the pool's UserInfo throws it when no
 * password is configured or a second prompt comes, and getUserName reports the session's user.
 */
package com.ixtetra.qbackup.l.sftp;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

public class PasswordAuthException extends QBackupException
{
    private final String userName;

    public PasswordAuthException(final String userName, final String reason)
    {
        super(ErrorCode.ERROR_STORAGE_SFTP_AUTH, reason);
        this.userName = userName;
    }

    public String getUserName()
    {
        return this.userName;
    }
}
