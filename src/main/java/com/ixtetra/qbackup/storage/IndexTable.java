/*
 * Stores one row per file path in a SQL table, holding the file's last-modified time, its size and
 * a status made of a result kind and a chunk range. Each call prepares its own statement on the
 * connection from SqlTable and binds a 32-byte digest of the path text as the key, so put and get
 * reach the same row only when Path.toString gives the same text. put writes with MERGE, which
 * inserts a new row or replaces the one with that key. get rebuilds the IndexEntry from the row,
 * or returns null when there is none. SQL failures are rethrown as QBackupException, with a
 * separate code for each operation.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.SqlTable;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.ResultKind;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Maps each file path to the modification time, size and status recorded for it. Rows are keyed by a
 * 32-byte digest of the path text, so the same path always maps to the same row.
 */
final class IndexTable extends SqlTable {
    private final String emptyCheckQuery;
    private final String selectQuery;
    private final String mergeQuery;

    IndexTable(final Connection conn, final String tableName) throws QBackupException {
        super(conn, tableName);

        // Reading at most one row is enough to tell whether the table has any rows; which column
        // is selected does not change the result.
        emptyCheckQuery = String.format("SELECT %s FROM %s LIMIT 1", "f4", tableName);

        // The columns are f1 for the key digest, f2 for last-modified, f3 for size, f4 for the
        // result-kind code, and f5 and f6 for the start and end digests of the chunk range; get
        // reads them back by these names.
        selectQuery = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
                "f2", "f3", "f4", "f5", "f6", tableName, "f1");

        // MERGE is keyed on the primary key f1, so putting the same path twice leaves one row
        // holding the latest values.
        mergeQuery = String.format("MERGE INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)",
                tableName, "f1", "f2", "f3", "f4", "f5", "f6");
    }

    @Override
    protected String buildCreateSql(final String tableName) {
        // The 32-byte binary columns match the digest length used for the path key and for both
        // ends of the chunk range. Every column is NOT NULL, so put needs a range with both ends
        // set.
        return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                        "%s BINARY(32) PRIMARY KEY, " +
                        "%s BIGINT     NOT NULL,    " +
                        "%s BIGINT     NOT NULL,    " +
                        "%s TINYINT    NOT NULL,    " +
                        "%s BINARY(32) NOT NULL,    " +
                        "%s BINARY(32) NOT NULL     " +
                        ")",
                tableName,
                "f1",
                "f2",
                "f3",
                "f4",
                "f5",
                "f6"
        );
    }

    public boolean isEmpty() throws QBackupException {
        try (final Statement stmt = getConnection().createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(emptyCheckQuery)) {
                return !rs.next();
            }
        } catch (SQLException e) {
            throw new QBackupException(ErrorCode.ERROR_INDEX_FILE_INDEX_IS_EMPTY, e);
        }
    }

    public IndexEntry get(final Path path) throws QBackupException {
        try (final PreparedStatement st = getConnection().prepareStatement(selectQuery)) {
            st.setBytes(1, pathKey(path));

            try (final ResultSet rs = st.executeQuery()) {
                // An unknown path gives null rather than an exception, so callers must check for
                // it.
                if (!rs.next())
                    return null;

                final long lastModified = rs.getLong("f2");
                final long size = rs.getLong("f3");
                final ResultKind kind = ResultKind.fromCode(rs.getByte("f4"));
                final Digest cstart = Digest.copyOf(rs.getBytes("f5"));
                final Digest cend = Digest.copyOf(rs.getBytes("f6"));
                final ChunkRange range = new ChunkRange(cstart, cend);
                final EntryStatus detail = new EntryStatus(kind, range);
                return new IndexEntry(lastModified, size, detail);
            }
        } catch (SQLException e) {
            throw new QBackupException(ErrorCode.ERROR_INDEX_FILE_INDEX_GET, e);
        }
    }

    public void put(final Path path, final long lastModified, final long size, final EntryStatus detail) throws QBackupException {
        final ChunkRange range = detail.getDetail();

        try (final PreparedStatement st = getConnection().prepareStatement(mergeQuery)) {
            int index = 1;
            // The parameter order must follow the column list in mergeQuery, f1 through f6.
            st.setBytes(index++, pathKey(path));
            st.setLong(index++, lastModified);
            st.setLong(index++, size);
            st.setByte(index++, detail.getKind().getCode());
            st.setBytes(index++, range.getStart().getBytes());
            st.setBytes(index++, range.getEnd().getBytes());
            st.execute();
        } catch (SQLException e) {
            throw new QBackupException(ErrorCode.ERROR_INDEX_FILE_INDEX_PUT, e);
        }
    }

    /**
     * Keys depend on the exact path text, so two spellings of the same file, such as a relative
     * and an absolute path, get separate rows.
     */
    private static byte[] pathKey(final Path path) {
        return Digest.fromText(path.toString()).getBytes();
    }
}
