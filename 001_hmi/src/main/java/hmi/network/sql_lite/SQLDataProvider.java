package hmi.network.sql_lite;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * Data provider executing SQL statements against a MIB
 */
@JsType(namespace = "sql")
public interface SQLDataProvider {

    String PROP_SINGLE_REQUEST = "PROP_SINGLE_REQUEST";

    /**
     * Executes multiple select statements
     *
     * @param selectList The list of select statements to be executed
     * @param cb The callback to be called with the results or an error
     */

    void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB cb) throws Exception;


    /**
     * Executes multiple DML statements and returns the number of concerned rows
     *
     * @param dmlList The list of dml statements to be executed
     * @param cb The callback to be called with the results or an error
     */

    void execute(List<DMLStmt> dmlList, MibStatement.DmlCB cb) throws Exception;


    /**
     * Executes multiple DML statements and returns the number of concerned rows.
     * By default the properties are ignored.
     *
     * @param dmlStmtList The list of dml statements to be executed
     * @param properties Some additional information from the executing system
     * @param cb The callback to be called with the results or an error
     */

    @JsIgnore
    default void execute(List<DMLStmt> dmlStmtList, Properties properties, MibStatement.DmlCB cb) throws Exception {
        execute(dmlStmtList, cb);
    }


    /**
     * Does this provider support synchronous access
     * @return True if sync access is possible
     */

    default boolean supportsSyncAccess() {
        return false;
    }

    /**
     * Synchronous query execution.
     *
     * @param selectList The list of select statements to be executed
     */

    default List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
        throw new UnsupportedOperationException();
    }


    /**
     * Synchronous DML execution.
     *
     * @param dmlList The list of dml statements to be executed
     */

    default List<Integer> executeSync(List<DMLStmt> dmlList) throws SQLException {
        throw new UnsupportedOperationException();
    }


    /**
     * Set the MIB this provider can access
     * @param mib The MIB
     */

    void setMib(Mib mib);


    /**
     * The function to be called to close the data provider
     */

    void close(AsyncCallback callback);

    /**
     * Set the query timeout
     * @param timeout The timeout
     */

    void setQueryTimeout(int timeout);

    /**
     * Set the internal data resource
     * @param dataResource The resource
     */

    void setMibDataResource(MibUtils.DataResource dataResource);

}
