/*
 * Keeps a record of each added path and its entry in an append-only random-access file, and
 * indexes each record's starting byte offset in an H2 table under the end digest of the entry's
 * status detail. Adding a record appends it and then inserts a row with its digest and offset.
 * Looking up a digest reads its offsets from the table, seeks to each one and decodes the record
 * there. Every public operation is synchronized, because they all move the one file pointer they
 * share.
 */
package com.ixtetra.qbackup.h.store;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;
import com.ixtetra.qbackup.database.SqlTable;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.PathAndEntry;
import com.ixtetra.qbackup.io.FileUtils;
import com.ixtetra.qbackup.serial.FormatException;
import com.ixtetra.qbackup.serial.PathRecordCodec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileInfoHashStore implements AutoCloseable {

    /**
     * Used only by close, which logs close failures instead of throwing them.
     */
    private static final Logger log = LoggerFactory.getLogger(FileInfoHashStore.class);

// ------------------------------------------------------------------------------------------------------------------ Inner Classes

    private static class HashIndexTable extends SqlTable {

        private final String insertSql;
        private final String selectOffsetsSql;
        private final String selectHashesSql;

        public HashIndexTable(final H2Database database, final String name) throws QBackupException {
            super(database.getConnection(), name);
            insertSql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)", name, "f1", "f2");
            // Sorting by f2 returns the offsets of one digest in the order their records were
            // appended, e.g. [0, 120] for two records with that digest.
            selectOffsetsSql = String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s", "f2", name, "f1", "f2");
            // DISTINCT reports a digest once however many records share it.
            selectHashesSql = String.format("SELECT DISTINCT %s FROM %s", "f1", name);
        }

        @Override
        protected String buildCreateSql(final String tableName) {
            // The secondary index on f1 serves the per-digest lookups in listOffsets.
            final var indexName = tableName + "_index";
            return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                                 "%s BINARY(32) NOT NULL, " +
                                 "%s BIGINT     NOT NULL  " +
                                 ");                      " +
                                 "CREATE INDEX IF NOT EXISTS %s ON %s (%s);", tableName, "f1", "f2",
                    indexName, tableName, "f1");
        }

        public void insert(final Digest hash, final long offset) throws QBackupException {
            try {
                try (final var es = getConnection().prepareStatement(insertSql)) {
                    var index = 0;
                    // The pre-incremented counter binds the digest to parameter 1 and the offset
                    // to parameter 2, matching the column order in insertSql.
                    es.setBytes(++index, hash.getBytes());
                    es.setLong(++index, offset);
                    es.execute();
                }
            } catch (SQLException ex) {
                throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_INDEX_ADD, ex);
            }
        }

        public List<Long> listOffsets(final Digest hash) throws QBackupException {
            final var result = new ArrayList<Long>();
            try {
                try (final var es = getConnection().prepareStatement(selectOffsetsSql)) {
                    es.setBytes(1, hash.getBytes());
                    try (final var rs = es.executeQuery()) {
                        while (rs.next()) {
                            result.add(rs.getLong("f2"));
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_INDEX_LIST, ex);
            }
            return result;
        }

        public List<Digest> listHashes() throws QBackupException {
            final var result = new ArrayList<Digest>();
            try {
                try (final var es = getConnection().prepareStatement(selectHashesSql)) {
                    try (final var rs = es.executeQuery()) {
                        while (rs.next()) {
                            final var bytes = rs.getBytes("f1");
                            result.add(Digest.copyOf(bytes));
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_INDEX_LIST_PACK_HASH, ex);
            }
            return result;
        }

    }

// ------------------------------------------------------------------------------------------------------------------ Fields

    private final RandomAccessFile file;
    /**
     * Table whose rows point into file; it is created with the name passed to the constructor.
     */
    private final HashIndexTable index;

// ------------------------------------------------------------------------------------------------------------------ Constructors

    /**
     * Constructor.
     *
     * @param database the database to use
     * @param path     path to the backing file, must not be {@code null}
     * @throws QBackupException if the backing file can not be created or loaded
     */
    FileInfoHashStore(
            final H2Database database,
            final String name,
            final Path path
    ) throws QBackupException {
        try {
            // Parent directories must exist before RandomAccessFile can create the file in "rw"
            // mode.
            FileUtils.createParentDirectories(path);
            file = new RandomAccessFile(path.toFile(), "rw");
        } catch (IOException ex) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_CREATE_FILE);
        }
        index = new HashIndexTable(database, name);
    }

// ------------------------------------------------------------------------------------------------------------------ Methods

    /**
     * Adds information about the given path and entry to the backing file and adds an index entry.
     *
     * @param path  the path to add information about
     * @param entry the entry to add to the backing file, must not be {@code null}
     * @throws QBackupException if the information can not be added
     */
    synchronized void add(
            final Path path,
            final BaseEntry entry
    ) throws QBackupException {
        final long offset;
        try {
            // The current length is where the new record will start, so it becomes the offset
            // stored in the index.
            offset = file.length();
            file.seek(offset);
            PathRecordCodec.write(path, entry, file);
        } catch (IOException | FormatException ex) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_ADD);
        }

        // Keying on the end digest of the status detail is what forEachByHash and listHashes later
        // match against.
        final var hash = entry.getStatus().getDetail().getEnd();
        // The row is inserted only after the record has been written, so an offset is only indexed
        // once the write to the file has succeeded.
        index.insert(hash, offset);
    }

    synchronized List<Digest> listHashes() throws QBackupException {
        return index.listHashes();
    }

    /**
     * Iterates over all {@link PathAndEntry}s which have the given hash and calls the given consumer.
     *
     * @param searchedHash the hash to query
     * @param consumer     the consumer to call for each matching path and entry
     * @throws QBackupException if an error occurs
     */
    synchronized void forEachByHash(final Digest searchedHash, final Consumer<PathAndEntry> consumer) throws QBackupException {
        // All offsets are collected into a list before any record is read, so the result set is
        // already closed when the consumer runs. Each offset is the start of a record written by
        // add, so seeking there and decoding yields one PathAndEntry.
        index.listOffsets(searchedHash).forEach(offset -> {
            try {
                file.seek(offset);
                consumer.accept(PathRecordCodec.read(file));
            } catch (IOException | FormatException ex) {
                // A Consumer lambda cannot throw checked exceptions, so whatever Errors.unwrap
                // returns is thrown here and must be unchecked.
                throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_LIST, ex));
            }
        });
    }

    @Override
    public synchronized void close() {
        try {
            // Only the file is closed here; the table is not.
            file.close();
        } catch (IOException ex) {
            // Logging the failure instead of rethrowing means close never throws.
            log.error("", ex);
        }
    }

}
