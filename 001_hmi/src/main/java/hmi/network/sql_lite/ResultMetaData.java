/*
 * Declares the metadata contract for query results: column count, names, indexes, types, syntax,
 * writability and default values.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Syntax;

import jsinterop.annotations.JsType;

/**
 * JsInterop exports this interface to JavaScript as sql.ResultSetMetaData.
 */
@JsType(namespace = "sql", name = "ResultSetMetaData")
public interface ResultMetaData {

    int getColumnCount();

    int getColumnDisplaySize(final int column);

    String getColumnName(final int column);

    Syntax getSyntax(final String columnName);

    boolean hasColumnName(final String columnLabel);

    boolean isWritable(final String columnName);

    ASN1Class getDefaultValue(final String columnName);

    int getColumnType(final int column);

    int getColumnIndex(final String columnName);
}
