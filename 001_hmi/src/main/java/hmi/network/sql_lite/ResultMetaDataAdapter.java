/*
 * Implements every ResultMetaData method by throwing UnsupportedOperationException, so it supplies
 * no metadata by itself. A subclass can override just the methods it needs, and any call it leaves
 * unhandled fails loudly.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Syntax;

public class ResultMetaDataAdapter implements ResultMetaData {

    /**
     * A caller that reaches a method not overridden gets an unchecked exception, not a default
     * such as zero, null or false.
     */
    @Override
    public int getColumnCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getColumnDisplaySize(final int column) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getColumnName(final int column) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Syntax getSyntax(final String columnName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasColumnName(final String columnLabel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isWritable(final String columnName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ASN1Class getDefaultValue(final String columnName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getColumnType(final int column) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * An index lookup by name also throws here rather than returning a not-found value.
     */
    @Override
    public int getColumnIndex(final String columnName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
