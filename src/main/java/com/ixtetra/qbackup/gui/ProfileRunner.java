package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.command.ConnectionOptions;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.gui.sftp.SftpAuthenticator;
import com.ixtetra.qbackup.storage.StorageException;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Strings;

import java.util.Optional;

/**
 * Takes care of some high level prerequisites which are needed before a command can be executed. This involves
 * prompting for the encryption password and authenticating against an sftp storage. The operation is cancelled
 * if the password input or the authentication did not succeed. The password is only prompted for in interactive
 * mode.
 *
 */
class ProfileRunner {

	private final ProfileViewModel viewModel;

	private final Project profile;

	private String password;

	private SftpAuthenticator storageChecker;

	ProfileRunner(ProfileViewModel viewModel, Project profile) {
		this.viewModel = viewModel;
		this.profile = profile;
	}

	/**
	 * A storage access error anywhere in the cause chain is taken as a possibly wrong password, so
	 * the next interactive run asks again.
	 */
	void onError(Throwable ex) {
		if (Errors.findCause(StorageException.class, ex) != null) {
			password = null;
		}
	}

	void release() {
		if (storageChecker != null) {
			storageChecker.cancelAuthentication();
		}
	}

	/**
	 * Prepare the config of a session. The returned config is a copy of the original profile.
	 *
	 * @param interactive whether the encryption password may be prompted for
	 */
	Project prepareConfig(ConnectionOptions options, boolean interactive) {
		// Works on a copy so passwords from options or the prompt never end up in the stored
		// profile.
		Project p = profile.copy();

		ProjectConfig cfg = p.getConfig();
		// An explicit password from the options wins and suppresses the prompt.
		if (options != null && options.getEncryptionPassword() != null) {
			cfg.setEncryptionPassword(options.getEncryptionPassword());
		}
		// Non-interactive runs skip the prompt and return the config even if encryption is on and
		// no password is set.
		if (interactive && cfg.getEncrypt() && Strings.isEmpty(cfg.getEncryptionPassword())) {
			if (!askPassword(p)) {
				return null;
			}
		}
		// Authentication happens after the password step, so cancelling the password dialog never
		// opens an sftp connection.
		if (cfg.getStorageConfig() instanceof SftpConfig) {
			if (!checkStorage(p)) {
				return null;
			}
		}
		return p;
	}

	/**
	 * Prompt for the encryption password unless one was already entered, and set it on the config of the given
	 * copy. The entered password is kept until a storage access error occurs.
	 *
	 * @return whether a password was specified
	 */
	private boolean askPassword(Project p) {
		if (password == null) {
			PasswordDialog d = new PasswordDialog(viewModel.getWindow());
			Optional<String> res = d.showAndWait();
			if (!res.isPresent()) {
				return false;
			}
			password = res.get();
		}
		p.getConfig().setEncryptionPassword(password);
		return true;
	}

	/**
	 * Check if the sftp storage can be authenticated against.
	 * 
	 * @return whether the storage is authenticated and therefore usable
	 */
	private boolean checkStorage(Project p) {
		if (storageChecker == null) {
			storageChecker = new SftpAuthenticator(viewModel);
		}
		SftpConfig sc = (SftpConfig) p.getConfig().getStorageConfig();
		return storageChecker.authenticate(sc);
	}
}
