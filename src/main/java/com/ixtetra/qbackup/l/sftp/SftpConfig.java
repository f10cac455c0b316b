/*
 * Settings that SftpChannelPool reads when building JSch and opening each session; an empty or
 * null key path, host-key-checking value or known-hosts path is skipped.
 */
package com.ixtetra.qbackup.l.sftp;

public interface SftpConfig
{
    public String getHost();

    public int getPort();

    public String getUser();

    public String getPrivateKeyPath();

    public String getPassword();

    public String getPassphrase();

    public String getStrictHostKeyChecking();

    public String getKnownHostsPath();
}
