/*
 * Base for tables that create their own schema when constructed. Subclasses supply the CREATE
 * statement, and the base keeps the connection and table name for later statements such as
 * truncate.
 */
package com.ixtetra.qbackup.database;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.ErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class SqlTable
{
    private final Connection connection;
    private final String tableName;
    
    /**
     * buildCreateSql runs here, before any subclass constructor body, so implementations must rely
     * only on the tableName argument and not on subclass fields.
     */
    public SqlTable(Connection connection, String tableName) throws QBackupException
    {
        try
        {
            // Create table and indexes
            SqlTable.execute(connection, buildCreateSql(tableName));
        }
        catch (SQLException ex)
        {
            throw new QBackupException(ErrorCode.ERROR_DB_CREATE_TABLE_ERROR, ex);
        }
        
        this.connection = connection;
        this.tableName = tableName;
    }

    /**
     * Build sql statement that creates relevant columns, indexes and constraints.
     * 
     * @param tableName
     * Name of the table
     * @return 
     */
    protected abstract String buildCreateSql(String tableName);

    static void execute(Connection connection, String sql) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    protected Connection getConnection()
    {
        return connection;
    }

    public void truncate() throws QBackupException
    {
        // The table name is inserted into the SQL as written, so it must be a valid identifier.
        String sql = String.format("TRUNCATE TABLE %s", tableName);

        try (Statement statement = getConnection().createStatement())
        {
            statement.execute(sql);
        }
        catch (SQLException ex)
        {
            throw new QBackupException(ErrorCode.ERROR_DB_TRUNCATE_ERROR, ex);
        }
    }
}
