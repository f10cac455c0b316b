/*
 * Holds the options that every command accepts and parses them with args4j. Subclasses add their
 * own annotated fields and call the parsing constructor, while the no-argument constructor leaves
 * the defaults in place for usage printing.
 */
package com.ixtetra.qbackup.command;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

@SuppressWarnings("WeakerAccess")
public class CommonOptions {
    @Argument
    private List<String> arguments = new ArrayList<>();

    @Option(
        name = "--log-level",
        usage = "The log level",
        metaVar = "<value>",
        hidden = true)
    private String logLevel;

    @Option(
        name = "--log-file",
        usage = "The log file path",
        metaVar = "<value>",
        hidden = true)
    private String logFile;

    @Option(
        name = "--log-verbose",
        usage = "Output verbose log",
        hidden = true)
    private boolean logVerbose;

    @Option(
        name = "--hide",
        usage = "Launch the qBackup hidden",
        hidden = true)
    private boolean hide;

    @Option(
        name = "--workspace",
        usage = "The absolute path to workspace folder",
        metaVar = "<value>",
        hidden = true)
    private String workspace;

    public CommonOptions() {
    }

    public CommonOptions(String[] args) throws QBackupException {
        // The parser is built over this object, so it also sees the annotated fields of the
        // runtime subclass. Because super(args) runs before a subclass's field initializers, a
        // subclass option field given an initializer would overwrite the parsed value.
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            // Unknown options, missing required options and values of the wrong type all surface
            // as the same CLI parse error code.
            throw new QBackupException(ErrorCode.ERROR_CLI_PARSE_ERROR, e);
        }
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getLogFile() {
        return logFile;
    }

    public boolean getLogVerbose() {
        return logVerbose;
    }

    public boolean getHide() {
        return hide;
    }

    public String getWorkspace() {
        return workspace;
    }
}
