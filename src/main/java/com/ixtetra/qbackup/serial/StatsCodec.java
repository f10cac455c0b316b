/*
 * Serializes a backup summary as an eleven-element array: nine longs, a nested result frame and a
 * status code byte. The public methods wrap a ByteBuffer. The package-level pair works on an
 * existing writer or reader, so it can run at the current position of a larger record.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.BackupSummaryImpl;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.process.ProcessState;

import java.nio.ByteBuffer;

public final class StatsCodec {

    public static void write(BackupSummary summary, ByteBuffer output)
        throws FormatException {
        writeStats(summary, ValueWriter.wrapBuffer(output));
    }

    public static BackupSummary read(ByteBuffer input) throws FormatException {
        return readStats(ValueReader.wrapBuffer(input));
    }

    static void writeStats(BackupSummary summary, ValueWriter writer) throws FormatException {
        // The order of fields here is the wire order. readStats reads by position, so both lists
        // must change together.
        writer.writeArrayHeader(11);
        writer.writeLong(summary.getStartTime());
        writer.writeLong(summary.getEndTime());
        writer.writeLong(summary.getTotalSizeInBytes());
        writer.writeLong(summary.getWrittenSizeInBytes());
        writer.writeLong(summary.getNumFiles());
        writer.writeLong(summary.getNumCreatedFiles());
        writer.writeLong(summary.getNumUpdatedFiles());
        writer.writeLong(summary.getNumNotUpdatedFiles());
        writer.writeLong(summary.getNumFailedFiles());
        // The result frame counts as one element of the outer array, even though it is itself a
        // nested array.
        FrameCodec.writeFrame(summary.getResult(), writer);
        writer.writeByte(summary.getStatus().getCode());
    }

    static BackupSummary readStats(ValueReader reader)
        throws FormatException {
        // An array with fewer than eleven elements fails. Any elements beyond eleven are skipped
        // after the status byte.
        int count = reader.readArrayHeaderMin(11, false);
        long startTime = reader.readLong();
        long endTime = reader.readLong();
        long totalSizeInBytes = reader.readLong();
        long writtenSizeInBytes = reader.readLong();
        long numFiles = reader.readLong();
        long numCreatedFiles = reader.readLong();
        long numUpdatedFiles = reader.readLong();
        long numNotUpdatedFiles = reader.readLong();
        long numFailedFiles = reader.readLong();
        EntryStatus result = FrameCodec.readFrame(reader);
        ProcessState status = ProcessState.fromCode(reader.readByte());
        reader.skipValues(count - 11);
        return new BackupSummaryImpl(startTime, endTime, totalSizeInBytes,
            writtenSizeInBytes, numFiles, numCreatedFiles, numUpdatedFiles,
            numNotUpdatedFiles, numFailedFiles, result, status);
    }

}
