/*
 * Drives an interactive SFTP connection test on the JavaFX thread and copies the credentials that
 * result back into a profile's SFTP configuration. authenticate copies the configuration into
 * fields, then startConnection runs a ConnectionTestTask behind a modal wait dialog. On failure,
 * processFailure may show a host key, login or passphrase prompt, update the fields and start a
 * new attempt from inside the failure handler. Each wait dialog blocks in showAndWait, so
 * authenticate resumes only after the whole chain of attempts ends, and then reads
 * activeCredentials or pendingCredentials. The credentials, the known hosts path and a reused
 * successful configuration persist between calls on one instance.
 */
package com.ixtetra.qbackup.gui.sftp;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.UiHelper;
import com.ixtetra.qbackup.gui.controls.AlertDialog;
import com.ixtetra.qbackup.gui.tasks.ConnectionTestTask;
import com.ixtetra.qbackup.l.sftp.HostKeyAuthException;
import com.ixtetra.qbackup.l.sftp.PassphraseAuthException;
import com.ixtetra.qbackup.l.sftp.PasswordAuthException;
import com.ixtetra.qbackup.l.sftp.SftpClient;
import com.ixtetra.qbackup.l.sftp.SftpConfig;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SftpAuthenticator implements UiHelper {

    private static final Logger logger = LoggerFactory.getLogger(SftpAuthenticator.class);

    @Override
    public String getKeyPrefix() {
        return "sftp.SftpAuthenticator.";
    }

    private final ProfileViewModel view;

    // configuration copy
    private String host;
    private int port;
    private String privateKeyPath;
    private String strictHostKeyChecking;
    /**
     * Defaults to the profile manager's known hosts file in the constructor; a non-null path from
     * a configuration replaces it for this call and later ones.
     */
    private String knownHostsPath;

    // flow state
    private Credentials credentials;
    /**
     * Non-null only while a test runs; finishConnection clears it, so cancelConnect then does
     * nothing.
     */
    private ConnectionTestTask connectTask;

    /**
     * The wait dialog that is currently open, or null once closeWaitDialog has run.
     */
    private Alert alert;

    // outcome to return
    private SftpConfig activeCredentials;
    /**
     * Holds a failed attempt's snapshot and is cleared when an attempt succeeds, is cancelled, or
     * its prompt is cancelled; a non-null value still makes authenticate return true.
     */
    private SftpConfig pendingCredentials;

    /**
     * Type of the error whose prompt ran last; the same type failing again right after is shown as
     * an error instead of prompting again. It is reset in authenticate before each chain of
     * attempts.
     */
    private Class<? extends QBackupException> lastHandledType;

    public SftpAuthenticator(ProfileViewModel view) {
        this.view = view;
        knownHostsPath = view.getProfileManager().getKnownHostsFile().toString();
    }

    /**
     * Returns true when the final attempt succeeded or failed without a cancelled prompt, after
     * copying that attempt's values into config; returns false when the wait dialog or a prompt
     * was cancelled.
     */
    public boolean authenticate(com.ixtetra.qbackup.config.SftpConfig config) {
        // Once a connection has succeeded, later calls reuse it without testing again, unless it
        // took a host key accepted for that time only: then the key is asked for again.
        if (activeCredentials != null
                && Objects.equals(activeCredentials.getStrictHostKeyChecking(), config.getStrictHostKeyChecking())) {
            copyCredentials(activeCredentials, config);
            return true;
        }

        // copy configuration parameters
        host = config.getHost();
        port = config.getPort();
        privateKeyPath = config.getPrivateKeyPath();
        strictHostKeyChecking = config.getStrictHostKeyChecking();
        String path = config.getKnownHostsPath();
        if (path != null) {
            knownHostsPath = path;
        }

        // Created only on the first call, so the user, password and passphrase entered in prompts
        // override the configuration's values on every later call of this instance.
        if (credentials == null) {
            credentials = new Credentials(config.getUser(), config.getPassword(), config.getPassphrase());
        }

        lastHandledType = null;
        startConnection();

        if (activeCredentials != null) {
            copyCredentials(activeCredentials, config);
            return true;
        }

        if (pendingCredentials != null) {
            copyCredentials(pendingCredentials, config);
            return true;
        }

        return false;
    }

    /**
     * Copies every stored value except host and port, which target keeps as they are.
     */
    private static void copyCredentials(SftpConfig stored, com.ixtetra.qbackup.config.SftpConfig target) {
        target.setUser(stored.getUser());
        target.setPassword(stored.getPassword());
        target.setPrivateKeyPath(stored.getPrivateKeyPath());
        target.setPassphrase(stored.getPassphrase());
        target.setStrictHostKeyChecking(stored.getStrictHostKeyChecking());
        target.setKnownHostsPath(stored.getKnownHostsPath());
    }

    /**
     * Cancels the running test, if any; its cancelled handler clears both outcomes, so a blocked
     * authenticate call then returns false.
     */
    public void cancelAuthentication() {
        cancelConnect();
    }

    private void startConnection() {
        logger.debug("");

        // snapshot of the current values, so later prompts do not alter this attempt's configuration
        String currentHost = host;
        int currentPort = port;
        String currentUser = credentials.getUser();
        String currentPassword = credentials.getPassword();
        String currentPrivateKeyPath = privateKeyPath;
        String currentPassphrase = credentials.getPassphrase();
        String currentStrictHostKeyChecking = strictHostKeyChecking;
        String currentKnownHostsPath = knownHostsPath;

        // This snapshot is what the test connects with, and it later becomes activeCredentials or
        // pendingCredentials.
        SftpConfig stored = new SftpConfig() {
            @Override
            public String getHost() {
                return currentHost;
            }

            @Override
            public int getPort() {
                return currentPort;
            }

            @Override
            public String getUser() {
                return currentUser;
            }

            @Override
            public String getPassword() {
                return currentPassword;
            }

            @Override
            public String getPrivateKeyPath() {
                return currentPrivateKeyPath;
            }

            @Override
            public String getPassphrase() {
                return currentPassphrase;
            }

            @Override
            public String getStrictHostKeyChecking() {
                return currentStrictHostKeyChecking;
            }

            @Override
            public String getKnownHostsPath() {
                return currentKnownHostsPath;
            }
        };

        // A new service is built for each attempt, because each retry captures its own snapshot.
        connectTask = new ConnectionTestTask(stored);
        // Each handler calls finishConnection first, so the task's handlers are detached and the
        // running flag is cleared before any prompt or retry.
        connectTask.setOnSucceeded(event -> {
            finishConnection();
            activeCredentials = stored;
            pendingCredentials = null;
        });
        connectTask.setOnCancelled(event -> {
            finishConnection();
            activeCredentials = null;
            pendingCredentials = null;
        });
        connectTask.setOnFailed(event -> {
            finishConnection();
            activeCredentials = null;
            pendingCredentials = stored;

            Throwable error = event.getSource().getException();

            AuthOutcome outcome;
            // processFailure can throw while writing the known hosts file; the original connection
            // error is then shown instead.
            try {
                outcome = processFailure(error);
            }
            catch (QBackupException e) {
                view.handleError(error, false);
                return;
            }

            // Example: a wrong password entered twice in a row gives ALREADY_PROCESSED on the
            // second failure, so the error is shown and authenticate returns true with that failed
            // snapshot.
            if (outcome == AuthOutcome.NOT_PROCESSED || outcome == AuthOutcome.ALREADY_PROCESSED) {
                view.handleError(error, false);
            }
            else if (outcome == AuthOutcome.CANCELLED) {
                // Clearing it makes authenticate return false.
                pendingCredentials = null;
            }
            else {
                // Retries with the updated fields from inside this handler, so nested wait dialogs
                // stack on the call stack until an attempt ends without a retry.
                startConnection();
            }
        });

        view.connectionTestRunningProperty().set(true);
        // Blocks here until the dialog closes.
        showWaitDialog();
    }

    /**
     * Handlers are detached so the cancel issued after the dialog closes cannot trigger them;
     * closing the dialog is queued with runLater rather than done inside the handler.
     */
    private void finishConnection() {
        connectTask.setOnSucceeded(null);
        connectTask.setOnCancelled(null);
        connectTask.setOnFailed(null);
        connectTask = null;
        view.connectionTestRunningProperty().set(false);
        Platform.runLater(this::closeWaitDialog);
    }

    private void cancelConnect() {
        if (connectTask != null) {
            logger.debug("");
            connectTask.cancel();
        }
    }

    private void showWaitDialog() {
        // Kept locally because finishConnection nulls connectTask before showAndWait returns.
        ConnectionTestTask task = connectTask;

        alert = new AlertDialog(Alert.AlertType.NONE);
        alert.initOwner(view.getWindow());
        alert.setHeaderText(translateWithPrefix("connecting.message"));
        alert.getButtonTypes().setAll(new ButtonType(translateWithPrefix("connecting.cancelButton"), ButtonBar.ButtonData.CANCEL_CLOSE));
        // The test starts as the dialog is shown, so its handlers run while showAndWait below is
        // blocking.
        alert.setOnShowing(event -> task.start());
        alert.showAndWait();
        // Stops the test when the user closes the dialog with Cancel; after a normal finish the
        // handlers are already detached, so none of this class's handlers run.
        task.cancel();
    }

    private void closeWaitDialog() {
        if (alert != null) {
            alert.close();
            alert = null;
        }
    }

    /**
     * Checks for host key, then password, then passphrase failures; the first handler that
     * recognises the error decides the outcome, and a null error never leads to a prompt.
     */
    private AuthOutcome processFailure(Throwable error) throws QBackupException {
        if (error == null) {
            return AuthOutcome.NOT_PROCESSED;
        }

        AuthOutcome outcome;

        outcome = handleHostKey(error);
        if (outcome != AuthOutcome.NOT_PROCESSED) {
            return outcome;
        }

        outcome = handleLoginPrompt(error);
        if (outcome != AuthOutcome.NOT_PROCESSED) {
            return outcome;
        }

        outcome = handlePassphrasePrompt(error);
        if (outcome != AuthOutcome.NOT_PROCESSED) {
            return outcome;
        }

        return AuthOutcome.NOT_PROCESSED;
    }

    private AuthOutcome handleHostKey(Throwable error) throws QBackupException {
        HostKeyAuthException e = Errors.findCause(HostKeyAuthException.class, error);
        if (e == null) {
            return AuthOutcome.NOT_PROCESSED;
        }
        if (HostKeyAuthException.class.equals(lastHandledType)) {
            return AuthOutcome.ALREADY_PROCESSED;
        }
        logger.debug("");

        Alert alert = new AlertDialog(Alert.AlertType.CONFIRMATION);
        alert.initOwner(view.getWindow());
        alert.setHeaderText(e.getMessage());

        ButtonType okBtn = new ButtonType(translateWithPrefix("hostKeyPrompt.yesButton"));
        ButtonType okCacheBtn = new ButtonType(translateWithPrefix("hostKeyPrompt.yesCacheButton"));
        ButtonType cancelBtn = new ButtonType(translateWithPrefix("hostKeyPrompt.notButton"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(okBtn, okCacheBtn, cancelBtn);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == okBtn) {
            // Turns off host-key checking for the following attempts and the run of this call
            // only; the next call asks again. Nothing is stored.
            strictHostKeyChecking = "no";
        }
        else if (result.get() == okCacheBtn) {
            // Adds the offered key to the known hosts file so later connections accept it, while
            // host-key checking stays as configured; a QBackupException from the write propagates
            // to the failure handler.
            SftpClient.appendKnownHost(Paths.get(knownHostsPath), e.getHostKey());
        }
        else {
            // Any other choice, including the cancel button, ends the chain.
            return AuthOutcome.CANCELLED;
        }

        // Recorded only for accepted prompts, because a cancelled prompt ends the chain anyway.
        lastHandledType = HostKeyAuthException.class;
        return AuthOutcome.PROCESSED;
    }

    private AuthOutcome handleLoginPrompt(Throwable error) {
        PasswordAuthException e = Errors.findCause(PasswordAuthException.class, error);
        if (e == null) {
            return AuthOutcome.NOT_PROCESSED;
        }
        if (PasswordAuthException.class.equals(lastHandledType)) {
            return AuthOutcome.ALREADY_PROCESSED;
        }
        logger.debug("");

        // Cleared before the dialog, so a cancelled prompt leaves no rejected password in the kept
        // credentials for later calls.
        credentials.setPassword(null);
        // The dialog is prefilled with the user name taken from the error.
        SftpLoginDialog dialog = new SftpLoginDialog(view.getWindow(), e.getUserName());
        Optional<Credentials> result = dialog.showAndWait();
        if (result.isPresent()) {
            Credentials values = result.get();
            credentials.setUser(values.getUser());
            credentials.setPassword(values.getPassword());
        }
        else {
            return AuthOutcome.CANCELLED;
        }

        lastHandledType = PasswordAuthException.class;
        return AuthOutcome.PROCESSED;
    }

    private AuthOutcome handlePassphrasePrompt(Throwable error) {
        PassphraseAuthException e = Errors.findCause(PassphraseAuthException.class, error);
        if (e == null) {
            return AuthOutcome.NOT_PROCESSED;
        }
        if (PassphraseAuthException.class.equals(lastHandledType)) {
            return AuthOutcome.ALREADY_PROCESSED;
        }
        logger.debug("");

        // Cleared first for the same reason as the password, so a cancelled prompt keeps no
        // rejected passphrase.
        credentials.setPassphrase(null);
        SftpPassphraseDialog dialog = new SftpPassphraseDialog(view.getWindow(), e.getMessage());
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            credentials.setPassphrase(result.get());
        }
        else {
            return AuthOutcome.CANCELLED;
        }

        lastHandledType = PassphraseAuthException.class;
        return AuthOutcome.PROCESSED;
    }

    /**
     * PROCESSED leads to a retry, CANCELLED ends the chain without a result, and the other two
     * show the error.
     */
    private enum AuthOutcome {
        PROCESSED,
        NOT_PROCESSED,
        CANCELLED,
        ALREADY_PROCESSED
    }
}
