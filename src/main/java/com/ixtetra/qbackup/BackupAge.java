/*
 * Reports whether a storage spec's timestamp lies no more than a fixed number of milliseconds
 * before now.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.storage.StorageSpec;

import java.time.Instant;

public class BackupAge {

    public static boolean isRecent(StorageSpec spec) {
        return Instant.now().toEpochMilli() - spec.getTimestamp() <= 2592000000L;
    }

}
