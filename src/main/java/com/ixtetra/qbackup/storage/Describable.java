package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;

interface Describable {

    /**
     * The flag drops a cached token and signs in again; without it a cached token is returned
     * as is. Signing in may throw QBackupException.
     */
    public String getAuthToken(boolean forceRefresh) throws QBackupException;
}
