/*
 * Keeps a history of backup summaries as one file of encoded records, appended by append and
 * appendAll and read back in order by readAll. Each summary is encoded by StatsCodec.writeStats
 * onto a ValueWriter over a buffered append-mode stream. readAll decodes with StatsCodec.readStats
 * until the reader reports no more values, so both sides depend on that codec keeping one format.
 * I/O and format failures are rethrown as QBackupException with a code per operation.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Log History Store Operations
 */
public class LogHistoryStore {
    public static void appendAll(Path logHistoryPath, List<BackupSummary> summaries) throws QBackupException {
        try {
            FileUtils.createParentDirectories(logHistoryPath);
            // Append mode keeps earlier records, and the file is created if absent, so even an
            // empty list leaves an empty file behind.
            try (OutputStream fileOut = new FileOutputStream(logHistoryPath.toFile(), true);
                 OutputStream bufferOut = new BufferedOutputStream(fileOut);
                 ValueWriter writer = ValueWriter.wrapStream(bufferOut)) {

                for (BackupSummary summary : summaries) {
                    StatsCodec.writeStats(summary, writer);
                }
            }
        } catch (IOException | FormatException e) {
            throw new QBackupException(ErrorCode.ERROR_LOG_HISTORY_ADD_ALL, e);
        }
    }

    public static void append(Path logHistoryPath, BackupSummary summary) throws QBackupException {
        try {
            FileUtils.createParentDirectories(logHistoryPath);
            try (OutputStream fileOut = new FileOutputStream(logHistoryPath.toFile(), true);
                 OutputStream bufferOut = new BufferedOutputStream(fileOut);
                 ValueWriter writer = ValueWriter.wrapStream(bufferOut)) {

                StatsCodec.writeStats(summary, writer);
            }
        } catch (IOException | FormatException e) {
            throw new QBackupException(ErrorCode.ERROR_LOG_HISTORY_ADD, e);
        }
    }

    public static List<BackupSummary> readAll(Path logHistoryPath) throws QBackupException {
        // A history that was never written reads as an empty, immutable list rather than as an
        // error.
        if (!Files.exists(logHistoryPath)) {
            return Collections.emptyList();
        }
        List<BackupSummary> summaries = new ArrayList<>();
        try (InputStream fileIn = new FileInputStream(logHistoryPath.toFile());
             InputStream bufferIn = new BufferedInputStream(fileIn);
             ValueReader reader = ValueReader.wrapStream(bufferIn)) {

            while (reader.hasNext()) {
                // If any record fails to decode, the whole call fails with ERROR_LOG_HISTORY_LIST
                // and the summaries already read are not returned.
                summaries.add(StatsCodec.readStats(reader));
            }
            return summaries;
        } catch (IOException | FormatException e) {
            throw new QBackupException(ErrorCode.ERROR_LOG_HISTORY_LIST, e);
        }
    }
}
