package hmi.network.sql_lite;

/**
 * A statement of the SQL dialect: a select or a DML statement.
 */
public interface Statement {
}
