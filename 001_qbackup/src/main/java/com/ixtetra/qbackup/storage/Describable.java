package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;

interface Describable {

    /**
     * The flag chooses between a local and a non-local form of the description; building it may
     * throw QBackupException.
     */
    public String describe(boolean local) throws QBackupException;
}
