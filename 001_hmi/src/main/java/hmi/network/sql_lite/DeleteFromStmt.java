/*
 * Represents a delete on one table with an optional where condition. Each where call replaces the
 * condition and returns this for chaining, and toString renders SQL-like text.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.ObjectName;

import java.util.Objects;

public class DeleteFromStmt implements DMLStmt, HasWhere {

  private RPNExpression where = null;
  private final ObjectName tableName;

  @Deprecated
  public DeleteFromStmt(String tableName) {
    this.tableName = new ObjectName(tableName);
  }

  String getFullyQualifiedTableName() {
    return tableName.getFullyQualifiedName();
  }

  ObjectName getTableName() {
    return tableName;
  }

  @Override
  public DeleteFromStmt where(String where) {
    this.where = new RPNExpression(where);
    return this;
  }

  @Override
  public DeleteFromStmt where(RPNExpression where) {
    this.where = where;
    return this;
  }

  public RPNExpression getWhere() {
    // With no condition set, returns a constant-true expression, so callers treat the delete as
    // matching every row. toString still omits the where part in that case.
    return where == null ? new RPNExpression(Boolean.TRUE.toString()) : where;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("delete from ");
    sb.append(SQLUtils.toValidSQLVarName(getTableName()));
    if (where != null) {
      sb.append(" where ");
      sb.append(where.toInfixString());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object anotherObject) {
    if (anotherObject instanceof DeleteFromStmt) {
      DeleteFromStmt anotherDelete = (DeleteFromStmt) anotherObject;
      // Equality compares the rendered text. A condition set from a string and one set as an
      // expression are therefore equal when they print the same infix form.
      return toString().equals(anotherDelete.toString());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 79 * hash + Objects.hashCode(this.where);
    hash = 79 * hash + Objects.hashCode(this.tableName);
    return hash;
  }

}
