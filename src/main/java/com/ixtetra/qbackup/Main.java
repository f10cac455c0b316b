/*
 * Entry point that parses arguments into a command, configures logging from its common options,
 * opens the command's workspace and executes the command. Any throwable is turned into a user
 * message that is logged with its stack trace and printed to stderr, ending with exit status 1;
 * normal completion exits with 0.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.command.BaseCommand;
import com.ixtetra.qbackup.command.CommandRegistry;
import com.ixtetra.qbackup.command.CommonOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

    private Main() {
    }

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        try {
            BaseCommand command = CommandRegistry.createCommand(args);
            CommonOptions options = command.getOptions();
            LoggingConfigurator.init(options.getLogLevel(), options.getLogFile(), options.getLogVerbose());
            run(command);
        } catch (Throwable throwable) {
            String msg = Errors.userMessage(throwable);
            log.error(msg);
            log.error("", throwable);
            System.err.println(msg);
            System.exit(1);
        }
        System.exit(0);
    }

    public static void run(BaseCommand command) throws QBackupException {
        // Opening checks that the path is absolute and pushes the workspace's proxy settings into
        // JVM system properties before the command runs.
        Workspace.open(command.getWorkspacePath());
        command.execute();
    }

}
