/*
 * Parses SQL text or takes already parsed statements, checks and normalizes them against the MIB
 * with a fresh Normalizer, and hands them to an SQLDataProvider, either directly when it supports
 * synchronous access or through callbacks. After a select succeeds, result sets are sorted in
 * memory by their ORDER BY clauses and stored in mibResult with the cursor reset. After DML, the
 * counts are stored in updateCount. getResultSet, getMoreResults and getUpdateCount read that
 * shared state, so they reflect the latest completed execution. Blocking variants over an
 * asynchronous provider wait on SyncSelectCB or SyncDmlCB for at most timeoutSec seconds.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * Exposed to JavaScript as sql.Statement through JsInterop; members marked JsIgnore are hidden
 * from that API, and those marked GwtIncompatible, including the wait-based wrapper classes, are
 * left out of GWT client builds.
 */
@JsType(namespace = "sql", name = "Statement")
public class MibStatement {

    /*
        Client application can bind a ResultSetLogger here to influence the
        logging of the result. ResultSetLogger.log is executed in any case,
        the application has to implement the logging suppression
     */
    public static ResultSetLogger RESULTSET_LOGGER = new ResultSetLogger();

    /**
     * supportsSyncAccess on this provider decides whether the blocking methods call it directly or
     * go through the callback path with a waiting wrapper.
     */
    private final SQLDataProvider provider;
    /**
     * Passed, together with mibStreamResource, to every Normalizer this class creates for checking
     * statements.
     */
    private final Mib mib;
    /**
     * Turns SQL text into statement lists; callers pick the select or DML path from the type of
     * the first statement only.
     */
    private final SQLTransformer processor;

    private static final Logger LOGGER = Logger.getLogger(SQLConstants.SQL_LOGGER_NAME);
    private final MibUtils.DataResource mibStreamResource;
    /**
     * Null until the first select is post-processed; postQuery replaces it with the newest result
     * list.
     */
    protected List<NavigableResultSet> mibResult;
    /**
     * Null until the first DML completes; postDML replaces it with the newest counts.
     */
    protected List<Integer> updateCount;

    /**
     * Cursor shared by mibResult and updateCount; only postQuery resets it to 0, and postDML
     * leaves it as it is.
     */
    protected int resultIterator;

    /**
     * Seconds a blocking wrapper waits; the value is copied into each wrapper when it is created,
     * so a later setQueryTimeout does not affect a wait already running.
     */
    private int timeoutSec = 7;

    /**
     * Builds a new TableMetaData from the MIB on every call; nothing is cached.
     */
    @JsIgnore
    public TableMetaData analyze(String tableName) {
        return new TableMetaData(mib, tableName);
    }

    /**
     * For each key column of the table, takes the first select column whose identifier matches the
     * table name without namespace plus "." plus key, falling back to the augment table plus "."
     * plus key. Each key adds at most one entry, so a size mismatch means some key is missing.
     * Example: keys k1 and k2 with only k1 selected give a list of 1 against 2, and the method
     * throws.
     */
    List<SelectStmt.Key> getKeys(SelectStmt select, String tableName) throws SQLException {
        final TableMetaData tableMetaData = analyze(tableName);
        Normalizer normalizer = new Normalizer(mib, mibStreamResource);
        // Normalizes the select first so that its column identifiers can be matched against the
        // qualified key names.
        normalizer.checkAndNormalizeSelectStmt(select);
        ArrayList<SelectStmt.Key> keylist = new ArrayList<>();
        for (String key : tableMetaData.getKeys()) {
            for (Column col : select.getColumns()) {
                String s = SQLUtils.getTableNameWithoutNamespace(tableName) + '.' + key;
                String columnIdentifier = col.getColumnIdentifier(s);
                if (columnIdentifier == null) {
                    String augment = tableMetaData.getAugment();
                    // Only consulted when the direct match fails and the table declares an
                    // augment.
                    columnIdentifier = (augment != null) ? col.getColumnIdentifier(tableMetaData.getAugment() + '.' + key) : null;
                }
                if (columnIdentifier != null) {
                    keylist.add(new SelectStmt.Key(key, columnIdentifier));
                    // Stops at the first matching column, so a key selected twice is recorded
                    // once.
                    break;
                }
            }
        }
        if (tableMetaData.getKeys().size() != keylist.size()) {
            throw new SQLSyntaxErrorException("Key(s) <" + Arrays.deepToString(tableMetaData.getKeys().toArray()) + "> for table <" + tableName + "> not part of the select statement" + '\n' + "Adjust the select statement: " + select.toString());
        }
        return keylist;
    }

