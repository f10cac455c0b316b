/*
 * Maps a 32-byte block digest to that block's byte offset in a file, using one SQL table keyed by
 * the digest. putOffset upserts a row. getOffset returns the stored offset, or -1 when the digest
 * has no row, which BlockCache treats as a cache miss.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.H2Database;
import com.ixtetra.qbackup.database.SqlTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BlockIndex extends SqlTable {
    private final String insertSql;
    private final String selectSql;

    public BlockIndex(H2Database database, String tableName) throws QBackupException {
        super(database.getConnection(), tableName);
        // MERGE on the primary key replaces the offset of an existing digest instead of failing on
        // a duplicate.
        this.insertSql = String.format("MERGE INTO %s (%s, %s) VALUES (?, ?)", tableName, "f1", "f2");
        this.selectSql = String.format("SELECT %s FROM %s WHERE %s = ?", "f2", tableName, "f1", "f2");
    }

    @Override
    protected String buildCreateSql(String tableName) {
        String indexName = tableName + "_index";
        return String.format("CREATE TABLE IF NOT EXISTS %s (%s BINARY(32) PRIMARY KEY, %s BIGINT     NOT NULL     );" +
                        "                         CREATE INDEX IF NOT EXISTS %s ON %s (%s);",
                tableName, "f1", "f2", indexName, tableName, "f1");
    }

    public void putOffset(Digest digest, long offset) throws QBackupException {
        try (PreparedStatement statement = getConnection().prepareStatement(insertSql)) {

            // JDBC parameter indices start at 1, hence the pre-increment from 0.
            int i = 0;
            statement.setBytes(++i, digest.getBytes());
            statement.setLong(++i, offset);
            statement.execute();

        } catch (SQLException e) {
            throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_INDEX_PUT, e);
        }
    }

    public long getOffset(Digest digest) throws QBackupException {
        try (PreparedStatement statement = getConnection().prepareStatement(selectSql)) {
            statement.setBytes(1, digest.getBytes());

            try (ResultSet set = statement.executeQuery()) {
                if (!set.next()) {
                    // -1 cannot be mistaken for a stored offset, because BlockCache takes offsets
                    // from file lengths, which are never negative.
                    return -1;
                }
                return set.getLong("f2");
            }

        } catch (SQLException e) {
            throw new QBackupException(ErrorCode.ERROR_CACHE_BLOCK_CACHE_INDEX_GET, e);
        }
    }

}
