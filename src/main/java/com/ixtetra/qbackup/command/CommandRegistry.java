/*
 * Maps the first command-line word to a command: each enum constant pairs a CLI name with a
 * factory for the command and a factory for an empty options object. createCommand strips the name
 * and hands the remaining arguments to the chosen command, while the help command uses the name
 * list and the empty options objects to print usage. The name lookup table is built once, when the
 * enum is loaded.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommandRegistry {
    /**
     * To add a command, add a constant here; the lookup table, the help listing and the usage
     * output all pick it up through values().
     */
    enum CommandType {
        HELP("help") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new HelpCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new HelpCommand.HelpOptions();
            }
        },
        CREATE_PROJECT("create-project") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new CreateProjectCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new CreateProjectCommand.CreateProjectOptions();
            }
        },
        BACKUP("backup") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new BackupCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new BackupCommand.BackupOptions();
            }
        },
        LIST_BACKUP("list-backup") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new ListBackupCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new ListBackupCommand.ListBackupOptions();
            }
        },
        RESTORE("restore") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new RestoreCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new RestoreCommand.RestoreOptions();
            }
        },
        UPDATE_HISTORY("update-history") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new UpdateHistoryCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new UpdateHistoryCommand.UpdateHistoryOptions();
            }
        },
        REGISTER_LICENSE_KEY("register-license-key") {
            @Override
            BaseCommand createCommand(String[] args) throws QBackupException {
                return new RegisterLicenseKeyCommand(args);
            }

            @Override
            CommonOptions createOptions() {
                return new RegisterLicenseKeyCommand.RegisterLicenseKeyOptions();
            }
        };

        private static final Map<String, CommandType> commandsByName;

        static {
            // Keys are the hyphenated CLI words, not the enum constant names, so "list-backup"
            // finds LIST_BACKUP while "LIST_BACKUP" finds nothing.
            commandsByName = new HashMap<>();
            for (CommandType commandType : values()) {
                commandsByName.put(commandType.name, commandType);
            }
        }

        private final String name;

        CommandType(String name) {
            this.name = name;
        }

        /**
         * Returns null for an unknown or null name; callers test for null rather than catching an
         * exception.
         */
        public static CommandType fromName(String name) {
            return commandsByName.get(name);
        }

        public String getName() {
            return name;
        }

        abstract BaseCommand createCommand(String[] args) throws QBackupException;

        /**
         * Options built here are never parsed, so their fields keep their defaults; they only give
         * args4j the annotations it needs when it prints usage.
         */
        abstract CommonOptions createOptions();
    }

    public static BaseCommand createCommand(String[] args) throws QBackupException {
        if (args.length > 0) {
            final String commandName = args[0];
            CommandType commandType = CommandType.fromName(commandName);
            if (commandType != null) {
                // For example, ["backup", "--project", "p"] selects BACKUP and passes
                // ["--project", "p"], so the command name never reaches the option parser.
                return commandType.createCommand(Arrays.copyOfRange(args, 1, args.length));
            }
        }
        // Empty or unknown input falls through to help with the arguments untouched: [] prints the
        // general usage, while ["foo"] leaves "foo" as the help topic, which help reports as not a
        // command.
        return new HelpCommand(args);
    }

    static List<String> listCommandNames() {
        return Stream.of(CommandType.values())
            .map(CommandType::getName)
            .collect(Collectors.toList());
    }

    static boolean isCommandName(String value) {
        return CommandType.fromName(value) != null;
    }

    static CommonOptions getCommandOptions(String command) {
        CommandType commandType = CommandType.fromName(command);
        if (commandType == null) {
            return null;
        }
        return commandType.createOptions();
    }
}