    /**
     * Forwards to the provider and also keeps the value for blocking wrappers created afterwards.
     */
    public void setQueryTimeout(int seconds) {
        provider.setQueryTimeout(seconds);
        timeoutSec = seconds;
    }

    /**
     * Requires a completed select: while mibResult is null this fails with a NullPointerException,
     * and once the cursor is past the end List.get throws.
     */
    public NavigableResultSet getResultSet() throws SQLException {
        return mibResult.get(resultIterator);
    }

    /**
     * Advances the cursor even when no result exists. Example: with two result sets the first call
     * moves to 1 and returns true, and the second moves to 2 and returns false.
     */
    public boolean getMoreResults() throws SQLException {
        ++resultIterator;
        return mibResult == null ? false : resultIterator < mibResult.size();
    }

    /**
     * Returns -1 when no DML has completed or the cursor is past the counts. Example: counts [3]
     * give 3 at cursor 0 and -1 after getMoreResults.
     */
    public int getUpdateCount() throws SQLException {
        if (updateCount == null) {
            return -1;
        }
        return resultIterator >= updateCount.size() ? -1 : updateCount.get(resultIterator);
    }

    /**
     * Package-private, so instances are created only from within hmi.network.sql_lite.
     */
    MibStatement(SQLDataProvider provider, Mib mib, MibUtils.DataResource mibStreamResource, SQLTransformer sqlProcessor) {
        this.provider = provider;
        this.mib = mib;
        this.mibStreamResource = mibStreamResource;
        processor = sqlProcessor;
    }

    /**
     * Normalizes the select in place, then adds one ColInfo per column in select order. The syntax
     * is resolved against the whole column list, and writability and default value come from the
     * MIB.
     */
    @JsIgnore
    public ResultMetaData getMetaData(SelectStmt selectStmt) throws SQLSyntaxErrorException {
        Normalizer normalizer = new Normalizer(mib, mibStreamResource);
        normalizer.checkAndNormalizeSelectStmt(selectStmt);
        ResultMetaDataImpl md = new ResultMetaDataImpl();
        selectStmt.getColumns()
                .forEach(s -> md.add(new ResultMetaDataImpl.ColInfo(s, s.getSyntax(selectStmt.getColumns(), mib), s.isWritable(mib), s.getDefaultValue(mib))));
        return md;
    }

    /**
     * computeSingle expects the text to parse into exactly one SelectStmt.
     */
    public ResultMetaData getMetaData(String selectStmt) throws SQLSyntaxErrorException {
        return getMetaData(processor.computeSingle(selectStmt, SelectStmt.class));
    }

    /**
     * Blocking; returns the first of the result sets produced for the single statement.
     */
    @JsIgnore
    @GwtIncompatible
    public NavigableResultSet executeQuery(SelectStmt selectStmt) throws SQLException {
        return executeQuery(new SelectStmt[]{selectStmt}).get(0);
    }

