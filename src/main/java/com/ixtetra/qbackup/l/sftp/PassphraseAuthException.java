/*
 * Signals that key-passphrase authentication cannot go on: the pool's UserInfo throws it when no
 * passphrase is set or the passphrase is asked for twice.
 */
package com.ixtetra.qbackup.l.sftp;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

public class PassphraseAuthException extends QBackupException
{
    private final String userName;

    public PassphraseAuthException(final String userName, final String reason)
    {
        super(ErrorCode.ERROR_STORAGE_SFTP_AUTH, reason);
        this.userName = userName;
    }
}
