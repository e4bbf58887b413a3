package hmi.network.sql_lite;

/**
 * A data manipulation statement: insert, update or delete.
 */
public interface DMLStmt extends Statement {
}
