package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.SwiftStorageConfig;

/**
 * OpenStack Swift storage, signed in through Keystone v3.
 */
class SwiftStorage extends SwiftStorageBase {

    /**
     * The thread count sets both the delete parallelism and the connection limit passed to
     * SwiftAuth.connect.
     */
    static SwiftStorage create(int threads, SwiftStorageConfig config) throws QBackupException {
        return new SwiftStorage(
                threads,
                config.getContainerName(),
                config.getPrefix(),
                SwiftAuth.connect(
                        config.getAuthUrl(),
                        config.getProjectId(),
                        config.getRegionId(),
                        config.getUserId(),
                        config.getPassword(),
                        threads));
    }

    private SwiftStorage(
            int threads,
            String containerName,
            String prefix,
            ObjectStoreClient swiftClient) {
        super(threads, containerName, prefix, swiftClient);
    }
}
