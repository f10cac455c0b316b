/*
 * Writes and reads compressed backup logs. A log file is a deflate stream holding a header array
 * (log flags, status code, message), followed by the bytes of an existing file copied unchanged.
 * Reading inflates the file, parses the header, then parses every remaining value as an entry
 * record until the stream ends. So the copied source file must hold records in the layout that
 * EntryResultCodec.write produces. EntryResultCodec also encodes and decodes single records on
 * their own.
 */
package com.ixtetra.qbackup.serial;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.entries.BackupLogOptions;
import com.ixtetra.qbackup.entries.EntryResult;
import com.ixtetra.qbackup.entries.PathResult;
import com.ixtetra.qbackup.entries.ResultGroup;
import com.ixtetra.qbackup.io.StreamCopier;
import com.ixtetra.qbackup.process.FileResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class LogCodec {
    public static void writeLog(PathResult header, Path source, Path target) throws QBackupException {
        // Resources close in reverse order, so buffered bytes flush into the deflater before it
        // finishes the compressed stream and the file is closed.
        try (OutputStream out = new FileOutputStream(target.toFile());
             OutputStream dout = new DeflaterOutputStream(out);
             OutputStream bout = new BufferedOutputStream(dout);
        ) {
            // The header goes through the same buffer as the copied contents, which keeps it ahead
            // of them in the compressed output.
            HeaderCodec.writeHeader(header, bout);

            try (InputStream input = new FileInputStream(source.toFile())) {
                // Write contents of file
                StreamCopier.copy(input, bout);
            }
        } catch (IOException | FormatException e) {
            // Any failure, from opening either file to encoding the header, becomes a
            // QBackupException with ERROR_LOG_WRITE.
            throw new QBackupException(ErrorCode.ERROR_LOG_WRITE, e);
        }
    }

    public static ResultGroup readLog(Path source) throws QBackupException {
        try (InputStream in = new FileInputStream(source.toFile());
             InputStream din = new InflaterInputStream(in);
             InputStream bin = new BufferedInputStream(din);
             ValueReader r = ValueReader.wrapStream(bin);
        ) {
            PathResult header = HeaderCodec.readHeader(r);

            List<EntryResult> records = new ArrayList<>();
            // If nothing follows the header, the result is a group with no records.
            while (r.hasNext()) {
                records.add(EntryResultCodec.readRecord(r));
            }
            return new ResultGroup(header, records);
        } catch (IOException | FormatException e) {
            throw new QBackupException(ErrorCode.ERROR_LOG_READ, e);
        }
    }

    private static class HeaderCodec {
        public static void writeHeader(PathResult header, OutputStream out) throws FormatException {
            ValueWriter w = ValueWriter.wrapStream(out);
            w.writeArrayHeader(3);
            FlagsCodec.writeFlags(header.getLogOptions(), w);
            w.writeInt(header.getStatusCode().getCode());
            w.writeString(header.getMessage());
        }

        public static PathResult readHeader(ValueReader r) throws FormatException {
            // Needs at least three fields; extra fields from newer writers are skipped after the
            // message is read.
            int n = r.readArrayHeaderMin(3, false);
            BackupLogOptions option = FlagsCodec.readFlags(r);
            ErrorCode code = ErrorCode.fromCode(r.readInt());
            String message = r.readString();
            r.skipValues(n - 3);
            return new PathResult(option, code, message);
        }
    }

    public static class EntryResultCodec {
        public static void write(EntryResult result, DataOutput out) throws FormatException {
            ValueWriter w = ValueWriter.wrapOutput(out);
            // Writes five fields in a fixed order: the file result as a one-byte code and the
            // status as an Int32 code. readRecord must read them back in the same order.
            w.writeArrayHeader(5);
            w.writeLong(result.getStartTime());
            w.writeByte(result.getFileResult().getCode());
            w.writeString(result.getPath().toString());
            w.writeInt(result.getStatusCode().getCode());
            w.writeString(result.getMessage());
        }

        public static EntryResult read(DataInput in) throws FormatException {
            ValueReader r = ValueReader.wrapInput(in);
            return readRecord(r);
        }

        private static EntryResult readRecord(ValueReader r) throws FormatException {
            int n = r.readArrayHeaderMin(5, false);
            long startTime = r.readLong();
            FileResult result = FileResult.fromCode(r.readByte());
            String path = r.readString();
            ErrorCode code = ErrorCode.fromCode(r.readInt());
            String message = r.readString();
            r.skipValues(n - 5);
            return new EntryResult(startTime, result, path, code, message);
        }
    }
}
