/*
 * Plugs into Logback so that logging starts switched off and is enabled only on request. configure
 * sets the root logger to OFF when Logback initialises; init, called later with command-line
 * options, resets the context and attaches one pattern-encoded appender, writing to a file when
 * its parent directories can be created and to the console otherwise. The verbose flag chooses
 * between configuring the root logger and only the "com.ixtetra" logger.
 */
package com.ixtetra.qbackup;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.spi.ContextAwareBase;

import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.LoggerFactory;

public class LoggingConfigurator extends ContextAwareBase implements Configurator {

    private static final Level defaultLevel = Level.OFF;

    @Override
    public void configure(LoggerContext context) {
        context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME).setLevel(defaultLevel);
    }

    public static void init(String levelName, String file, boolean verbose) {
        // With no level name the OFF level from configure stays in force and nothing is logged.
        if (Strings.isNullOrEmpty(levelName)) {
            return;
        }

        // Unrecognised level names fall back to OFF.
        Level level = Level.toLevel(levelName, defaultLevel);

        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger)
                LoggerFactory.getLogger(verbose ? Logger.ROOT_LOGGER_NAME : "com.ixtetra");

        LoggerContext context = logger.getLoggerContext();
        // Reset drops appenders and levels set earlier, so repeated calls do not stack appenders.
        context.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %-5level [%thread] %logger{36}.%method - %msg%n");
        // The encoder is started before the appender uses it.
        encoder.start();

        OutputStreamAppender appender = getFileAppender(file);
        if (appender == null) {
            appender = getConsoleAppender();
        }

        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.start();

        logger.addAppender(appender);
        logger.setLevel(level);
    }

    private static FileAppender<ILoggingEvent> getFileAppender(String file) {
        // Defaults to debug.log in the application directory; if its parent directories cannot be
        // created the method returns null and init falls back to the console.
        Path path = Strings.isNullOrEmpty(file) ? AppDirs.qbackupDir.resolve("debug.log") : Paths.get(file);
        try {
            FileUtils.createParentDirectories(path);
        } catch (IOException e) {
            return null;
        }

        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setName("file");
        appender.setFile(path.toString());
        return appender;
    }

    private static ConsoleAppender<ILoggingEvent> getConsoleAppender() {
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setName("console");
        return appender;
    }

}
