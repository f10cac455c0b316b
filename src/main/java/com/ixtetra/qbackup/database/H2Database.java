/*
 * Opens one JDBC connection to an embedded H2 file database and owns it until close. Open failures
 * are mapped to QBackupException codes, and an interrupted wait inside H2 is turned back into an
 * interruption.
 */
package com.ixtetra.qbackup.database;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class H2Database implements AutoCloseable
{
    private static final Logger log = LoggerFactory.getLogger(H2Database.class);
    
    private final Connection connection;

    /**
     * Open the H2 database.
     * 
     * @param databaseFile
     * H2 file with path without file extension.
     * @throws QBackupException
     */
    public H2Database(Path databaseFile) throws QBackupException
    {
        // Sort binary values as signed bytes; set before the H2 driver is loaded.
        System.setProperty("h2.sortBinaryUnsigned", "false");
        
        // The path is given without an extension and is appended through its toString; the
        // remaining settings are fixed options passed to H2.
        String connectionString = String.format(
                "jdbc:h2:%s"
                + ";MV_STORE=FALSE"
                + ";MVCC=FALSE"
                + ";CACHE_SIZE=16384" //16MB
                // Logging
                + ";TRACE_LEVEL_FILE=0"
                + ";TRACE_LEVEL_SYSTEM_OUT=0"
                , databaseFile);
        
        try
        {
            // Loading the driver class explicitly registers it with DriverManager. If the H2
            // classes are absent, the result is ERROR_DB_OPEN_ERROR.
            Class.forName("org.h2.Driver");
        }
        catch (ClassNotFoundException ex)
        {
            throw new QBackupException(ErrorCode.ERROR_DB_OPEN_ERROR, ex);
        }
        try
        {
            connection = DriverManager.getConnection(connectionString);
        }
        catch (SQLException ex)
        {
            // These cases are recognized only by message text, so a null message falls straight
            // through to the generic open error.
            if (ex.getMessage() != null)
            {
                // Catch interrupted. H2 traps InterruptedException's and throws them as SQLException.
                if (ex.getMessage().contains("Sleep interrupted"))
                {
                    // Rebuilding an InterruptedException lets Errors.unwrap treat this case like
                    // any other interruption instead of as a database fault.
                    throw Errors.unwrap(new InterruptedException(ex.getMessage()));
                }

                if (ex.getMessage().contains("Locked by another process"))
                {
                    throw new QBackupException(ErrorCode.ERROR_DB_LOCKED_BY_ANOTHER_PROCESS);
                }
            }

            throw new QBackupException(ErrorCode.ERROR_DB_OPEN_ERROR, ex);
        }
    }

    public Connection getConnection()
    {
        return connection;
    }

    @Override
    public void close()
    {
        try
        {
            // Checking isClosed first lets close be called more than once. Errors are logged
            // rather than thrown, so callers using try-with-resources are not disrupted.
            if (!connection.isClosed())
            {
                connection.close();
            }
        }
        catch (SQLException ex)
        {
            // Keep application alive
            log.error("", ex);
        }
    }
}
