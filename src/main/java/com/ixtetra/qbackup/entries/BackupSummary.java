/*
 * Describes the finished outcome of one backup run as timing, byte and file counts plus a result
 * and a process state, and turns it into an ordered map and then JSON text. Implementations supply
 * only the getters. Ordering by start time, map building and text rendering are default methods
 * built on those getters, so every implementation sorts and serializes the same way.
 */
package com.ixtetra.qbackup.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.util.Formats;
import com.ixtetra.qbackup.util.JsonMapper;

public interface BackupSummary extends Comparable {

    long getStartTime();

    long getEndTime();

    long getElapsedMillis();

    long getTotalSizeInBytes();

    long getWrittenSizeInBytes();

    long getNumFiles();

    long getNumCreatedFiles();

    long getNumUpdatedFiles();

    long getNumNotUpdatedFiles();

    long getNumFailedFiles();

    EntryStatus getResult();

    ProcessState getStatus();

    default int compareStartTime(BackupSummary other) {
        return Long.compare(this.getStartTime(), other.getStartTime());
    }

    /**
     * Rendering goes through toMap, so keys appear in the order toMap inserts them.
     */
    default String toText(boolean pretty) {
        return JsonMapper.toJson(toMap(), true, pretty);
    }

    default Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, which fixes the key order of the JSON output.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("startTime", Formats.formatOffsetDateTime(getStartTime()));
        EntryStatus result = getResult();
        // A result equal to either shared constant has no chunk range worth reporting, so the hash
        // key is kept with a null value rather than dropped. Any other result reports the text of
        // its detail's start.
        if (result.equals(EntryStatus.SUCCESS) || result.equals(EntryStatus.FAILURE)) {
            map.put("hash", null);
        } else {
            map.put("hash", result.getDetail().getStart().toText());
        }
        map.put("status", getStatus().name());
        map.put("elapsedMilliSec", getElapsedMillis());
        map.put("totalSizeInBytes", getTotalSizeInBytes());
        map.put("writtenSizeInBytes", getWrittenSizeInBytes());
        map.put("numFiles", getNumFiles());
        map.put("numCreatedFiles", getNumCreatedFiles());
        map.put("numUpdatedFiles", getNumUpdatedFiles());
        map.put("numNotUpdatedFiles", getNumNotUpdatedFiles());
        map.put("numFailedFiles", getNumFailedFiles());
        return map;
    }

    /**
     * This is a raw Comparable, so comparing with anything that is not a BackupSummary throws
     * ClassCastException. Summaries sort with the earliest start first.
     */
    @Override
    default int compareTo(Object o) {
        return compareStartTime((BackupSummary) o);
    }
}
