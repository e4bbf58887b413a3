/*
 * Implements count(*) as an aggregating column named COUNT. It filters a temporary result set with
 * the select's where clause, evaluated with the outer entry as a source. It returns a one-row
 * result set holding the number of matching entries as an Integer32.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Count extends Column implements Aggregator {

  public final static String COL_NAME = "COUNT";

  /**
   * Only "*" is accepted, and the alias is always COUNT.
   */
  public Count(String string) {
    super(COL_NAME);
    if (!string.equals("*")) {
      throw new IllegalArgumentException("* expected, other arguments are reserved");
    }
  }

  @Override
  List<Attribute> getAttributeList() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  ASN1Class getValue(RPNExpression.Source entry) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  Syntax getSyntax(List<Column> columnList, Mib mib) {
    // Integer syntax matches the Integer32 count stored in the result.
    return new Syntax(Syntax.ASN1BASETYPE_INTEGER);
  }

  @Override
  boolean isWritable(Mib mib) {
    return false;
  }

  @Override
  public NavigableResultSet computeAggregationResult(
          Mib mib,
          NavigableResultSet tempResultSet,
          SelectStmt selectStmt,
          NavigableResultSet.Entry outerEntry) throws SQLException {
    List<Column> c = new ArrayList<>();
    c.add(this);
    // Chaining the outer entry lets the where clause refer to values of the enclosing row.
    RPNCharacteristic ch = new RPNCharacteristic(
            selectStmt.getWhere(),
            new RPNExpression.SourceChain(outerEntry));
    NavigableResultSetImpl resultSet = new NavigableResultSetImpl(mib, c);
    NavigableResultSetImpl.EntryImpl entry = resultSet.buildEntry();
    // For example, when 3 of 5 temporary entries match the condition, the single row holds COUNT =
    // 3.
    entry.setValue(getName(), Integer32.valueOf(tempResultSet.getEntryList(ch).size()));
    resultSet.add(entry);
    return resultSet;
  }

  @Override
  public String toString() {
    return "count(*)";
  }

}
