/*
 * Turns parsed SELECT statements into per-table MIB attribute requests, then builds SQL-style
 * result sets from the table data those requests return. Both passes share a map from table object
 * name to RequestData. createSingleQueryRequest walks the statement, its FROM sub-select, pivot
 * selects, joins, column selects, unions and subqueries inside WHERE and ON expressions, and adds
 * each needed attribute to the owning table's set. evaluateSingleQueryResponse later walks the
 * same statement tree and reads each table's resultSet from that map, so every table it touches
 * must have an entry with its resultSet filled before this pass runs. castException converts MIB
 * and HTTP request failures into java.sql exceptions for the statement callbacks.
 */
package hmi.network.sql_lite;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.RequestTimeoutException;

import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;

public abstract class SQLDataProviderAdapter implements SQLDataProvider {

  /**
   * Per-table request record kept in the shared map: the first pass fills attributeList, and the
   * second pass reads resultSet through getMopsResultSet.
   */
  static class RequestData {

    /**
     * A set, so an attribute referenced by several clauses (select list, WHERE, several ON
     * expressions) is requested only once.
     */
    Set<ObjectName> attributeList = new HashSet<ObjectName>();
    NavigableResultSetImpl resultSet;
  }

  /**
   * Pairs a union clause with its evaluated rows so that mergeUnionResult can check isAll
   * separately for each union.
   */
  private static class UnionResult {

    NavigableResultSet result;
    SelectStmt.Union union;

    private UnionResult(SelectStmt.Union union, NavigableResultSet result) {
      this.union = union;
      this.result = result;
    }

  }

  /**
   * Lets an expression be evaluated against a row that lacks some of its variables: a variable the
   * wrapped source rejects with IllegalArgumentException reads as ASN1Null instead of failing the
   * whole merge. mergeFullOuterJoinResult relies on this because rows from one table do not carry
   * the columns of the other tables.
   */
  private static class ValueOrNullSource implements RPNExpression.Source {

    private final RPNExpression.Source source;

    private ValueOrNullSource(RPNExpression.Source source) {
      this.source = source;
    }

    @Override
    public Object getValue(String varName, Boolean convert) {
      try {
        return source.getValue(varName, convert);
      } catch (IllegalArgumentException e) {
        return ASN1Null.INSTANCE;
      }
    }

  }

  /**
   * Output column of a pivot table, one per row of the pivot base result; value keeps that row's
   * index value so transferToPivotTable can find the base row again when filling the column.
   */
  private static class PivotColumn extends Column {

    Object value;

    private PivotColumn(String alias) {
      super(alias);
    }

    private PivotColumn(String alias, Object value) {
      this(alias);
      this.value = value;
    }

    @Override
    List<Attribute> getAttributeList() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    Object getValue(RPNExpression.Source entry) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    Syntax getSyntax(List<Column> columnList, Mib mib) {
      return ExtSyntax.createInteger();
    }

    @Override
    boolean isWritable(Mib mib) {
      return false;
    }

  }

  /**
   * The string "true", parsed as an always-true RPN expression for joins that have no ON
   * condition, so the first row of the joined table matches.
   */
  private static final String TRUE = Boolean.TRUE.toString();
  /**
   * Source that resolveToAttribute passes to MibUtils.load to bring the definitions of a namespace
   * into the MIB.
   */
  MibUtils.DataResource mibDataResource;
  protected Mib mib;

  @Override
  public void setQueryTimeout(int seconds) {
  }

