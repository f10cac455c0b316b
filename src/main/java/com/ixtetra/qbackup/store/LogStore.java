/*
 * Writes and reads per-run result logs stored under the process type's directory, each named by
 * the run id formatted as a file timestamp. As a run proceeds, a LogWriter appends each
 * EntryResult to a sibling .tmp file. finish closes that file, has LogCodec write the final log
 * from it together with a PathResult carrying the outcome, deletes the temp file and unregisters
 * the writer. The static openWriters map links writing and reading: while a writer is registered,
 * read serves that writer's in-progress entries instead of the file on disk.
 */
package com.ixtetra.qbackup.store;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupLogOptions;
import com.ixtetra.qbackup.entries.EntryResult;
import com.ixtetra.qbackup.entries.PathResult;
import com.ixtetra.qbackup.entries.ResultGroup;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.LogCodec;
import com.ixtetra.qbackup.util.Formats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LogStore {
    /**
     * Keyed by final log path. An entry lives from a successful openWriter until that writer's
     * finish runs its onClose callback.
     */
    private static final ConcurrentHashMap<Path, LogWriter> openWriters = new ConcurrentHashMap<>();

    public static LogWriter openWriter(Path projectPath, ProcessType type, long id,
          BackupLogOptions options) throws QBackupException {
        // Allow only one writer per time for one id
        Path path = logPath(projectPath, type, id);
        // onClose unregisters the path, so after finish a read or a new openWriter for the same id
        // no longer sees this writer.
        LogWriter logger = new LogWriter(path, options, () -> {
            openWriters.remove(path);
        });

        // The writer and its temp file are created before this check. A duplicate open therefore
        // closes the temp file it has just opened, then fails.
        if (openWriters.putIfAbsent(path, logger) != null) {
            try {
                logger.file.close();
            } catch (IOException e) {
                // already failing
            }
            throw new AssertionError("LogWriter is already opened");
        }

        return logger;
    }

    public static ResultGroup read(Path projectPath, ProcessType type, long id)
          throws QBackupException {
        Path path = logPath(projectPath, type, id);

        // If log writer is still open, read data directly from it instead of reading the file
        LogWriter writer = openWriters.get(path);
        // Without a writer, a missing file means no log exists for this id, and null is returned
        // rather than an error.
        if (writer == null) {
            if (!Files.exists(path)) {
                return null;
            }

            return LogCodec.readLog(path);
        } else {
            // This call waits on the writer's lock. If the writer finished after the lookup above,
            // result reads the completed file instead of the temp file.
            return writer.result();
        }
    }

    private static Path logPath(Path projectPath, ProcessType type, long id) {
        // The file name is the id passed through Formats.formatFileTimestamp, placed directly in
        // the type's directory.
        return projectPath.resolve(type.getName()).resolve(Formats.formatFileTimestamp(id));
    }

    /**
     * Every public method is synchronized on the writer, so appends from several threads and
     * in-progress reads never interleave on the shared file pointer.
     */
    public static class LogWriter {
        private final Path path;
        private final Path tempPath;
        private final BackupLogOptions logOptions;
        private final Runnable onClose;
        private final RandomAccessFile file;
        /**
         * Number of records appended so far. readAll reads exactly this many records back from the
         * start of the temp file.
         */
        private int count;
        /**
         * Set by finish, after which the temp file is closed and result reads the final log
         * instead.
         */
        private boolean finished;

        public LogWriter(Path path, BackupLogOptions logOptions, Runnable onClose)
              throws QBackupException {
            this.path = path;
            this.logOptions = logOptions;
            this.onClose = onClose;
            // The temp file sits beside the final log, with .tmp added to its full name.
            this.tempPath = Paths.get(path.toString() + ".tmp");

            File tmpfile = this.tempPath.toFile();
            try {
                FileUtils.createParentDirectories(tempPath);
                this.file = new RandomAccessFile(tmpfile, "rw");
            } catch (IOException e) {
                throw new QBackupException(ERROR_LOG_WRITE_OPEN, e);
            }
            // Marked for deletion at JVM exit only after opening succeeded, so a temp file is
            // still removed if finish never runs.
            tmpfile.deleteOnExit();
        }

        public synchronized void append(EntryResult result) throws QBackupException {
            try {
                // Seeking to the end is required because readAll moves the pointer to 0. Without
                // it, an append after a read would overwrite earlier records.
                file.seek(file.length());
                LogCodec.EntryResultCodec.write(result, file);
                count++;
            } catch (IOException | FormatException e) {
                throw new QBackupException(ERROR_LOG_WRITE_ADD, e);
            }
        }

        /**
         * The order is close the temp file, write the final log, then clean up. A close failure
         * aborts before any final log is written.
         */
        public synchronized void finish(ErrorCode error, String message) throws QBackupException {
            try {
                try {
                    file.close();
                } catch (IOException e) {
                    throw new QBackupException(ERROR_LOG_WRITE_FINISH, e);
                }

                LogCodec.writeLog(new PathResult(logOptions, error, message), tempPath, path);
            } finally {
                // Runs even when close or writeLog fails. The temp file is removed, finished is
                // set and the writer is unregistered, so a failed run leaves no writer open.
                FileUtils.deleteTreeQuietly(tempPath);

                finished = true;
                onClose.run();
            }
        }

        public synchronized ResultGroup result() throws QBackupException {
            // Once finished, results come from the final log, or null if writing it failed.
            if (finished) {
                if (Files.exists(path)) {
                    return LogCodec.readLog(path);
                } else {
                    return null;
                }
            }

            // While the run is in progress, the path result reports ErrorCode.NONE with no
            // message; the real outcome is known only at finish.
            PathResult pathResult = new PathResult(logOptions, ErrorCode.NONE, null);
            List<EntryResult> items = readAll();
            return new ResultGroup(pathResult, items);
        }

        private List<EntryResult> readAll() throws QBackupException {
            // Reads record by record from offset 0 and relies on the codec consuming exactly one
            // record per call. The next append seeks back to the end.
            List<EntryResult> items = new ArrayList<>(count);

            try {
                file.seek(0);
                for (int i = 0; i < count; i++) {
                    items.add(LogCodec.EntryResultCodec.read(file));
                }
            } catch (IOException | FormatException e) {
                throw new QBackupException(ERROR_LOG_READ_ITEMS, e);
            }

            return items;
        }
    }
}
