/*
 * Signals that an SFTP host key was refused, keeping the server's HostKey so a caller can inspect
 * it or pass it to SftpClient.appendKnownHost.
 */
package com.ixtetra.qbackup.l.sftp;

import com.jcraft.jsch.HostKey;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

public class HostKeyAuthException extends QBackupException
{
    private final HostKey hostKey;

    public HostKeyAuthException(final HostKey hostKey, final String reason)
    {
        super(ErrorCode.ERROR_STORAGE_SFTP_AUTH, reason);
        this.hostKey = hostKey;
    }

    public HostKey getHostKey()
    {
        return this.hostKey;
    }
}
