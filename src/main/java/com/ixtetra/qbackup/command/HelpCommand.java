/*
 * Prints usage text. With no topic or the topic "help", it lists every registered command name;
 * for a known command, it prints that command's options as args4j renders them; for anything else,
 * it prints a pointer back to help.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.QBackupException;

import org.kohsuke.args4j.CmdLineParser;

public class HelpCommand extends BaseCommand {
    private static final String CLI_NAME = "qbackupc";

    private final CommonOptions options;

    private final String commandName;

    public HelpCommand(String[] args) throws QBackupException {
        options = new CommonOptions(args);
        // The first word is the topic. For "help backup" the registry strips "help", so the topic
        // is "backup"; for unknown input such as "foo", the whole argument list arrives and "foo"
        // itself becomes the topic.
        commandName = args.length == 0 ? null : args[0];
    }

    @Override
    public CommonOptions getOptions() {
        return options;
    }

    @Override
    public void execute() throws QBackupException {
        if (commandName == null || CommandRegistry.CommandType.HELP.getName().equals(commandName)) {
            printGeneralUsage();
        } else {
            if (CommandRegistry.isCommandName(commandName)) {
                CommonOptions options = CommandRegistry.getCommandOptions(commandName);
                printCommandUsage(commandName, options);
            } else {
                System.out.format("%s: '%s' is not a %s command. See '%s help'.%n", CLI_NAME, commandName, CLI_NAME, CLI_NAME);
            }
        }
    }

    private static void printGeneralUsage() {
        System.out.format("Usage: %s COMMAND [options]%n", CLI_NAME);
        System.out.println();
        System.out.format("The %s commands are:%n", CLI_NAME);
        CommandRegistry.listCommandNames().forEach(c -> System.out.format("  %s%n", c));
        System.out.println();
        System.out.format("See '%s help COMMAND' for more information on a specific command.%n", CLI_NAME);
    }

    private static void printCommandUsage(String commandName, Object options) {
        // The options object is a fresh, unparsed instance from the registry, so the parser only
        // reads its annotations; options marked hidden are left out of the printed list.
        CmdLineParser parser = new CmdLineParser(options);

        System.out.format("Usage: %s %s [options]%n", CLI_NAME, commandName);
        System.out.println();
        System.out.format("The %s options are:%n", commandName);
        parser.printUsage(System.out);
    }

    @SuppressWarnings("unused")
    static class HelpOptions extends CommonOptions {
        public HelpOptions() {
        }
    }
}
