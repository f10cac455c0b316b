package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.LicenseRecord;
import com.ixtetra.qbackup.util.XmlStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, writes and deletes the license file (license.xml in the workspace folder).
 * <p>
 * The scheme that checks a license key is not part of these sources and is not invented here:
 * {@link #isValidKey} refuses every key. So {@link #hasValidLicense} is always false, and the
 * evaluation check in BackupStorage.checkEvaluation stays in force.
 */
public final class LicenseManager {

    private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class);

    private static final String LICENSE_FILE_NAME = "license.xml";

    private LicenseManager() {
    }

    public static void saveLicense(LicenseRecord license, Path file) throws QBackupException {
        try {
            XmlStore.save(license, file);
        } catch (QBackupException e) {
            // The file path is added to the error so the message names the file that could not be
            // saved.
            throw new QBackupException(ErrorCode.ERROR_LICENSE_KEY_SAVE, file.toString(), e);
        }
    }

    /**
     * Returns null when there is no license file, or when it cannot be read.
     */
    public static LicenseRecord loadLicense(Path file) {
        // A missing file is the normal unlicensed case and is not logged; only a failed read is.
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return XmlStore.load(file, LicenseRecord.class);
        } catch (QBackupException e) {
            logger.warn("Unable to load {}", file, e);
            return null;
        }
    }

    public static void deleteLicense(Path file) throws QBackupException {
        try {
            // deleteIfExists makes removing an absent license a no-op rather than an error.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_LICENSE_KEY_DELETE, file.toString(), e);
        }
    }

    /**
     * Always false: the key-check scheme is not known (see the class comment).
     */
    public static boolean isValidKey(String id, String key) {
        return false;
    }

    public static boolean hasValidLicense(Path workspaceDir) {
        LicenseRecord license = loadLicense(workspaceDir.resolve(LICENSE_FILE_NAME));
        // loadLicense gives null for a missing or unreadable file, and that counts as no license.
        return license != null && isValidKey(license.getId(), license.getLicenseKey());
    }
}
