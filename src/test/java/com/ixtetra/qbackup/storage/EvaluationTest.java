/*
 * Checks that checkEvaluation accepts storage created 29 days ago and rejects storage created 31
 * days ago with the evaluation expired code. A license record is saved in the workspace first, so
 * the rejection happens even with that file present.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LicenseRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class EvaluationTest {

    @TempDir
    Path workspace;

    static StorageSpec createdDaysAgo(int days) {
        // The creation time is now minus the given days; for 31 days that is 2,678,400,000 ms
        // earlier.
        long created = System.currentTimeMillis() - Duration.ofDays(days).toMillis();
        return new StorageSpec(1, 0, Digest.random(), created, 1 << 20, true, false, null);
    }

    @Test
    void storageOlderThanThirtyDaysNeedsALicence() throws Exception {
        LicenseManager.saveLicense(new LicenseRecord("id", "key"), workspace.resolve("license.xml"));

        BackupStorage.checkEvaluation(createdDaysAgo(29), workspace);
        QBackupException expired = assertThrows(QBackupException.class,
            () -> BackupStorage.checkEvaluation(createdDaysAgo(31), workspace));
        assertEquals(ErrorCode.ERROR_STORAGE_EVALUATION_EXPIRED, expired.getCode());
    }
}
