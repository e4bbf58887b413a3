/*
 * Holds logger names: a root "SQL" name plus MOPS, Table and SNMP children, each formed by
 * appending a dot-separated suffix to it.
 */
package hmi.network.sql_lite;

/**
 * Common SQL Constants
 */
public class SQLConstants {

    public static final String SQL_LOGGER_NAME = "SQL";
    public static final String MOPS_LOGGER_NAME = SQL_LOGGER_NAME + ".MOPS";
    public static final String TABLE_LOGGER_NAME = SQL_LOGGER_NAME + ".Table";
    public static final String SNMP_LOGGER_NAME = SQL_LOGGER_NAME + ".SNMP";

}
