/*
 * Builds an insert of named values into one table, with a row status chosen by active or inactive.
 * Values keep their first insertion order, and a repeated name replaces the earlier value.
 * toString renders the column names and then the RPN values.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.mib.constants.SNMPv2_TC;

import java.util.Objects;

public class InsertIntoStmt extends AbstractStmt {

  /**
   * Defaults to CREATE_AND_GO, so a new statement is active until inactive is called.
   */
  private SNMPv2_TC.RowStatus rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_GO;

  @Deprecated
  public InsertIntoStmt(String tableName) {
    super(tableName);
  }

  public InsertIntoStmt active() {
    rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_GO;
    return this;
  }

  public InsertIntoStmt inactive() {
    rowStatus = SNMPv2_TC.RowStatus.CREATE_AND_WAIT;
    return this;
  }

  public InsertIntoStmt values(HasASN1ValueAndName ... value) {
    super.setValues(value);
    return this;
  }

  Integer getRowStatusValue() {
    return rowStatus.getValue();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("insert into ");
    sb.append(SQLUtils.toValidSQLVarName(getTableName()));
    // Only the non-default status is printed, as the word inactive after the table name.
    sb.append(rowStatus == SNMPv2_TC.RowStatus.CREATE_AND_GO ? "" : " inactive" );
    sb.append(" (");
    // Both loops walk the same ordered values, so the i-th name lines up with the i-th value. For
    // example, names x and y give "(x, y)" followed by their two values in the same order.
    for (int i = 0; i < getValues().length; i++) {
      HasASN1ValueAndName v = getValues()[i];
      sb.append(v.getName());
      if (i + 1 < getValues().length) {
        sb.append(", ");
      }
    }
    sb.append(")");
    sb.append(" values ");
    sb.append("(");
    for (int i = 0; i < getValues().length; i++) {
      HasASN1ValueAndName v = getValues()[i];
      sb.append(v.getValue().toRpnStringValue());
      if (i + 1 < getValues().length) {
        sb.append(", ");
      }
    }
    sb.append(")");
    return sb.toString();
  }

  @Override
  public boolean equals(Object anotherObject) {
    if (anotherObject instanceof InsertIntoStmt) {
      InsertIntoStmt anotherInsert = (InsertIntoStmt) anotherObject;
      // Equality compares the rendered text, so it covers the table, status, names and values.
      return toString().equals(anotherInsert.toString());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 47 * hash + Objects.hashCode(this.rowStatus);
    return hash;
  }

}
