/*
 * Wraps a SELECT statement as an RPN expression value, whose value is column 1 of the first entry
 * of a result set attached later through setResultSet.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;

/**
 * Represents a Sql-Subquery.
 *
 */
public class Subquery implements RPNExpression.HasValue {

    private final SelectStmt select;
    private NavigableResultSet resultSet;

    public Subquery(SelectStmt select) {
        this.select = select;
    }

    @Override
    public Object getValue() {
        // Needs setResultSet to have been called first, because resultSet stays null until then.
        return resultSet.getFirstEntry(null).getValue(1);
    }

    SelectStmt getSelect() {
        return select;
    }

    void setResultSet(NavigableResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public String toString() {
        return "(" + select.toString() + ")";
    }

}
