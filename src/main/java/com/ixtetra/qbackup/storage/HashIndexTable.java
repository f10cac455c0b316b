/*
 * Keeps at most one digest in a table whose key column f1 is always 1. insertHash runs MERGE on
 * that key, so each call replaces the stored digest instead of adding a row. hasHash asks whether
 * the one stored row holds exactly the given 32-byte digest, and a table with no rows answers
 * false. SQL failures come back as QBackupException with a per-operation error code.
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

class HashIndexTable extends SqlTable {

	private final String getSql;
	private final String setSql;
	
	public HashIndexTable(Connection connection, String table) throws QBackupException {
		super(connection, table);
		getSql = String.format("SELECT %s FROM %s WHERE %s = 1 AND %s = ?", F1, table, F1, F2);
		setSql = String.format("MERGE INTO %s (%s, %s) VALUES (1, ?)", table, F1, F2);
	}
	
	private static final String F1 = "f1";
	private static final String F2 = "f2";

	@Override
	protected String buildCreateSql(String table) {
		// f1 is the primary key and every statement fixes it to 1, which limits the table to a
		// single row.
		return String.format("CREATE TABLE IF NOT EXISTS %s (%s TINYINT" + "    PRIMARY KEY, %s BINARY(32) NOT NULL" + "     )",
				table, F1, F2);
	}

	boolean hasHash(Digest hash) throws QBackupException {
		try (
			PreparedStatement set = getConnection().prepareStatement(getSql)
		) {
			set.setBytes(1, hash.getBytes());
			try (
				ResultSet rs = set.executeQuery()
			) {
				// A matching row means the stored digest equals hash; the selected column itself
				// is never read.
				return rs.next();
			}
		} catch(SQLException ex) {
			throw new QBackupException(ErrorCode.ERROR_INDEX_STORAGE_HASH_EXISTS, ex);
		}
	}

	void insertHash(Digest hash) throws QBackupException {
		try (
			PreparedStatement set = getConnection().prepareStatement(setSql);
		) {
			set.setBytes(1, hash.getBytes());
			set.execute();
		} catch(SQLException ex) {
			throw new QBackupException(ErrorCode.ERROR_INDEX_STORAGE_HASH_SET, ex);
		}
	}
	
}
