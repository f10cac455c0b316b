package com.ixtetra.qbackup.store;

import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.BackupSummaryImpl;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IndexStoreTest {

    @TempDir
    Path tmp;

    private static BackupSummary run(long start) {
        return new BackupSummaryImpl(start, start + 5, 100, 40, 3, 1, 1, 1, 0, EntryStatus.SUCCESS, ProcessState.SUCCEEDED);
    }

    @Test
    void historyKeepsEachRunOnce() throws Exception {
        Path logs = tmp.resolve("logs");
        IndexStore.write(logs, ProcessType.BACKUP, run(1000));

        assertEquals(1, IndexStore.appendNew(logs, ProcessType.BACKUP, List.of(run(1000), run(2000))));

        List<BackupSummary> history = IndexStore.read(logs, ProcessType.BACKUP);
        assertEquals(2, history.size());
        BackupSummary second = history.get(1);
        assertEquals(2000, second.getStartTime());
        assertEquals(ProcessState.SUCCEEDED, second.getStatus());
        assertEquals(40, second.getWrittenSizeInBytes());
        assertEquals(EntryStatus.SUCCESS, second.getResult());
    }
}
