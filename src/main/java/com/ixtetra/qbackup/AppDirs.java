package com.ixtetra.qbackup;

import com.ixtetra.qbackup.util.OperatingSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the per-user application directories for the current platform:
 * - macOS: ~/Library/Application Support
 * - Windows: %APPDATA%
 * - Other: $HOME
 * <p>
 * Evaluated once at class initialisation and exposed as fields so callers can reference them
 * directly (e.g. {@code AppDirs.qbackupDir}).
 */
public class AppDirs {

    /**
     * home is final, but baseDir and qbackupDir are writable by other classes.
     */
    public static final Path home;
    public static Path baseDir;
    public static Path qbackupDir;

    static {
        try {
            String property = System.getProperty("user.home");
            if (property == null) {
                throw new QBackupException(ErrorCode.ERROR_USER_HOME_NOT_FOUND);
            }
            home = Paths.get(property);

            if (OperatingSystem.isWindows()) {
                String appdata = System.getenv("APPDATA");
                if (appdata == null) {
                    throw new QBackupException(ErrorCode.ERROR_APPDATA_FOLDER_NOT_FOUND);
                }
                baseDir = Paths.get(appdata);
                qbackupDir = baseDir.resolve("qBackup");
            } else if (OperatingSystem.isMac()) {
                baseDir = AppDirs.home.resolve("Library/Application Support");
                qbackupDir = baseDir.resolve("qBackup");
            } else {
                // Other platforms.
                baseDir = AppDirs.home;
                qbackupDir = baseDir.resolve(".qBackup");
            }
        } catch (QBackupException exception) {
            // A missing home or APPDATA makes class initialisation fail, so any later use of
            // AppDirs throws.
            throw Errors.unwrap(exception);
        }
    }

}
