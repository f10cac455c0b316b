/*
 * Stores, for each chunk digest, the digest of the block holding that chunk and a flag saying
 * whether the entry has been synchronized. Entries are written with the flag set either way.
 * forEachUnsynced walks every row whose flag is still false, and markSynced sets the flag for
 * chunk digests the caller has handled. Each call prepares and closes its own statements on the
 * connection given at construction.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Digest;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.database.SqlTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiConsumer;

final class BlockSyncIndex extends SqlTable {
	private final String selectEntrySql;
	private final String insertEntrySql;
	private final String selectUnsyncedSql;
	private final String markSyncedSql;

	BlockSyncIndex(Connection connection, String tableName) throws QBackupException {
		super(connection, tableName);

		selectEntrySql = String.format("SELECT %s FROM %s WHERE %s = ?", "f2", tableName, "f1");
		insertEntrySql = String.format("MERGE INTO %s (%s, %s, %s) VALUES (?, ?, ?)", tableName, "f1", "f2", "f3");
		selectUnsyncedSql = String.format("SELECT %s, %s FROM %s WHERE %s = FALSE", "f1", "f2", tableName, "f3");
		markSyncedSql = String.format("UPDATE %s SET %s = TRUE WHERE %s = ?", tableName, "f3", "f1");
	}

	@Override
	protected String buildCreateSql(String tableName) {
		return String.format("CREATE TABLE IF NOT EXISTS %s (%s BINARY(32) PRIMARY KEY, %s BINARY(32) NOT NULL,    %s BOOLEAN NOT NULL        )",
				tableName, "f1", "f2", "f3");
	}

	public ChunkRange getEntry(Digest digest) throws QBackupException {
		try (PreparedStatement statement = getConnection().prepareStatement(selectEntrySql)) {
			statement.setBytes(1, digest.getBytes());

			try (ResultSet set = statement.executeQuery()) {
				if (!set.next()) {
					// A null return means the chunk has no entry, so callers must check the result
					// before using it.
					return null;
				}
				Digest blockDigest = Digest.copyOf(set.getBytes("f2"));
				return new ChunkRange(digest, blockDigest);
			}
		} catch (SQLException e) {
			throw new QBackupException(ErrorCode.ERROR_INDEX_BLOCK_INDEX_GET,e);
		}
	}

	/**
	 * MERGE on the chunk digest replaces an existing row, so putting a chunk again also overwrites
	 * its block digest and sets its flag to the given value.
	 */
	public void putEntry(Digest chunkDigest, Digest blockDigest, boolean synchronized_) throws QBackupException {
		try (PreparedStatement statement = getConnection().prepareStatement(insertEntrySql)) {
			statement.setBytes(1, chunkDigest.getBytes());
			statement.setBytes(2, blockDigest.getBytes());
			statement.setBoolean(3, synchronized_);
			statement.execute();
		} catch (SQLException e) {
			throw new QBackupException(ErrorCode.ERROR_INDEX_BLOCK_INDEX_PUT, e);
		}
	}

	public void forEachUnsynced(BiConsumer<Digest, Digest> consumer) throws QBackupException {
		try (PreparedStatement statement = getConnection().prepareStatement(selectUnsyncedSql)) {
			try (ResultSet set = statement.executeQuery()) {
				while (set.next()) {
					Digest chunkDigest = Digest.copyOf(set.getBytes("f1"));
					Digest blockDigest = Digest.copyOf(set.getBytes("f2"));

					// The consumer runs one row at a time while the result set is still open.
					consumer.accept(chunkDigest, blockDigest);
				}
			}
		} catch (SQLException e) {
			throw new QBackupException(ErrorCode.ERROR_INDEX_BLOCK_INDEX_GET_UNSYNCHRONIZED, e);
		}
	}

	public void markSynced(List<Digest> chunkDigests) throws QBackupException {
		// Runs one UPDATE per digest. A digest with no row updates nothing and raises no error,
		// and an empty list runs no statement. A failure stops the loop after the updates for
		// earlier digests have already run.
		for (Digest chunkDigest : chunkDigests) {
			try (PreparedStatement statement = getConnection().prepareStatement(markSyncedSql)) {
				statement.setBytes(1, chunkDigest.getBytes());
				statement.execute();
			} catch (SQLException e) {
				throw new QBackupException(ErrorCode.ERROR_INDEX_BLOCK_INDEX_SET_SYNCHRONIZED, e);
			}
		}
	}
}
