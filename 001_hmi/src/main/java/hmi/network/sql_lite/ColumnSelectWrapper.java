/*
 * A column whose value comes from a nested select. It reads its value from the entry by its own
 * name, takes its syntax from that select's aggregator, and is never writable.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.Syntax;

import java.util.Collections;
import java.util.List;

public class ColumnSelectWrapper extends Column {

  final SelectStmt select;

  public ColumnSelectWrapper(String alias, SelectStmt columnSelect) {
    super(alias);
    select = columnSelect;
  }

  @Override
  List<Attribute> getAttributeList() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public String getNamespace() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  Object getValue(RPNExpression.Source entry) {
    // Looks the value up by alias with null as the second argument, because the column has no
    // attributes of its own.
    return entry.getValue(getName(), null);
  }

  @Override
  Syntax getSyntax(List<Column> columnList, Mib mib) {
    // The aggregator must also be a Column, as Count is, or the cast fails.
    return ((Column) select.getAggregator()).getSyntax(columnList, mib);
  }

  @Override
  boolean isWritable(Mib mib) {
    return false;
  }

  @Override
  public String toString() {
    return "(" + select.toString() + " AS " + getAlias() + ")";
  }

}
