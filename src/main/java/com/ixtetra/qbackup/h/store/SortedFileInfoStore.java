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

/**
 * Append-only record file with a table of (digest, offset) rows used to replay every record in
 * digest order.
 */
class SortedFileInfoStore implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SortedFileInfoStore.class);

// ------------------------------------------------------------------------------------------------------------------ Inner Classes

    private static class IndexTable extends SqlTable {

        private final String insertSql;
        private final String selectOffsetsSql;

        public IndexTable(final H2Database database, final String name) throws QBackupException {
            super(database.getConnection(), name);
            insertSql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)", name, "f1", "f2");
            // No WHERE clause: every row is returned, ordered by digest and then by offset, so
            // records with equal digests keep their append order.
            selectOffsetsSql = String.format("SELECT %s FROM %s ORDER BY %s, %s", "f2", name, "f1", "f2");
        }

        @Override
        protected String buildCreateSql(final String tableName) {
            final var indexName = tableName + "_index";
            // f1 must be exactly 32 bytes. Several rows may share a digest, one per appended
            // record.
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
                    es.setBytes(++index, hash.getBytes());
                    es.setLong(++index, offset);
                    es.execute();
                }
            } catch (SQLException ex) {
                throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_INDEX_ADD, ex);
            }
        }

        /**
         * Returns an empty list when nothing has been added.
         */
        public List<Long> listOffsets() throws QBackupException {
            final var result = new ArrayList<Long>();
            try {
                try (final var es = getConnection().prepareStatement(selectOffsetsSql)) {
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

    }

// ------------------------------------------------------------------------------------------------------------------ Fields

    private final RandomAccessFile file;
    private final IndexTable index;

// ------------------------------------------------------------------------------------------------------------------ Constructors

    /**
     * Constructor.
     *
     * @param database the database to use
     * @param path     path to the backing file, must not be {@code null}
     * @throws QBackupException if the backing file can not be created or loaded
     */
    SortedFileInfoStore(
            final H2Database database,
            final String name,
            final Path path
    ) throws QBackupException {
        try {
            FileUtils.createParentDirectories(path);
            // rw creates the file if it is absent and keeps existing contents, so records from an
            // earlier run stay in place, and so do their index rows if the table already exists.
            file = new RandomAccessFile(path.toFile(), "rw");
        } catch (IOException ex) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_CREATE_FILE);
        }
        try {
            index = new IndexTable(database, name);
        } catch (QBackupException ex) {
            close();
            throw ex;
        }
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
            // New records always go at the current end of the file; an offset of 0 means the file
            // was empty.
            offset = file.length();
            // The explicit seek is needed because forEachOffset moves the shared file pointer.
            file.seek(offset);
            PathRecordCodec.write(path, entry, file);
        } catch (IOException | FormatException ex) {
            throw new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_ADD);
        }

        // This store keys on the start of the entry's range, whereas FileInfoHashStore keys on its
        // end, so the two orderings can differ for the same entries.
        final var hash = entry.getStatus().getDetail().getStart();
        // The index row follows the write so that no offset points past a record. A failed insert
        // leaves an unindexed record behind.
        index.insert(hash, offset);
    }

    /**
     * Iterates over all stored {@link PathAndEntry}s, ordered by hash, and calls the given consumer.
     *
     * @param consumer the consumer to call for each path and entry
     * @throws QBackupException if an error occurs
     */
    synchronized void forEachOffset(final Consumer<PathAndEntry> consumer) throws QBackupException {
        // The whole offset list is loaded into memory first, one Long per stored record.
        index.listOffsets().forEach(offset -> {
            try {
                file.seek(offset);
                consumer.accept(PathRecordCodec.read(file));
            } catch (IOException | FormatException ex) {
                // Wrapped because the lambda cannot throw a checked exception; iteration stops at
                // the first unreadable record.
                throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_RESTORE_FILE_INFOS_LIST, ex));
            }
        });
    }

    @Override
    public synchronized void close() {
        try {
            file.close();
        } catch (IOException ex) {
            log.error("", ex);
        }
    }

}