    /**
     * Calls {@link #executeQuery(java.util.List)}
     * @param selectStmt
     * @return
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public List<NavigableResultSet> executeQuery(SelectStmt[] selectStmt) throws SQLException {
        return executeQuery(Arrays.asList(selectStmt));
    }

    /**
     * Parse errors and a non-select first statement go to the callback. The whole parsed list is
     * handed on through a raw cast, and only its first element is type-checked.
     */
    public void executeQuery(String sql, SelectCB cb) {
        try {
            List<Statement> statement = processor.computeWithSQLException(sql);
            if (!(statement.get(0) instanceof SelectStmt)) {
                cb.onFailure(new SQLException("Expected select statement"));
            } else {
                executeQuery((List) statement, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    /**
     * SQL parsing is done in the caller's thread.
     *
     * @param sql Syntax must match {@link #executeQuery(java.util.List)}.
     * @return The single result set
     * @throws SQLException Thrown if the statement is not a select statement,
     * if not exactly one result set is produced or on execution problems
     */
    @JsIgnore
    @GwtIncompatible
    public NavigableResultSet executeQuery(String sql) throws SQLException {
        List<Statement> statement = processor.computeWithSQLException(sql);
        if (!(statement.get(0) instanceof SelectStmt)) {
            throw new SQLException("Expected select statement");
        }
        // The double cast reinterprets the parsed list as selects without copying or checking
        // later elements.
        List<NavigableResultSet> l = executeQuery((List<SelectStmt>) (List<?>) statement);
        // Text holding two selects yields two result sets and ends here with a message-less
        // SQLException.
        if (l.size() != 1) {
            throw new SQLException();
        }
        return l.get(0);
    }

    /**
     *
     * @param sql
     * @param cb
     *
     * Does not throw checked exceptions, errors are reported by
     * {@link GenericCB#onFailure}
     */
    public void execute(String sql, DmlCB cb) {
        execute(sql, new Properties(), cb);
    }

    /**
     *
     * @param sql
     * @param properties Unspecified properties given by the application. Set by the application
     * and passed to the driver.
     * @param cb
     *
     * Does not throw checked exceptions, errors are reported by
     * {@link GenericCB#onFailure}
     */
    @JsIgnore
    public void execute(String sql, Properties properties, DmlCB cb) {
        try {
            List<Statement> statement = processor.computeWithSQLException(sql);
            if (!(statement.get(0) instanceof DMLStmt)) {
                cb.onFailure(new SQLException("Expected DML statement"));
            } else {
                execute((List) statement, properties, cb);
            }
        } catch (SQLException ex) {
            cb.onFailure(ex);
        }
    }

    /**
     *
     * @param sql Syntax see {@link #executeQuery(java.util.List)}
     * @return The update count or the list of result sets if a query has been executed
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public Object execute(String sql) throws SQLException {
        return execute(sql, new Properties());
    }

    /**
     *
     * @param sql One or more SQL statements
     * @param properties Unspecified properties given by the application. Set by the application
     * and passed to the driver.
     * @return The update count or the list of result sets if a query has been executed.
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public Object execute(String sql, Properties properties) throws SQLException {
        List<Statement> statement = processor.computeWithSQLException(sql);
        if (statement.get(0) instanceof SelectStmt) {
            return executeQuery((List<SelectStmt>) (List<?>) statement);
        }
        return execute((List) statement, properties);  //Integer
    }

    /**
     *
     * @param selectStmtList List<SelectStatement>
     * @return List<NavigableResultSet>
     * @throws SQLException
     */
    public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectStmtList) throws SQLException {
        if (!provider.supportsSyncAccess()) {
            throw new SQLException("unsupported");
        }
        preQuery(selectStmtList);

        List<NavigableResultSet> resultList = provider.executeQuerySync(selectStmtList);
        postQuery(selectStmtList, this, resultList);
        return resultList;
    }

    /**
     *
     * @param selectStmtList List<SelectStatement>
     * @return List<NavigableResultSet>
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public List<NavigableResultSet> executeQuery(List<SelectStmt> selectStmtList) throws SQLException {
        List<NavigableResultSet> resultList;
        if (provider.supportsSyncAccess()) {
            preQuery(selectStmtList);

            resultList = provider.executeQuerySync(selectStmtList);
            postQuery(selectStmtList, this, resultList);
        } else {
            // synchronous wrapper needed
            SyncSelectCB cb = new SyncSelectCB(timeoutSec);
            executeQuery(selectStmtList, cb);
            resultList = cb.run();
        }
        return resultList;
    }

    /**
     * Trigger synchronous/blocking execution of a DML statement.
     *
     * @param dmlStmt
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public void execute(DMLStmt dmlStmt) throws SQLException {
        execute(new DMLStmt[]{dmlStmt});
    }

    @JsIgnore
    @GwtIncompatible
    public void execute(DMLStmt[] dmlStmt) throws SQLException {
        execute(Arrays.asList(dmlStmt), new Properties());
    }

    /**
     *
     * @param dmlStmt
     * @return The update count.
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public Integer execute(List<DMLStmt> dmlStmt) throws SQLException {
        return execute(dmlStmt, new Properties());
    }

    /**
     *
     * @param dmlStmt
     * @param properties Unspecified properties given by the application. Set by the application
     * and passed to the driver.
     * @return The update count.
     * @throws SQLException
     */
    @JsIgnore
    @GwtIncompatible
    public Integer execute(List<DMLStmt> dmlStmt, Properties properties) throws SQLException {
        if (provider.supportsSyncAccess()) {
            preDML(dmlStmt);

            List<Integer> l = provider.executeSync(dmlStmt);
            postDML(l.toArray(new Integer[]{}));
            return l.get(0);
        }
        // synchronous wrapper needed
        SyncDmlCB cb = new SyncDmlCB(timeoutSec);
        execute(dmlStmt, properties, cb);
        cb.run();
        return getUpdateCount();
    }

    /**
     *
     * @param selectList List<SelectStatement>
     * @param cb SelectCB
     */
    @JsIgnore
    public void executeQuery(List<SelectStmt> selectList, SelectCB cb) {
        try {
            preQuery(selectList);
            provider.executeQuery(selectList, new SelectChainCB(cb, selectList, this));
        } catch (Exception e) {
            throwSQLException(e, cb);
        }
    }

    /**
     * One Normalizer checks every statement in turn and normalizes each in place, stopping at the
     * first failure after the earlier ones are already changed. The text for the FINE log is built
     * only when FINE is enabled. Other exceptions are wrapped into SQLException.
     */
    private void preQuery(List<SelectStmt> selectList) throws SQLException {
        try {
            Normalizer normalizer = new Normalizer(mib, mibStreamResource);
            StringBuilder sb = new StringBuilder();
            for (SelectStmt selectStmt : selectList) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(selectStmt.toString());
                }

                normalizer.checkAndNormalizeSelectStmt(selectStmt);
            }
            LOGGER.fine(sb.toString());
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new SQLException(e);
        }

    }

    /**
     * Despite its name, it does not throw: it reports the failure to the callback, wrapping
     * exceptions other than SQLException.
     */
    private void throwSQLException(Exception e, GenericCB cb) {
        cb.onFailure(e instanceof SQLException ? (SQLException) e : new SQLException(e));
    }

    /**
     *
     * @param selectStmt SelectStatement
     * @param cb SelectCB
     */
    @JsIgnore
    public void executeQuery(SelectStmt selectStmt, SelectCB cb) {
        executeQuery(Arrays.asList(selectStmt), cb);
    }

    @JsIgnore
    public void execute(DMLStmt dmlStmt, DmlCB cb) {
        execute(dmlStmt, new Properties(), cb);
    }

    /**
     *
     * @param dmlStmt
     * @param properties Unspecified properties given by the application. Set by the application
     * and passed to the driver.
     * @param cb DmlCB
     */
    @JsIgnore
    public void execute(DMLStmt dmlStmt, Properties properties, DmlCB cb) {
        execute(Arrays.asList(dmlStmt), properties, cb);
    }

    /**
     *
     * @param stmtList List<DMLStmt>
     * @param cb DmlCB to indicate the success
     */
    @JsIgnore
    public void execute(List<DMLStmt> stmtList, DmlCB cb) {
        execute(stmtList, new Properties(), cb);
    }

    /**
     *
     * @param stmtList
     * @param properties Unspecified properties given by the application. Set by the application
     * and passed to the driver.
     * @param cb DmlCB to indicate the success
     */
    @JsIgnore
    public void execute(List<DMLStmt> stmtList, Properties properties, DmlCB cb) {
        try {
            preDML(stmtList);
            provider.execute(stmtList, properties, new DmlChainCB(cb));
        } catch (Exception e) {
            throwSQLException(e, cb);
        }
    }

    /**
     * Unlike preQuery, it always builds the statement text and logs it at INFO. Each statement
     * first gets its required MIB loaded, then is checked by its concrete type. A DMLStmt of any
     * other type only gets the MIB load. Check failures propagate unwrapped.
     */
    private void preDML(List<DMLStmt> stmtList) throws SQLException {
        Normalizer normalizer = new Normalizer(mib, mibStreamResource);
        StringBuilder sb = new StringBuilder();
        for (DMLStmt dmlStmt : stmtList) {
            // Every statement is preceded by a newline, so the logged message starts with one.
            sb.append("\n");
            sb.append(dmlStmt.toString());

            normalizer.loadRequiredMib(dmlStmt);

            if (dmlStmt instanceof UpdateStmt) {
                normalizer.checkUpdateStatement((UpdateStmt) dmlStmt);
            } else if (dmlStmt instanceof InsertIntoStmt) {
                normalizer.checkInsertStatement((InsertIntoStmt) dmlStmt);
            } else if (dmlStmt instanceof DeleteFromStmt) {
                normalizer.checkDeleteStatement((DeleteFromStmt) dmlStmt);
            }
        }
        LOGGER.info(sb.toString());
    }

    /**
     * Inner class, so onOk can store the counts in this statement through postDML before the
     * caller's callback runs. Failures are logged at INFO and passed on unchanged.
     */
    private class DmlChainCB implements DmlCB {

        private final DmlCB source;

        DmlChainCB(DmlCB source) {
            this.source = source;
        }

        @Override
        public void onOk(Integer... updateCount) {
            LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
            postDML(updateCount);
            source.onOk(updateCount);
        }

        @Override
        public void onFailure(Exception ex) {
            LOGGER.log(Level.INFO, "DmlChainCB.onFailure", ex);
            source.onFailure(ex);
        }
    }

    /**
     * Arrays.asList returns a fixed-size view backed by the given array. An empty varargs call
     * stores an empty list, so getUpdateCount then returns -1.
     */
    private void postDML(Integer[] updateCounts) {
        updateCount = Arrays.asList(updateCounts);
    }

    /**
     * Runs postQuery, which sorts and stores the results and resets the cursor, before the
     * caller's callback receives the result list.
     */
    private class SelectChainCB implements SelectCB {

        private final SelectCB source;
        private final List<SelectStmt> selectList;
        private final MibStatement mibStatement;

        SelectChainCB(SelectCB source, List<SelectStmt> selectList, MibStatement mibStatement) {
            this.source = source;
            this.selectList = selectList;
            this.mibStatement = mibStatement;
        }

        @Override
        public void onOk(List<NavigableResultSet> result) {
            try {
                postQuery(selectList, mibStatement, result);
            } catch (SQLSyntaxErrorException e) {
                source.onFailure(e);
            }
            source.onOk(result);
        }

        @Override
        public void onFailure(Exception ex) {
            LOGGER.log(Level.INFO, "SelectChainCB.onFailure", ex);
            source.onFailure(ex);
        }
    }

    /**
     * Pairs result sets with selects by position and sorts, in place, the entry list of each one
     * whose select has an ORDER BY. Example: with two selects where only the second orders, only
     * result 1 is sorted. Afterwards it logs, stores the list and resets the cursor to 0.
     */
    private void postQuery(List<SelectStmt> selectList, MibStatement mibStatement, List<NavigableResultSet> result) throws SQLSyntaxErrorException {
        int index = 0;
        for (NavigableResultSet rs : result) {
            if (!selectList.get(index).getOrderBy().isEmpty()) {
                orderBy(selectList.get(index).getOrderBy(), ((NavigableResultSetImpl) rs).list);
            }
            ++index;
        }

        RESULTSET_LOGGER.log(LOGGER, selectList, result);
        mibResult = result;
        resultIterator = 0;
    }

    /**
     * Builds one comparator per ORDER BY item in the written order and combines them in a
     * ComparatorChain. Collections.sort is stable, so rows the chain treats as equal keep the
     * order the provider gave them.
     */
    private static void orderBy(List<SelectStmt.OrderByStatement> orderByStatements, List<NavigableResultSet.Entry> entryList) {
        List<Comparator<NavigableResultSet.Entry>> comparators = new ArrayList<>();
        orderByStatements.forEach(statement -> {
            comparators.add(new ASN1ClassComparator(statement.getColumn(), statement.getOrder()));
        });
        ComparatorChain chain = new ComparatorChain();
        chain.addComparators(comparators);
        Collections.sort(entryList, chain);
    }

    /**
     * ASN1Null sorts first for ASC and last for any other order, and two nulls are equal. Other
     * values use ASN1Class.compareTo, with the sign flipped when the order is not ASC. Example:
     * null, 5, 3 sort as null, 3, 5 ascending and as 5, 3, null descending.
     */
    private static class ASN1ClassComparator implements Comparator<NavigableResultSet.Entry> {

        private final String columnName;
        protected final SelectStmt.OrderByStatement.Order order;

        public ASN1ClassComparator(String columnName, SelectStmt.OrderByStatement.Order order) {
            this.columnName = columnName;
            this.order = order;
        }

        @Override
        public final int compare(NavigableResultSet.Entry o1, NavigableResultSet.Entry o2) {
            Object value1 = o1.getValue(columnName, null);
            Object value2 = o2.getValue(columnName, null);
            if (value1 instanceof ASN1Null && value2 instanceof ASN1Null) {
                return 0;
            }
            if (value1 instanceof ASN1Null) {
                return order.equals(SelectStmt.OrderByStatement.Order.ASC) ? -1 : 1;
            }
            if (value2 instanceof ASN1Null) {
                return order.equals(SelectStmt.OrderByStatement.Order.ASC) ? 1 : -1;
            }
            int compare = ((ASN1Class) value1).compareTo(value2);
            if (order.equals(SelectStmt.OrderByStatement.Order.ASC)) {
                return compare;
            }
            return -compare;
        }
    }

    /**
     * State shared by the blocking wrappers. The callbacks set r and notify while holding this
     * object's monitor, and run checks finished() under the same monitor. A result that arrives
     * before run starts waiting is therefore seen and not lost.
     */
    @GwtIncompatible
    static class AbstractCB {

        /**
         * Exception kept for run to rethrow on the waiting thread.
         */
        Exception onFailure;

        enum response {
            onFailureCalled,
            onSuccessCalled,
            none
        };
        response r = response.none;
        /**
         * Its records are printed by run when the wait times out.
         */
        private final HandlerImpl handler = new HandlerImpl();
        private final boolean inMemoryLogger = false;

        void print() {
            handler.print();
        }

        /**
         * notifyAll needs the monitor, hence synchronized; callers that already hold it re-enter
         * it.
         */
        synchronized void releaseLock() {
            LOGGER.finest(getClass().getSimpleName());
            notifyAll();
        }

        boolean finished() {
            return r != response.none;
        }

        /**
         * Sets the state before notifying so that the woken run sees the failure.
         */
        public synchronized void onFailure(Exception caught) {
            r = response.onFailureCalled;
            onFailure = caught;
            releaseLock();
        }
    }

    /**
     * Inner class, so onOk can call postDML on the enclosing statement.
     */
    @GwtIncompatible
    class SyncDmlCB extends AbstractCB implements DmlCB {

        private final int timeoutSec;

        public SyncDmlCB(int timeoutSec) {
            super();
            this.timeoutSec = timeoutSec;
        }

        /**
         * Stores the counts before marking success, so they are visible when run returns.
         */
        public synchronized void onOk(Integer... updateCount) {
            LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
            postDML(updateCount);
            r = response.onSuccessCalled;
            releaseLock();
        }

        /**
         * Waits once, for at most timeoutSec times 1000 ms, and a timeoutSec of 0 makes
         * Object.wait block without limit. An interrupt becomes an SQLTimeoutException. On return,
         * a failure is rethrown, wrapped if it is not an SQLException. No response prints the
         * handler and throws a timeout with the elapsed milliseconds. Success returns normally.
         */
        void run() throws SQLException {
            LOGGER.finest("start");
            long startTimeMillis = System.currentTimeMillis();
            synchronized (this) {
                if (!finished()) {
                    try {
                        wait(timeoutSec * 1000);
                    } catch (InterruptedException ex) {
                        throw new SQLTimeoutException("", ex);
                    }
                }
            }
            switch (r) {
                case onFailureCalled:
                    if (onFailure instanceof SQLException) {
                        throw (SQLException) onFailure;
                    }
                    throw new SQLException(onFailure);
                case none:
                    long usedTime = System.currentTimeMillis() - startTimeMillis;
                    print();
                    throw new SQLTimeoutException("SyncDMLCB.Timeout occured. Used time(msec): " + usedTime + ", configured timeout (sec): " + timeoutSec);
            }
        }
    }

    /**
     * Static, since SelectChainCB has already post-processed the results before onOk is called.
     * The no-argument constructor waits 1 second.
     */
    @GwtIncompatible
    static class SyncSelectCB extends AbstractCB implements SelectCB {

        List<NavigableResultSet> resultList;

        private final int timeoutSec;

        SyncSelectCB() {
            this(1);
        }

        SyncSelectCB(int timeoutSec) {
            super();
            this.timeoutSec = timeoutSec;
        }

        /**
         * Stores the list before notifying, so run can return it.
         */
        public synchronized void onOk(List<NavigableResultSet> result) {
            r = response.onSuccessCalled;
            resultList = result;
            releaseLock();
        }

        /**
         * Same wait-and-dispatch logic as SyncDmlCB.run, but returns the stored result list on
         * success.
         */
        List<NavigableResultSet> run() throws SQLException {
            LOGGER.finest("start");
            long startTimeMillis = System.currentTimeMillis();
            synchronized (this) {
                if (!finished()) {
                    try {
                        wait(timeoutSec * 1000);
                    } catch (InterruptedException ex) {
                        throw new SQLTimeoutException("", ex);
                    }
                }
            }
            switch (r) {
                case onFailureCalled:
                    if (onFailure instanceof SQLException) {
                        throw (SQLException) onFailure;
                    }
                    throw new SQLException(onFailure);
                case none:
                    long usedTime = System.currentTimeMillis() - startTimeMillis;
                    print();
                    throw new SQLTimeoutException("SyncSelectCB.Timeout occured. Used time(msec): " + usedTime + ", configured timeout (sec): " + timeoutSec);
            }
            return resultList;
        }
    }

    /**
     * Collects log records in memory and prints them on demand.
     */
    @GwtIncompatible
    private static class HandlerImpl extends Handler {

        /**
         * Synchronized because publish may be called from several threads.
         */
        List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());

        public HandlerImpl() {
        }

        @Override
        public void publish(LogRecord record) {
            // the first frame outside of java.util.logging.Logger is taken as the source
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int callerIndex = 2;
            for (int i = 2; i < stackTrace.length; ++i) {
                if (!stackTrace[i].getClassName().equals("java.util.logging.Logger")) {
                    callerIndex = i;
                    break;
                }
            }
            StackTraceElement caller = stackTrace[callerIndex];
            record.setSourceClassName(caller.getClassName());
            record.setSourceMethodName(caller.getMethodName());
            records.add(record);
        }

        /**
         * Prints each record as the date, the logger name and the source class and method, if set,
         * followed by the message formatted with MessageFormat and its parameters.
         */
        public void print() {
            records.stream().forEach(logRecord -> {
                System.out.print(new Date(logRecord.getMillis()).toString() + " ");
                System.out.print(logRecord.getLoggerName());
                String srcClassName = logRecord.getSourceClassName();
                String methodName = logRecord.getSourceMethodName();
                if (srcClassName != null) {
                    System.out.print(": " + srcClassName);
                }
                if (methodName != null) {
                    System.out.print("." + methodName);
                }
                System.out.println("");
                MessageFormat mf = new MessageFormat(logRecord.getMessage());
                System.out.format(mf.format(logRecord.getParameters()));
                System.out.println("");
            });
        }

        /**
         * Nothing to flush: records live only in memory.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Provides means for the application to influence the logging in
     * hmi.network.sql_lite
     */
    public static class ResultSetLogger {

        /**
         * Works only when FINE is enabled, yet writes at INFO. Each select is paired with result i
         * by position and rendered with toString(true). Any exception, for example fewer results
         * than selects, is dropped and nothing is logged, so logging cannot fail a query.
         * Subclasses may override this.
         */
        public void log(Logger logger, List<SelectStmt> selectList, List<NavigableResultSet> result) {
            if (logger.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder();
                try {
                    for (int i = 0; i < selectList.size(); ++i) {
                        sb.append(selectList.get(i).toString()).append("\n")
                                .append(result.get(i).toString(true));
                    }
                    logger.info(sb.toString());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Callback for the execution of DML statements.
     */
    public interface DmlCB extends GenericCB {

        /**
         * Receives the counts from the provider; the chain wrappers store them through postDML.
         */
        void onOk(Integer... updateCount);
    }

    /**
     * Callback for the execution of select statements.
     */
    public interface SelectCB extends GenericCB {

        /**
         * Result sets arrive in select order, which postQuery relies on when pairing each one with
         * its ORDER BY.
         */
        void onOk(List<NavigableResultSet> result);
    }

    /**
     * Callback for success or failure.
     */
    public interface GenericCB {

        /**
         * Called if the execution fails.
         *
         * @param exception
         */
        void onFailure(Exception exception);
    }

}