  /**
   * Wraps each table entry in a proxy instead of copying it, so rows read through to the
   * MibTableEntry; the proxies support only name-based lookup.
   */
  static NavigableResultSetImpl getResultSet(MibTable table, List<Column> columnList) throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(table.getMib(), columnList);
    for (MibTableEntry entry : table.getEntryList()) {
      rs.list.add(new MibTableEntryProxy(entry));
    }
    return rs;
  }

  /**
   * Delegates name-based reads to the wrapped table entry; reading by column index throws.
   */
  private static class MibTableEntryProxy extends NavigableResultSet.AbstractEntry {

    private MibTableEntry source;

    private MibTableEntryProxy(MibTableEntry source) throws SQLException {
      this.source = source;
    }

    @Override
    public ASN1Class getValue(int columnIndex) throws IllegalArgumentException {
      throw new UnsupportedOperationException();
    }

    @Override
    public ASN1Class getValue(String col, Boolean aliasOnly) {
      return source.getValue(col, aliasOnly);
    }
  }

  /**
   * Column list for the conditional-join result: attributes needed by WHERE first, then each
   * select column kept whole when the flat result already has a column with its identifier, or
   * expanded into its underlying attributes otherwise, then the attributes used by WHERE clauses
   * of inner selects. The list is not deduplicated.
   */
  private static List<Column> getTableAttributesWithWhereAndOnConditionsFromAlias(SelectStmt selectStmt, ResultMetaData metaData) throws SQLException {
    List<Column> colList = new ArrayList<Column>();
    colList.addAll(selectStmt.getAttributeListForExpression(selectStmt.getWhere()));

    for (Column col : selectStmt.column) {
      if (metaData.hasColumnName(col.getIdentifier())) {
        colList.add(col);
      } else {
        colList.addAll(col.getAttributeList());
      }
    }
    colList.addAll(selectStmt.getInnerSelectWhereAttributes());
    return colList;
  }

  /**
   * Adds to the FROM table's attribute set every selected attribute that belongs to that table and
   * every WHERE variable that is a leaf object of the table's MIB attribute, then recurses into
   * WHERE subqueries and the selects of all unions.
   */
  private static void createSingleBaseTableRequest(Mib mib, SelectStmt selectStmt, SelectStmt.Name name, Map<ObjectName, RequestData> requestMap) throws DOMException {
    Set<ObjectName> attributeList = getAttributeList(name.getObjectName(), requestMap);
    for (Attribute s : selectStmt.getAttributeList()) {
      if (s.isPartOfTable(selectStmt.getFrom())) {
        attributeList.add(new ObjectName(s.getColumnName(), s.getNamespace()));
      }
    }
    // Copied into a set so a variable used several times in WHERE is examined once.
    for (String variableName : new HashSet<String>(selectStmt.getWhere().getRequiredVariables())) {

      ColumnName on = ColumnName.parse(variableName);
      // A variable qualified with another table's name, for example t2.x when FROM is t1, is left
      // to the join request builders.
      if (on.isTableNameSet() && !on.getTableName().equals(selectStmt.getFrom().getIdentifier())) {
        continue;
      }
      // Unqualified names and names qualified with the FROM table are rebound to the FROM table's
      // object name.
      on = new ColumnName(on.getColumnName(), selectStmt.getFrom().getObjectName().getName());

      MibAttribute attr = mib.getMibAttribute(selectStmt.getFrom().getFullyQualifiedName());

      // Only names that are leaf objects of the FROM attribute are requested, so unqualified
      // aliases or columns of joined tables are not added to the base table.
      if (isChild(on.getColumnName(), Arrays.asList(attr.getAllLeafObjects()))) {
        attributeList.add(new ObjectName(on.getColumnName(), selectStmt.getFrom().getObjectName().getNamespace()));
      }
    }
    createExpressionRequest(mib, selectStmt.getWhere(), requestMap);
    for (SelectStmt.Union union : selectStmt.getUnionList()) {
      createSingleQueryRequest(mib, union.select, requestMap);
    }

  }

  /**
   * For each full outer join table, collects the selected attributes of that table and the WHERE
   * variables explicitly qualified with its name or alias; unqualified WHERE variables are not
   * attributed to outer-joined tables.
   */
  private static void createSingleFullOuterJoinRequest(SelectStmt selectStmt, Map<ObjectName, RequestData> requestMap) {
    SelectStmt.FullOuterJoin[] fullOuterJoin = selectStmt.getFullOuterJoin();
    for (SelectStmt.FullOuterJoin fo : fullOuterJoin) {
      Set<ObjectName> attributeList = getAttributeList(fo.getName().getObjectName(), requestMap);
      for (Attribute s : selectStmt.getAttributeList()) {
        if (s.isPartOfTable(fo.getName())) {
          attributeList.add(new ObjectName(s.getColumnName(), fo.getName().getObjectName().getNamespace()));
        }
      }
      RPNCharacteristic rpnWhere = new RPNCharacteristic(selectStmt.getWhere());
      for (String objectName : new HashSet<String>(rpnWhere.getRpnExpression().getRequiredVariables())) {
        ColumnName on = ColumnName.parse(objectName);
        if (on.isTableNameSet() && fo.getName().hasName(on.getTableName())) {
          attributeList.add(new ObjectName(on.getColumnName(), fo.getName().getObjectName().getNamespace()));
        }
      }
    }
  }

  /**
   * For each conditional join, requests the joined table's selected attributes and routes every ON
   * variable to the table it names: the joined table itself, the FROM table when unqualified or
   * qualified with the base name, or another joined table. WHERE variables qualified with the
   * joined table are added too, and subqueries inside ON are requested last.
   */
  private static void createSingleLeftJoinRequest(Mib mib, SelectStmt selectStmt, SelectStmt.Name name, Map<ObjectName, RequestData> requestMap) {

    // Shared across all joins, so a base-table column referenced by several ON clauses is added to
    // the FROM table only once.
    HashSet<ColumnName> refTableQueryAttributes = new HashSet<ColumnName>();

    for (SelectStmt.ConditionalJoin cj : selectStmt.getConditionalJoins()) {
      Set<ObjectName> attributeList = getAttributeList(cj.getName().getObjectName(), requestMap);
      RPNCharacteristic rpn = new RPNCharacteristic(cj.getOn());
      for (Attribute s : selectStmt.getAttributeList()) {
        if (s.isPartOfTable(cj.getName())) {
          attributeList.add(s.getFullyQualifiedName());
        }
      }
      for (String variableName : new HashSet<String>(rpn.getRpnExpression().getRequiredVariables())) {
        ColumnName on = ColumnName.parse(variableName);
        if (on.isTableNameSet() && cj.getName().hasName(on.getTableName())) {
          attributeList.add(new ObjectName(on.getColumnName(), cj.getName().getObjectName().getNamespace()));
        } else {
          // An unqualified variable is treated as a base-table column.
          if (on.getTableName() == null || name.hasName(on.getTableName())) {
            on = new ColumnName(on.getColumnName(), selectStmt.getFrom().getObjectName().getName());

            if (!refTableQueryAttributes.contains(on)) {
              // Names that are select-list aliases are not requested from the base table; they are
              // also not recorded, so they are re-checked on every occurrence.
              if (!selectStmt.isAliasColumn(on.getColumnName())) {
                getAttributeList(name.getObjectName(), requestMap).add(new ObjectName(on.getColumnName(), selectStmt.getFrom().getObjectName().getNamespace()));
                refTableQueryAttributes.add(on);
              }
            }
          } else {
            // the variable refers to another joined table (table.column or alias.column)

            for (SelectStmt.ConditionalJoin cj1 : selectStmt.getConditionalJoins()) {
              // Exact comparison with the join's name, and only the first join with that name
              // receives the attribute.
              if (cj1.name.getName().equals(on.getTableName())) {
                getAttributeList(cj1.name.getObjectName(), requestMap).add(new ObjectName(on.getColumnName(), cj1.name.getObjectName().getNamespace()));
                break;
              }

            }

          }

        }
      }
      RPNCharacteristic rpnWhere = new RPNCharacteristic(selectStmt.getWhere());
      for (String objectName : new HashSet<String>(rpnWhere.getRpnExpression().getRequiredVariables())) {
        ColumnName on = ColumnName.parse(objectName);
        if (on.isTableNameSet() && cj.getName().hasName(on.getTableName())) {
          attributeList.add(new ObjectName(on.getColumnName(), cj.getName().getObjectName().getNamespace()));
        }
      }

      createExpressionRequest(mib, cj.getOn(), requestMap);
    }
  }

  /**
   * Only Subquery tokens matter here; each one's select is requested recursively so its tables
   * join the same map.
   */
  private static void createExpressionRequest(Mib mib, RPNExpression expression, Map<ObjectName, RequestData> requestMap) {
    for (RPNExpression.RPNToken token : expression.getRPNTokens()) {
      if (token instanceof Subquery) {
        createSingleQueryRequest(mib, ((Subquery) token).getSelect(), requestMap);
      }
    }
  }

  /**
   * Pivot statements request only their pivot select and the optional second select. Other
   * statements request either the base table or the FROM sub-select, then outer-joined and
   * conditionally joined tables, then every column sub-select, all into the same map.
   */
  static void createSingleQueryRequest(Mib mib, SelectStmt selectStmt, Map<ObjectName, RequestData> requestMap) {

    if (selectStmt.isPivot()) {
      createSingleQueryRequest(mib, selectStmt.getPivotSelect(), requestMap);
      if (selectStmt.pivot2Select != null) {
        createSingleQueryRequest(mib, selectStmt.pivot2Select, requestMap);
      }
    } else {
      SelectStmt.Name baseName = selectStmt.getFrom();
      SelectStmt subSelect = selectStmt.getFromQuerySelect();
      if (subSelect == null) {
        createSingleBaseTableRequest(mib, selectStmt, baseName, requestMap);
      } else {
        createSingleQueryRequest(mib, subSelect, requestMap);
      }
      createSingleFullOuterJoinRequest(selectStmt, requestMap);
      createSingleLeftJoinRequest(mib, selectStmt, baseName, requestMap);
      if (selectStmt.containsColumnSelect()) {
        for (ColumnSelectWrapper sWrapper : selectStmt.getColummSelectWrapperList()) {
          createSingleQueryRequest(mib, sWrapper.select, requestMap);
        }
      }
    }
  }

  @Override
  public void executeQuery(List<SelectStmt> selectStmt, MibStatement.SelectCB cb) throws Exception {
  }

  @Override
  public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws Exception {
  }

  @Override
  public void setMib(Mib mib) {
    this.mib = mib;
  }

  @Override
  public final void setMibDataResource(MibUtils.DataResource mibStreamResource) {
    this.mibDataResource = mibStreamResource;
  }

  /**
   * The callback is handed to the scheduler as a deferred task, so it runs later rather than
   * inside close.
   */
  @Override
  public void close(AsyncCallback cb) {
    Scheduler.get().scheduleDeferred(new Runnable() {
      @Override
      public void run() {
        cb.onSuccess(null);
      }
    });
  }

  /**
   * Linear search by string equality; a null child list counts as no match.
   */
  private static boolean isChild(String name, List<String> children) {
    if (children == null) {
      return false;
    }
    for (String s : children) {
      if (name.equals(s)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get-or-create: the returned set is the one stored in the map, so callers add attributes to it
   * directly.
   */
  private static Set<ObjectName> getAttributeList(ObjectName name, Map<ObjectName, RequestData> requestMap) {
    RequestData requestData = requestMap.get(name);
    if (requestData == null) {
      requestData = new RequestData();
      requestMap.put(name, requestData);
    }
    return requestData.attributeList;
  }

  /**
   * Builds the rows for one select from the filled request map. Pivot selects are transposed;
   * otherwise rows come from the FROM sub-select or the base table, joined tables are merged in,
   * and then either the aggregator runs or column selects are filled and WHERE filters the rows.
   * Union selects are evaluated recursively with the same outer entry and appended. outerEntry is
   * the enclosing row for correlated column selects and is handed on to pivot, join, aggregator
   * and union evaluation.
   */
  NavigableResultSetImpl evaluateSingleQueryResponse(Mib mib, SelectStmt select, NavigableResultSet.Entry outerEntry, Map<ObjectName, RequestData> requestMap) throws SQLException {
    NavigableResultSetImpl resultSet = null;
    if (select.isPivot()) {
      resultSet = computePivotTable(mib, select, outerEntry, requestMap, resultSet);
    } else {
      if (select.isSubSelect()) {
        resultSet = computeSubSelect(mib, select, requestMap);
      } else {
        // Rows of the FROM table come from the resultSet stored for it during the request pass.
        resultSet = generateSingleTableResultSet(mib, getMopsResultSet(select, select.getFrom().getObjectName().getName(), requestMap), select, requestMap);
      }
      resultSet = mergeReferencedTables(select, mib, outerEntry, requestMap, resultSet);
      // On the aggregator path the result comes from the aggregator alone; column selects and the
      // WHERE filter below are not applied here.
      if (select.isAggregatorQuery()) {
        resultSet = (NavigableResultSetImpl) select.getAggregator().computeAggregationResult(mib, resultSet, select, outerEntry);
      } else {
        if (select.containsColumnSelect()) {
          resultSet = computeColumnSelect(mib, select, resultSet, requestMap);
        }
        // WHERE subqueries must have their result sets attached before the filter below evaluates
        // WHERE.
        evaluateExpressionResponse(mib, select.getWhere(), requestMap);

        resultSet = computeFilteredSelect(mib, select, resultSet);
      }
      if (select.getUnionList().size() > 0) {
        List<UnionResult> unionResultList = new ArrayList<UnionResult>();
        for (SelectStmt.Union union : select.getUnionList()) {
          unionResultList.add(new UnionResult(union, evaluateSingleQueryResponse(mib, union.select, outerEntry, requestMap)));
        }
        resultSet = mergeUnionResult(resultSet, unionResultList);
      }
    }
    return resultSet;
  }

  /**
   * Re-creates the WHERE expression from its own tokens with automatic value conversion and copies
   * only the matching rows into a set shaped by the select's output columns.
   */
  private NavigableResultSetImpl computeFilteredSelect(Mib mib, SelectStmt select, NavigableResultSetImpl resultSet) throws SQLException {
    NavigableResultSetImpl constraintResultSet = new NavigableResultSetImpl(mib, select.getColumns());
    LinkedList<RPNExpression.RPNToken> tokens = select.getWhere().getRPNTokens();
    for (NavigableResultSet.Entry entry : resultSet.getEntryList(new RPNCharacteristic(RPNExpression
                                                                                       .createWithAutoConversion(tokens.toArray(new RPNExpression.RPNToken[0]))))) {
      constraintResultSet.createAndAddEntry(entry);
    }
    return constraintResultSet;
  }

  /**
   * The inner select is evaluated without an outer entry, and its rows are copied into a set whose
   * columns are all base-table attributes of the outer select.
   */
  private NavigableResultSetImpl computeSubSelect(Mib mib, SelectStmt select, Map<ObjectName, RequestData> requestMap) throws SQLException {
    NavigableResultSetImpl innerResultSet = evaluateSingleQueryResponse(mib, select.getFromQuerySelect(), null, requestMap);
    NavigableResultSetImpl subSelectResultSet = new NavigableResultSetImpl(mib, select.getAllBaseTableAttributes());
    subSelectResultSet.copy(innerResultSet);
    return subSelectResultSet;
  }

  /**
   * Evaluates the pivot select and transposes it; when a second select exists, its first row
   * supplies extra columns for every pivot row.
   */
  private NavigableResultSetImpl computePivotTable(Mib mib, SelectStmt select, NavigableResultSet.Entry outerEntry, Map<ObjectName, RequestData> requestMap, NavigableResultSetImpl resultSet) throws IllegalArgumentException, SQLException {
    NavigableResultSetImpl baseResultSet = evaluateSingleQueryResponse(mib, select.getPivotSelect(), outerEntry, requestMap);
    NavigableResultSetImpl pivotTable = transferToPivotTable(baseResultSet, mib);
    if (select.pivot2Select != null) {
      NavigableResultSetImpl additionalResultSet = evaluateSingleQueryResponse(mib, select.pivot2Select, outerEntry, requestMap);
      pivotTable = merge(select, pivotTable, additionalResultSet, mib, requestMap);
    }
    return pivotTable;
  }

  /**
   * Builds the merged set from the pivot columns followed by the columns of the additional result.
   * Each pivot row that matches WHERE gets the values of the additional result's first row; for
   * example, two pivot rows and an additional row cnt=5 give two rows that both end in cnt=5. If
   * the additional result is empty, those columns are ASN1Null.
   */
  private static NavigableResultSetImpl merge(SelectStmt select, NavigableResultSetImpl resultSet, NavigableResultSetImpl additionalColResultSet, Mib mib, Map<ObjectName, RequestData> requestMap) throws SQLException {
    // pivot columns followed by the columns of the additional result
    List<Column> l = new ArrayList<Column>();
    for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
      l.add(resultSet.getMetaData().getColumnAttribute(c));
    }
    for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++) {
      l.add(additionalColResultSet.getMetaData().getColumnAttribute(c));
    }
    NavigableResultSetImpl mergedSet = new NavigableResultSetImpl(mib, l);

    NavigableResultSet.Entry additionalEntry = additionalColResultSet.getFirstEntry(null);
    for (NavigableResultSet.Entry entry : resultSet.getEntryList(new RPNCharacteristic(select.getWhere()))) {
      NavigableResultSetImpl.EntryImpl newEntry = mergedSet.createAndAddEntry(entry);

      for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++) {
        String colName = additionalColResultSet.getMetaData().getColumnName(c);
        newEntry.setValue(colName, additionalEntry != null ? additionalEntry.getValue(colName, null) : ASN1Null.INSTANCE);
      }
    }
    return mergedSet;
  }

  /**
   * For every outer row, each column sub-select is evaluated with that row as outer entry, so
   * correlated subqueries see its values; only the first inner row is merged at the column's
   * index. Each sub-select therefore runs once per outer row.
   */
  private NavigableResultSetImpl computeColumnSelect(Mib mib, SelectStmt select, NavigableResultSet resultSet, Map<ObjectName, RequestData> requestMap) throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(mib, select.getAttributeAndInnerSelectColumns());
    for (NavigableResultSet.Entry entry : resultSet.getEntryList(null)) {
      NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry(entry);
      for (Integer columnIndex : select.getColummSelectWrapperMap().keySet()) {
        ColumnSelectWrapper sWrapper = select.getColummSelectWrapperMap().get(columnIndex);
        NavigableResultSetImpl innerResult = evaluateSingleQueryResponse(mib, sWrapper.select, entry, requestMap);
        newEntry.merge(columnIndex, innerResult.getFirstEntry(null));
      }
    }
    return rs;
  }

  /**
   * Transposes a result whose first column is an index. Each base row becomes a column named index
   * column, dot, the row's index value in standard SQL form, and each remaining column becomes a
   * row. Base rows (id=1, a=10, b=20) and (id=2, a=11, b=21) give columns id.1 and id.2 with rows
   * [10, 11] and [20, 21].
   */
  private NavigableResultSetImpl transferToPivotTable(NavigableResultSetImpl resultSet, Mib mib) throws SQLException, IllegalArgumentException {
    List<Column> l = new ArrayList<Column>();
    String indexCol = resultSet.getMetaData().getColumnName(1);
    for (NavigableResultSet.Entry entry : resultSet.list) {
      l.add(new PivotColumn(indexCol + '.' + SQLUtils.convert2StandardSQLType(entry.getValue(indexCol, null), resultSet.getMetaData().getSyntax(indexCol)).toString(), entry.getValue(indexCol, null)));
    }
    NavigableResultSetImpl pivotResultSet = new NavigableResultSetImpl(mib, l);
    for (int col = 2; col <= resultSet.getMetaData().getColumnCount(); col++) {
      NavigableResultSetImpl.EntryImpl newPivotEntry = pivotResultSet.createAndAddEntry();
      for (Column c : l) {
        Object indexValue = ((PivotColumn) c).value;
        // The lookup is by index value, so if two base rows share an index value both pivot
        // columns read the first of them; a row is always found because the value came from these
        // same rows.
        NavigableResultSet.Entry baseEntry = resultSet.getFirstEntry(new NavigableResultSet.AttributeValueCharacteristic(indexCol, (ASN1Class) indexValue));
        String colName = resultSet.getMetaData().getColumnName(col);
        Object newValue = baseEntry.getValue(colName, null);
        newPivotEntry.setValue(c.getAlias(), newValue);
      }
    }
    return pivotResultSet;
  }

  /**
   * Merges full outer joins first and conditional joins second. Each joined table's raw rows are
   * first projected by performJoin onto the attributes the select needs from that table.
   */
  private NavigableResultSetImpl mergeReferencedTables(SelectStmt select, Mib mib, NavigableResultSet.Entry outerEntry, Map<ObjectName, RequestData> requestMap, NavigableResultSetImpl resultSet) throws SQLException {
    NavigableResultSetImpl mergedSet = resultSet;
    if (select.getFullOuterJoin().length > 0) {
      List<NavigableResultSet> fullOuterJoinResultSet = new ArrayList<NavigableResultSet>();
      for (SelectStmt.FullOuterJoin fo : select.getFullOuterJoin()) {
        fullOuterJoinResultSet.add(performJoin(mib, select.getAttributeList(fo.getName(), select.getWhere()),
                                               getMopsResultSet(select, fo.getName().getObjectName().getName(), requestMap)));
      }
      mergedSet = (NavigableResultSetImpl) mergeFullOuterJoinResult(mib, mergedSet, select.getFullOuterJoin(), fullOuterJoinResultSet, select);
    }

    if (select.getConditionalJoins().length > 0) {
      List<NavigableResultSetImpl> conditionalJoinResultList = new ArrayList<NavigableResultSetImpl>();
      // where and on expressions are required to resolve attributes from referenced tables

      List<RPNExpression> onExpressionList = new ArrayList<RPNExpression>();
      // Every ON expression plus WHERE is used to pick a joined table's attributes, because a
      // later ON clause or WHERE may reference columns of an earlier joined table.
      for (SelectStmt.ConditionalJoin cj : select.getConditionalJoins()) {
        onExpressionList.add(cj.getOn());
      }
      onExpressionList.add(select.getWhere());

      for (SelectStmt.ConditionalJoin cj : select.getConditionalJoins()) {
        // Subqueries inside this ON must be evaluated before the merge evaluates the ON
        // expression.
        evaluateExpressionResponse(mib, cj.getOn(), requestMap);
        conditionalJoinResultList.add(performJoin(mib, select.getAttributeList(cj.getName(), onExpressionList.toArray(new RPNExpression[0])),
                                                  getMopsResultSet(select, cj.getName().getObjectName().getName(), requestMap)));
      }
      mergedSet = mergeConditionalJoinResult(mib, mergedSet, select.getConditionalJoins(), conditionalJoinResultList, select);
    }
    return mergedSet;
  }

  /**
   * Evaluates each Subquery token of the expression and stores the rows on the token itself; the
   * outer entry is null, so these subqueries are not correlated with the current row.
   */
  private void evaluateExpressionResponse(Mib mib, RPNExpression expression, Map<ObjectName, RequestData> requestMap) throws SQLException {
    for (RPNExpression.RPNToken token : expression.getRPNTokens()) {
      if (token instanceof Subquery) {
        Subquery subquery = (Subquery) token;
        subquery.setResultSet(evaluateSingleQueryResponse(mib, subquery.getSelect(), null, requestMap));
      }
    }
  }

  /**
   * Copies each source row into a new set column by column, reading values by the name of the
   * column at the same position in the attribute list.
   */
  private static NavigableResultSetImpl performJoin(Mib mib, List<Column> attributes, NavigableResultSetImpl internalResultSet) throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(mib, attributes);
    for (NavigableResultSet.Entry entry : internalResultSet.getEntryList(null)) {
      NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry();
      for (int columnIndex = 1; columnIndex <= attributes.size(); columnIndex++) {
        newEntry.setValue(columnIndex, entry.getValue(attributes.get(columnIndex - 1).getColumnName(), null));
      }
    }
    return rs;
  }

  /**
   * For each flat row, finds the first matching row of every joined table by evaluating its ON
   * expression against a source chain holding the flat row and the rows already chosen for earlier
   * joins. Columns are then filled from the flat row when it has them, otherwise from the first
   * joined table that has the column and a matching row. An inner join without a match on a needed
   * column drops the whole row; a left join without a match leaves the value unset.
   */
  private static NavigableResultSetImpl mergeConditionalJoinResult(Mib mib, NavigableResultSet flatResult, SelectStmt.ConditionalJoin[] conditionalJoin, List<NavigableResultSetImpl> leftJoinResultList, SelectStmt selectStmt) throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(mib, new ArrayList<Column>(getTableAttributesWithWhereAndOnConditionsFromAlias(selectStmt, flatResult.getMetaData())));

    RPNCharacteristic[] leftJoinCharacteristics = new RPNCharacteristic[conditionalJoin.length];
    for (int i = 0; i < conditionalJoin.length; i++) {
      // A join without ON gets the always-true expression, so it pairs with the first row of its
      // table.
      leftJoinCharacteristics[i] = conditionalJoin[i].getOn() == null ? new RPNCharacteristic(TRUE) : new RPNCharacteristic(conditionalJoin[i].getOn());
    }
    for (NavigableResultSet.Entry flatEntry : flatResult.getEntryList(null)) {
      boolean skip = false;
      NavigableResultSetImpl.EntryImpl resultEntry = rs.buildEntry();
      // joins are processed in the given order because
      // the on-expression for filtering table 2 may contain columns of table 1
      NavigableResultSet.Entry[] leftJoinEntries = new NavigableResultSet.Entry[conditionalJoin.length];
      RPNExpression.SourceChain sc = new RPNExpression.SourceChain(flatEntry);

      for (int i = 0; i < conditionalJoin.length; i++) {
        NavigableResultSetImpl lf = leftJoinResultList.get(i);

        leftJoinEntries[i] = lf.getFirstEntry(new RPNCharacteristic(leftJoinCharacteristics[i].getRpnExpression(), sc));
        if (leftJoinEntries[i] == null) {
          // An empty built entry is added when nothing matches, so later ON expressions still find
          // a source in the chain for this table.
          sc.add(lf.buildEntry());
        } else {
          sc.add(leftJoinEntries[i]);
        }
      }

      for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
        Column name = rs.getMetaData().getColumnAttribute(col);
        // A column the flat row already has takes precedence over any joined table with the same
        // column.
        if (flatResult.getMetaData().hasColumnName(name.getName())) {
          Object value = flatEntry.getValue(name.getName(), null);
          resultEntry.setValue(col, value);
        } else {
          for (int i = 0; i < conditionalJoin.length; i++) {
            NavigableResultSetImpl lf = leftJoinResultList.get(i);

            if (lf.getMetaData().hasColumnName(name.getNameNS())) {
              if (leftJoinEntries[i] != null) {
                Object value = leftJoinEntries[i].getValue(name.getNameNS(), null);
                resultEntry.setValue(col, value);
                break;
              } else {
                // Only inner joins drop the row; for a left join the loop goes on to later joins
                // that may also provide this column.
                if (conditionalJoin[i] instanceof SelectStmt.InnerJoin) {
                  skip = true;
                }
              }

            }
          }
        }
      }

      // The entry was only built, not added, so a skipped row never reaches the result.
      if (!skip) {
        rs.add(resultEntry);
      }
    }
    return rs;
  }

  /**
   * Evaluates every destination column against each source row; ColumnSelectWrapper columns are
   * left unset here.
   */
  private static NavigableResultSet createResultSet(Mib mib, List<Column> destColumnList, List<NavigableResultSet.Entry> entryList) throws SQLException {
    NavigableResultSetImpl newResult = new NavigableResultSetImpl(mib, destColumnList);
    for (NavigableResultSet.Entry entry : entryList) {
      NavigableResultSetImpl.EntryImpl resultEntry = newResult.createAndAddEntry();
      for (int col = 1; col <= newResult.getMetaData().getColumnCount(); col++) {
        Column column = newResult.getMetaData().getColumnAttribute(col);
        if (!(column instanceof ColumnSelectWrapper)) {
          Object value = column.getValue(entry);
          resultEntry.setValue(column.getName(), value);
        }
      }
    }
    return newResult;
  }

  /**
   * Rows are concatenated, not matched by key: all rows of the flat result come first, then every
   * row of each outer-joined table. Columns a source row does not have are evaluated through
   * ValueOrNullSource, so variables it lacks read as ASN1Null. The combined rows are then
   * recomputed onto the select's columns without left-join columns.
   */
  private static NavigableResultSet mergeFullOuterJoinResult(Mib mib, NavigableResultSet flatResult, SelectStmt.FullOuterJoin[] fullOuterJoin, List<NavigableResultSet> fullOuterJoinResultSet, SelectStmt selectStmt) throws SQLException {
    NavigableResultSetImpl rs = new NavigableResultSetImpl(mib, (List) selectStmt.getAttributesWithoutConditionalJoins());
    for (NavigableResultSet.Entry entry : flatResult.getEntryList(null)) {
      NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();

      for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
        Column name = rs.getMetaData().getColumnAttribute(col);

        if (flatResult.getMetaData().hasColumnName(name.getName())) {
          Object value = entry.getValue(name.getNameNS(), null);
          resultEntry.setValueAll(name.getNameNS(), value);
        } else {
          Object value = name.getValue(new ValueOrNullSource(entry));
          resultEntry.setValue(name.getName(), value);

        }
      }
    }
    for (int i = 0; i < fullOuterJoin.length; i++) {
      NavigableResultSet lf = fullOuterJoinResultSet.get(i);

      for (NavigableResultSet.Entry entry : lf.getEntryList(null)) {
        NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();
        for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
          Column name = rs.getMetaData().getColumnAttribute(col);

          if (lf.getMetaData().hasColumnName(name.getName())) {
            Object value = entry.getValue(name.getNameNS(), null);
            resultEntry.setValue(col, value);
          } else {
            Object value = name.getValue(new ValueOrNullSource(entry));
            resultEntry.setValue(col, value);
          }
        }
      }
    }

    return createResultSet(mib, selectStmt.getColumnsWithoutLeftJoin(), rs.getEntryList(null));
  }

  /**
   * Appends union rows to the flat result by column position and returns the same, modified set.
   * UNION ALL keeps every row; plain UNION adds a row only if an equal entry is not already
   * present, which depends on entry equality and does not remove duplicates already in the first
   * result.
   */
  private static NavigableResultSetImpl mergeUnionResult(NavigableResultSetImpl flatResult, List<UnionResult> unionResultList) throws SQLException {
    for (UnionResult unionResult : unionResultList) {
      for (NavigableResultSet.Entry unionEntry : unionResult.result.getEntryList(null)) {
        NavigableResultSetImpl.EntryImpl newEntry = flatResult.buildEntry();
        for (int columnIndex = 1; columnIndex <= flatResult.getMetaData().getColumnCount(); columnIndex++) {
          newEntry.setValue(columnIndex, unionEntry.getValue(columnIndex));
        }
        if (unionResult.union.isAll() || !flatResult.list.contains(newEntry)) {
          flatResult.add(newEntry);
        }
      }
    }
    return flatResult;
  }

  /**
   * Aliases are resolved to the table name used as map key; a table missing from the map throws
   * NullPointerException.
   */
  private static NavigableResultSetImpl getMopsResultSet(SelectStmt select, String tableNameOrAlias, Map<ObjectName, RequestData> requestMap) {
    return requestMap.get(select.resolveToTableName(tableNameOrAlias)).resultSet;
  }

  /**
   * Attributes of the FROM table come from the current base row. Any other table's attribute comes
   * from the first row of that table matching its link expression, evaluated on the joined row
   * alone, or ASN1Null when no row matches.
   */
  private static void transferTo(Attribute attr, SelectStmt select, NavigableResultSetImpl.EntryImpl newEntry, NavigableResultSet.Entry source, Map<ObjectName, RequestData> requestMap) throws IllegalArgumentException, SQLException {
    Object value;
    if (select.getFrom().hasName(attr.getTableName())) {
      value = source.getValue(attr.getColumnName(), null);
    } else {
      NavigableResultSet.Entry linkedEntry = getMopsResultSet(select, attr.getTableName(), requestMap).getFirstEntry(new RPNCharacteristic(getLinkFor(select, attr)));
      value = linkedEntry != null ? linkedEntry.getValue(attr.getName(), null) : ASN1Null.INSTANCE;
    }
    newEntry.setValueAll(attr.getName(), value);
  }

  /**
   * The link is the ON expression of the first conditional join with that name, or "true" for a
   * full outer join, which picks that table's first row; otherwise null.
   */
  private static RPNExpression getLinkFor(SelectStmt select, Attribute attr) {
    for (SelectStmt.ConditionalJoin cj : select.getConditionalJoins()) {
      if (cj.getName().hasName(attr.getTableName())) {
        return cj.getOn();
      }
    }
    for (SelectStmt.FullOuterJoin lf : select.getFullOuterJoin()) {
      if (lf.getName().hasName(attr.getTableName())) {
        return new RPNExpression(TRUE);
      }
    }
    return null;
  }

  /**
   * One output row per base-table row; only Attribute columns are filled, each through transferTo.
   */
  private static NavigableResultSetImpl generateSingleTableResultSet(Mib mib, NavigableResultSetImpl baseTable, SelectStmt select, Map<ObjectName, RequestData> requestMap) throws SQLException {
    NavigableResultSetImpl resultSet = new NavigableResultSetImpl(mib, select.getAllBaseTableAttributes());
    for (NavigableResultSet.Entry entry : baseTable.getEntryList(null)) {
      NavigableResultSetImpl.EntryImpl newEntry = resultSet.buildEntry();

      for (int columnIndex = 1; columnIndex <= resultSet.getMetaData().getColumnCount(); columnIndex++) {
        Column column = resultSet.getMetaData().getColumnAttribute(columnIndex);
        if (column instanceof Attribute) {
          transferTo((Attribute) column, select, newEntry, entry, requestMap);
        }
      }
      resultSet.add(newEntry);
    }
    return resultSet;
  }

  /**
   * An unqualified name takes the namespace of the first loaded definition that knows it; then
   * that namespace is loaded through the data resource and the attribute looked up in the MIB. If
   * no definition knows the name, the namespace stays unset for both calls.
   */
  protected MibAttribute resolveToAttribute(String attributeName) throws MibException {
    ObjectName objectName = new ObjectName(attributeName);
    MibAttribute mibAttr = null;
    if (!objectName.isNamespaceSet()) {
      for (MibDefinition mibDef : mib.getMibDefinitionList()) {
        mibAttr = mibDef.getMibAttribute(objectName.getName());
        if (mibAttr != null) {
          objectName = new ObjectName(objectName.getName(), mibAttr.getNamespace());
          break;
        }
      }
      MibUtils.load(mib, mibDataResource, objectName.getNamespace());
      mibAttr = mib.getMibAttribute(objectName);
    } else {
      MibUtils.load(mib, mibDataResource, objectName.getNamespace());
      mibAttr = mib.getMibAttribute(objectName);
    }
    return mibAttr;
  }

  /**
   * Failures reach the callback only after conversion to SQL exceptions.
   */
  protected void callOnFailure(Exception exception, MibStatement.GenericCB cb) {
    cb.onFailure(castException(exception));
  }

  /**
   * InvalidValueException without an extended error name becomes an SQLException carrying the tag
   * name. With one, the attribute's description is formatted with the parameters, for example
   * "Value {0} out of range" with parameter 7 and tag BAD gives "Value 7 out of range: (BAD)", or
   * "no details available" when the attribute cannot be resolved. Timeouts become
   * SQLTimeoutException, and three HTTP status codes map to SQL exceptions with fixed SQL states.
   * Any other exception, including a RequestException with another status, is returned unchanged.
   */
  protected Exception castException(Exception exception) {
    Exception throwable = exception;
    if (exception instanceof MibTableEntry.InvalidValueException) {
      MibTableEntry.InvalidValueException inEx = (MibTableEntry.InvalidValueException) exception;
      if (inEx.extendErrorName == null) {
        throwable = new SQLException(inEx.errorTag.getName());
      } else {
        String msg;
        try {
          msg = MessageFormat.format(resolveToAttribute(inEx.extendErrorName).getFormatedDescription(), (Object[]) inEx.parameter);
        } catch (MibException ex) {
          msg = "no details available";
        }
        throwable = new SQLExtendedErrorException(msg + ": (" + inEx.errorTag.getName() + ')', "", VendorCodeError.Error.EXTENDED_ERROR.getCode());
        ((SQLExtendedErrorException) throwable).setAttributeName(inEx.extendErrorName);
        ((SQLExtendedErrorException) throwable).setParameter(inEx.parameter);
      }
    } else if (exception instanceof RequestTimeoutException) {
      // Checked before RequestException so the timeout keeps its own mapping.
      throwable = new SQLTimeoutException("", exception);
    } else if (exception instanceof RequestException) {
      RequestException re = (RequestException) exception;
      if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED.intValue()) {
        throwable = new SQLInvalidAuthorizationSpecException("", "28000");
      } else if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS.intValue()) {
        throwable = new SQLTransientConnectionException("", "28M01");
      } else if (re.getHttpStatusCode() == HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE.intValue()) {
        throwable = new SQLTransientConnectionException("", "28M02");
      }
    }

    return throwable;
  }
}
