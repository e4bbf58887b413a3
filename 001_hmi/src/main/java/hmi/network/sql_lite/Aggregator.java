/*
 * Contract for columns that reduce a temporary result set to an aggregate result set.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;

import java.sql.SQLException;

public interface Aggregator {

  public NavigableResultSet computeAggregationResult(Mib mib, NavigableResultSet tempResultSet, SelectStmt selectStmt, NavigableResultSet.Entry entry)
          throws SQLException;

}
