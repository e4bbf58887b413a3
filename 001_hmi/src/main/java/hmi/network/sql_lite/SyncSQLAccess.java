package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.util.List;
import java.util.Properties;

/**
 * The class SyncSQLAccess provides an access to the {@link MibConnection}.
 * This class is able to read the specified {@link SelectStmt} or {@link DMLStmt} and
 * to use the {@link MibConnection} to the remote server to perform the query.
 */
@Deprecated
@GwtIncompatible
abstract class SyncSQLAccess {

    /**
     * Synchronously run the SQL-query on given select statement of the specified
     * connection.
     *
     * @param channel The channel or connection
     * @param selectStmt The statement to execute
     * @param properties Not used (can be <code>null</code>)
     * @return The result set of the SQL-query
     * @throws InterruptedException If the execution was interrupted
     * @throws Exception If the query fails
     */
    public static NavigableResultSet executeQuery(MibConnection channel, SelectStmt selectStmt, Properties properties) throws InterruptedException, Exception {
        return channel.createStatement().executeQuery(new SelectStmt[]{selectStmt}).get(0);
    }

    /**
     * Synchronously run the SQL-query on given select statements of the specified
     * connection.
     *
     * @param channel The channel or connection
     * @param selectStmt The statement to execute
     * @param properties Not used (can be <code>null</code>)
     * @return List with result sets of the SQL-queries
     * @throws InterruptedException If the execution was interrupted
     * @throws Exception If the query fails
     */
    public static List<NavigableResultSet> executeQuery(MibConnection channel, SelectStmt[] selectStmt, Properties properties) throws InterruptedException, Exception {
        return channel.createStatement().executeQuery(selectStmt);
    }

    /**
     * Synchronously execute the SQL-statement(s) of the specified connection.
     *
     * @param channel The channel or connection
     * @param dmlStmt The statement to execute
     * @param properties Not used (can be <code>null</code>)
     * @throws InterruptedException If the execution was interrupted
     * @throws Exception If the execution fails
     */
    public static void execute(MibConnection channel, DMLStmt dmlStmt, Properties properties) throws InterruptedException, Exception {
        channel.createStatement().execute(dmlStmt);
    }

    /**
     * Synchronously execute the SQL-statement(s) of the specified connection.
     *
     * @param channel The channel or connection
     * @param dmlStmt The statement to execute
     * @param properties Not used (can be <code>null</code>)
     * @throws InterruptedException If the execution was interrupted
     * @throws Exception If the execution fails
     */
    public static void execute(MibConnection channel, DMLStmt[] dmlStmt, Properties properties) throws InterruptedException, Exception {
        channel.createStatement().execute(dmlStmt);
    }

    private SyncSQLAccess() {
    }

}
