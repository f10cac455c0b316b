/*
 * Stores a license ID and key in the workspace's license file and confirms on standard output. No
 * project is involved: only the workspace folder, taken from --workspace or the default, is
 * opened, and both required values go unchanged to the license manager.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.config.LicenseRecord;
import com.ixtetra.qbackup.storage.LicenseManager;

import java.nio.file.Path;

import org.kohsuke.args4j.Option;

class RegisterLicenseKeyCommand extends BaseCommand {
    private final RegisterLicenseKeyOptions options;

    /**
     * Parsing fails here when --id or --license-key is missing.
     */
    public RegisterLicenseKeyCommand(String[] args) throws QBackupException {
        options = new RegisterLicenseKeyOptions(args);
    }

    @Override
    public CommonOptions getOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        Workspace workspace = Workspace.open(getWorkspacePath());

        Path filePath = workspace.getLicenseFile();
        LicenseRecord record = new LicenseRecord(options.getId(), options.getLicenseKey());

        // The confirmation comes only after saveLicense returns; if it throws, nothing is printed.
        LicenseManager.saveLicense(record, filePath);

        System.out.println("License key was registered");
    }

    @SuppressWarnings("unused")
    static class RegisterLicenseKeyOptions extends CommonOptions {
        @Option(
            name = "--id",
            usage = "The ID",
            metaVar = "<value>",
            required = true)
        private String id;

        @Option(
            name = "--license-key",
            usage = "The license key",
            metaVar = "<value>",
            required = true)
        private String licenseKey;

        public RegisterLicenseKeyOptions() {
        }

        public RegisterLicenseKeyOptions(String[] args) throws QBackupException {
            super(args);
        }

        public String getId() {
            return id;
        }

        public String getLicenseKey() {
            return licenseKey;
        }
    }
}
