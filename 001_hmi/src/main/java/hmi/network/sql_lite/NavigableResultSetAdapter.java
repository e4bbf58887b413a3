/*
 * Base implementation of NavigableResultSet whose cursor, column, metadata and formatting methods
 * throw UnsupportedOperationException, while its lookup helpers are all built on
 * getEntryList(Characteristic). A subclass that overrides that one method makes every
 * getFirstEntry variant and the no-argument and expression-based getEntryList variants work. The
 * expression variants first parse the text with an SQLTransformer and wrap the result in an
 * RPNCharacteristic.
 */
package hmi.network.sql_lite;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;

import java.sql.SQLException;
import java.util.List;

import jsinterop.annotations.JsIgnore;

/**
 * Adapter for NavigableResultSet which can be used as super class for other implementations.
 */
public class NavigableResultSetAdapter implements NavigableResultSet {
    @Override
    public int getRow(NavigableResultSet.Entry entry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int findColumn(String columnLabel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getRow() throws SQLException  {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean next() throws SQLException {
                throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> Object getObject(String columnLabel, Class<T> type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @JsIgnore
    @Override
    public List<Entry> getEntryList(Characteristic<RPNExpression.SourceChainSource> characteristic) {
        // Until a subclass overrides this, every lookup helper below that delegates here fails the
        // same way.
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @JsIgnore
    @Override
    public Entry getFirstEntry(Characteristic<RPNExpression.SourceChainSource> characteristic) {
        List<Entry> l = getEntryList(characteristic);
        // An empty list yields null rather than an exception.
        return l.size() > 0 ? l.get(0) : null;
    }

    @JsIgnore
    @Override
    public Entry getFirstEntry(SQLTransformer transformer, String expression) {
        // Any exception from parsing or lookup, including the default
        // UnsupportedOperationException, is rethrown as an IllegalArgumentException with the
        // original as its cause.
        try {
            return getFirstEntry(new RPNCharacteristic(transformer.parseSearchCondition(expression)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @JsIgnore
    @Override
    public List<Entry> getEntryList(SQLTransformer transformer, String expression) {
        try {
            return getEntryList(new RPNCharacteristic(transformer.parseSearchCondition(expression)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @JsIgnore
    @Override
    public Entry getFirstEntry() {
        // Passes a null characteristic, so the result depends on how the overriding getEntryList
        // handles null.
        return getFirstEntry(null);
    }

    @JsIgnore
    @Override
    public List<Entry> getEntryList() {
        // Same null-characteristic delegation as getFirstEntry(), returning the whole list.
        return getEntryList(null);
    }

    @Override
    public ResultMetaData getMetaData() throws SQLException {
             throw new UnsupportedOperationException("Not supported yet.");
    }

    @JsIgnore
    @Override
    public String toString(boolean useDisplayHint) {
            throw new UnsupportedOperationException("Not supported yet.");
    }

}
