/*
 * Keeps, per project and process type, an append-only history of backup summaries in a file named
 * index, stored through LogHistoryStore. Summaries are identified by their start time. appendNew
 * first reads the ids already stored, then appends only the summaries whose start time is not yet
 * present and reports how many were written.
 */
package com.ixtetra.qbackup.store;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.serial.LogHistoryStore;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class IndexStore {
    public static void write(Path projectPath, ProcessType type, BackupSummary summary)
          throws QBackupException {
        LogHistoryStore.append(indexPath(projectPath, type), summary);
    }

    public static List<BackupSummary> read(Path projectPath, ProcessType type)
          throws QBackupException {
        return LogHistoryStore.readAll(indexPath(projectPath, type));
    }

    /**
     * Summaries in the file that share a start time collapse into one id.
     */
    public static Set<Long> readIds(Path projectPath, ProcessType type) throws QBackupException {
        return read(projectPath, type).stream().map(BackupSummary::getStartTime)
              .collect(Collectors.toSet());
    }

    public static int appendNew(Path projectPath, ProcessType type,
          List<BackupSummary> summaries) throws QBackupException {
        // Returns before touching the index file, so an empty input does no IO.
        if (summaries.isEmpty()) {
            return 0;
        }

        // For example, if the file holds start times 100 and 200 and the input has 200 and 300,
        // only 300 is appended and 1 is returned. Two new input summaries with the same start time
        // both pass, because exists is not updated while filtering.
        Set<Long> exists = new HashSet<>(readIds(projectPath, type));
        List<BackupSummary> list = summaries.stream()
              .filter(s -> !exists.contains(s.getStartTime())).collect(Collectors.toList());

        LogHistoryStore.appendAll(indexPath(projectPath, type), list);
        return list.size();
    }

    private static Path indexPath(Path projectPath, ProcessType type) {
        // Resolves to <project>/<type name>/index.
        return projectPath.resolve(type.getName()).resolve("index");
    }
}
