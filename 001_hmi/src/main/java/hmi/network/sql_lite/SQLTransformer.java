/*
 * Turns SQL text into statement objects for a MIB-backed store. A shared parser builds a node
 * tree, and the methods here walk that tree into SelectStmt, UpdateStmt, InsertIntoStmt and
 * DeleteFromStmt objects. The parser is called through static methods, so its state is shared: it
 * is constructed once, and every parse holds a static lock. getValue flattens expressions from
 * where clauses, join conditions, select-list items and function calls into a postfix token list,
 * which is then wrapped in an RPNExpression. The Mib supplies namespaces for unqualified table
 * names, and column syntaxes that decide how literals in inserts and updates become ASN.1 values.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances carry only the Mib. All parser state lives in static members shared by every instance,
 * so parsing on one instance blocks parsing on the others.
 */
public class SQLTransformer {

    /**
     * Consulted by getTableName for the namespaces of unqualified tables, and by
     * convertToAsn1InsertUpdateValue for column syntaxes.
     */
    private final Mib mib;

    /**
     * Becomes true once the static parser has been constructed. It is read and written only while
     * LOCK is held.
     */
    private static boolean init = false;

    /**
     * Serializes parser construction and every parse, because the parser's input and state are
     * static and shared by all instances.
     */
    private static final Object LOCK = new Object();

    SQLTransformer(Mib mib) {
        // Runs first so the static parser exists before this instance can ever call ReInit on it.
        this.initSQLParser();
        this.mib = mib;
    }

    private void initSQLParser() {
        synchronized (SQLTransformer.LOCK) {
            if (SQLTransformer.init)
                return;

            // Constructed over a stream whose read always returns -1, so it starts at end of
            // input. The instance itself is discarded; later parses supply their text through
            // ReInit.
            new SQLParser(new InputStream() {

                @Override
                public int read() throws IOException {
                    return -1;
                }
            });

            // Set only after the constructor returns, so if construction throws, the flag stays
            // false and the next instance tries again.
            SQLTransformer.init = true;
        }
    }

    /**
     * Every checked failure from compute, including parse and syntax errors, is rethrown as a
     * RuntimeException that wraps it.
     */
    public List<Statement> computeUnchecked(String sql) {
        try {
            return compute(sql);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Expects exactly one statement. Zero or several raise IllegalArgumentException; a statement
     * that is not of class type fails the cast and is rethrown wrapped in RuntimeException.
     */
    public <T> T computeSingle(String sql, Class<T> type) {
        try {
            List<Statement> stmts = computeUnchecked(sql);
            if (stmts.size() > 1) {
                throw new IllegalArgumentException(sql + " contains more than one sql statement");
            }
            if (stmts.isEmpty()) {
                throw new IllegalArgumentException(sql + " contains no sql statement");
            }
            // Class.cast throws ClassCastException when the statement is not a T, and that
            // exception is caught just below.
            return type.cast(stmts.get(0));
        } catch (ClassCastException ex) {
            throw new RuntimeException(ex);
        }
    }

    public List<Statement> compute(String sql) throws Exception {
        // Only the exact empty string short-circuits here. Whitespace-only text still goes through
        // the parser.
        if (sql.isEmpty())
            return Collections.emptyList();

        return this.getStmtList(this.parse(sql));
    }

    public List<Statement> computeWithSQLException(String sql) throws SQLException {
        if (sql.isEmpty())
            return Collections.emptyList();

        try {
            return this.getStmtList(this.parse(sql));
        } catch (Exception ex) {
            // Every failure, runtime ones included, is reported as a syntax error with an empty
            // message and the original exception as its cause.
            throw new SQLSyntaxErrorException("", ex);
        }
    }

    public SQLStart parse(String sql)
            throws ParseException, SQLException {
        // The lock covers both ReInit and Start, so another thread cannot swap the shared input
        // between the two calls.
        synchronized (SQLTransformer.LOCK) {
            SQLParser.ReInit(new StringReader(sql));
            try {
                return SQLParser.Start();
            } catch (TokenMgrError error) {
                throw new SQLException(error);
            }
        }
    }

    /**
     * Parses text that holds only a search condition, not a full statement, into a postfix
     * expression. Unlike evaluateWhere, the tokens go through the plain RPNExpression constructor
     * rather than createWithAutoConversion.
     */
    public RPNExpression parseSearchCondition(String sql) throws Exception {
        synchronized (SQLTransformer.LOCK) {
            SQLParser.ReInit(new StringReader(sql));
            try {
                List<Object> l = new ArrayList<>();
                this.evaluateExpression(SQLParser.search_condition(), l);
                return new RPNExpression(l.toArray(new RPNExpression.RPNToken[]{}));
            } catch (ParseException error) {
                throw new SQLException(error);
            } catch (TokenMgrError error) {
                throw new SQLException(error);
            } catch (NotConvertableException e) {
                throw new SQLException(e);
            }
        }
    }

    public List<Statement> getStmtList(SQLStart n) throws SQLSyntaxErrorException {
        List<Statement> stmtList = new ArrayList<>();
        Statement stmt;
        try {
            // Each direct child of the parse root is one statement, and statements are added in
            // source order.
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                Node node = n.jjtGetChild(i);
                if (node instanceof SQLselect) {
                    stmt = this.evaluateSelect((SQLselect) node);
                } else if (node instanceof SQLupdate) {
                    stmt = this.evaluateUpdate((SQLupdate) node);
                } else if (node instanceof SQLinsert) {
                    stmt = this.evaluateInsert((SQLinsert) node);
                } else if (node instanceof SQLdelete) {
                    stmt = this.evaluateDelete((SQLdelete) node);
                } else {
                    // An unknown statement kind aborts the whole list. The exception is turned
                    // into SQLSyntaxErrorException below, as are failures from the evaluators.
                    throw new UnsupportedOperationException(node.toString());
                }
                stmtList.add(stmt);

            }

            return stmtList;
        } catch (Exception ex) {
            throw new SQLSyntaxErrorException(ex);
        }
    }

    private static <T> T getChild(SimpleNode node, Class<T> type) {
        return getChild(node, type, 0);
    }

    /**
     * Returns the index-th matching child (zero-based), or null when fewer children match.
     * Example: children [SQLselect, SQLcorrelation_name, SQLselect] with index 1: the first select
     * only raises found to 1, and the third child is returned.
     */
    private static <T> T getChild(SimpleNode node, Class<T> type, int index) {
        int found = 0;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            // Class names are compared for equality, so a subclass of type never matches. node
            // must be non-null, because jjtGetNumChildren is called on it directly.
            if (node.jjtGetChild(i).getClass().getName().equals(type.getName())) {
                if (found == index)
                    return (T) node.jjtGetChild(i);

                found++;
            }

        }
        return null;
    }

    /**
     * Builds the select from its query expression, then applies its order by and any union
     * children.
     */
    private SelectStmt evaluateSelect(SQLselect node) throws Exception {
        SelectStmt select = null;
        Node n;
        for (int j = 0; j < node.jjtGetNumChildren(); j++) {
            n = node.jjtGetChild(j);
            // getChild always fetches the first query expression and order by, whatever j is. A
            // union child attaches to the select built here, so the query expression has to come
            // before it among the children.
            if (n instanceof SQLquery_expression) {
                select = this.evaluateQueryExpression(
                        SQLTransformer.getChild(node, SQLquery_expression.class));

                this.evaluateOrderBy(select,
                        SQLTransformer.getChild(node, SQLorder_by_clause.class));

            } else if (n instanceof SQLunionTable) {
                SQLunionTable unionTable = (SQLunionTable) n;
                Object o = unionTable.jjtGetValue();
                // A null node value is passed as empty text, which evaluateUnionTable treats as a
                // plain union, not UNION ALL.
                this.evaluateUnionTable(unionTable, select, o != null ? o.toString() : "");
            }
        }

        return select;
    }

    /**
     * Reads the select list, then the from clause, then the where clause of one query expression
     * into a new SelectStmt.
     */
    private SelectStmt evaluateQueryExpression(SQLquery_expression node)
            throws Exception {

        SQLselect_list selectList = SQLTransformer.getChild(node, SQLselect_list.class);
        // An asterisk directly under the select list makes the select "*". Otherwise each select
        // sublist is evaluated by getSelectList.
        SQLasterisk asterisk = SQLTransformer.getChild(selectList, SQLasterisk.class);

        SelectStmt select;

        if (asterisk != null) {
            select = new SelectStmt("*");
        } else {
            select = new SelectStmt(this.getSelectList(selectList));
        }

        SQLtable_expression tableExpression = SQLTransformer.getChild(node, SQLtable_expression.class);
        SQLfrom_clause fromClause = SQLTransformer.getChild(tableExpression, SQLfrom_clause.class);

        SQLtable_reference_list tableReferenceList = SQLTransformer.getChild(fromClause, SQLtable_reference_list.class);
        // A from clause holds either a table reference list or a pivot. Joins and the where clause
        // are applied only on the table reference path.
        SQLpivot pivot = SQLTransformer.getChild(fromClause, SQLpivot.class);

        if (tableReferenceList != null) {
            SQLtable_reference tableReference = SQLTransformer.getChild(tableReferenceList, SQLtable_reference.class);
            SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLTransformer.getChild(tableReference, SQLtable_primary_or_joined_table.class);
            // The first table is either a named table with an optional alias, or a derived table
            // whose correlation name becomes the subselect's alias.
            SQLtable_primary tablePrimary = SQLTransformer.getChild(tablePrimaryOrJoinedTable, SQLtable_primary.class);
            SQLderived_table derivedTable = SQLTransformer.getChild(tablePrimaryOrJoinedTable, SQLderived_table.class);

            if (tablePrimary != null) {
                SQLtable_or_query_name tableOrQueryName = SQLTransformer.getChild(tablePrimary, SQLtable_or_query_name.class);
                SQLcorrelation_name correlationName = SQLTransformer.getChild(tablePrimary, SQLcorrelation_name.class);
                select.from(getTableNameWithAlias(tableOrQueryName, correlationName));
            } else if (derivedTable != null) {
                // A derived table recurses into evaluateSelect, so nested selects may carry their
                // own joins, unions and ordering.
                select.from(new SelectStmt.SubSelect(
                        evaluateSelect(SQLTransformer.getChild(derivedTable, SQLselect.class))).
                        as(stringValue(SQLTransformer.getChild(derivedTable, SQLcorrelation_name.class))));
            }

            // Joins are read from the second child onward, and each is cast to SQLjoined_table and
            // applied in source order.
            for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++)
                this.evaluateJoinedTables(tablePrimaryOrJoinedTable, i, select);

            this.evaluateWhere(SQLTransformer.getChild(tableExpression, SQLwhere_clause.class), select);
        } else if (pivot != null) {
            // A pivot carries one or two selects. The second is the SQLselect child at match index
            // 1 and stays null when it is absent.
            SelectStmt s1 = evaluateSelect(SQLTransformer.getChild(pivot, SQLselect.class));
            SelectStmt s2 = null;
            Node s2Node = SQLTransformer.getChild(pivot, SQLselect.class, 1);
            if (s2Node != null) {
                s2 = evaluateSelect((SQLselect) s2Node);
            }
            select.pivot(s1, s2);
        }

        return select;
    }

    /**
     * Each child select becomes one Union appended to select. A type of "all", in any case, marks
     * every one of them as UNION ALL.
     */
    private void evaluateUnionTable(SQLunionTable unionTables, SelectStmt select, String type) throws Exception {
        for (int i = 0; i < unionTables.jjtGetNumChildren(); i++) {
            SQLselect unionSelect = (SQLselect) unionTables.jjtGetChild(i);
            SelectStmt selectStmt = evaluateSelect(unionSelect);
            SelectStmt.Union union = new SelectStmt.Union(selectStmt);

            if (type.equalsIgnoreCase("all"))
                union.all();

            select.union(union);
        }
    }

    private void evaluateJoinedTables(SQLtable_primary_or_joined_table root,
            int i,
            final SelectStmt select)
            throws Exception {

        // A qualified join carries a join type and an optional ON condition. Any other joined
        // table is treated as a natural join.
        SQLjoined_table joinedTable = (SQLjoined_table) root.jjtGetChild(i);
        SQLqualified_join qualifiedJoin = SQLTransformer.getChild(joinedTable, SQLqualified_join.class);
        SQLunqualified_join unqualifiedJoin = SQLTransformer.getChild(joinedTable, SQLunqualified_join.class);

        if (qualifiedJoin != null) {
            this.evaluateQualifiedJoin(qualifiedJoin, select);
        } else {
            this.evaluateUnqualifiedJoin(unqualifiedJoin, select);
        }

    }

    /**
     * A natural join takes only the table name and its optional alias; no condition is built.
     */
    private SQLtable_primary_or_joined_table evaluateUnqualifiedJoin(SQLunqualified_join unqualifiedJoin, SelectStmt select) {
        SQLtable_primary tablePrimary = SQLTransformer.getChild(unqualifiedJoin, SQLtable_primary.class);
        SQLcorrelation_name correlationName = SQLTransformer.getChild(tablePrimary, SQLcorrelation_name.class);
        SQLtable_or_query_name tableOrQueryName = SQLTransformer.getChild(tablePrimary, SQLtable_or_query_name.class);
        SelectStmt.NaturalJoin nj = new SelectStmt.NaturalJoin(this.getTableNameWithAlias(tableOrQueryName, correlationName));
        select.naturalJoin(nj);
        return null;
    }

    private void evaluateQualifiedJoin(SQLqualified_join qualifiedJoin, SelectStmt select) throws Exception {
        SQLjoin_type joinType = SQLTransformer.getChild(qualifiedJoin, SQLjoin_type.class);
        SQLtable_primary tablePrimary = SQLTransformer.getChild(qualifiedJoin, SQLtable_primary.class);
        SQLcorrelation_name correlationName = SQLTransformer.getChild(tablePrimary, SQLcorrelation_name.class);
        SQLtable_or_query_name tableOrQueryName = SQLTransformer.getChild(tablePrimary, SQLtable_or_query_name.class);
        SQLjoin_specification joinSpecification = SQLTransformer.getChild(qualifiedJoin, SQLjoin_specification.class);

        // The join type text is matched exactly against the lowercase words "left", "inner" and
        // "full". Any other value adds no join.
        switch (SQLTransformer.stringValue(joinType)) {
            case "left":

                SelectStmt.LeftJoin lf = new SelectStmt.LeftJoin(getTableNameWithAlias(tableOrQueryName, correlationName));
                // The ON condition is optional. Without it, the left join is added with no
                // condition.
                if (joinSpecification != null) {
                    SQLjoin_condition joinCondition = SQLTransformer.getChild(joinSpecification, SQLjoin_condition.class);
                    SQLsearch_condition searchCondition = SQLTransformer.getChild(joinCondition, SQLsearch_condition.class);
                    List<Object> l = new ArrayList<>();
                    this.evaluateExpression(searchCondition, l);
                    // Join conditions use the plain RPNExpression constructor, whereas where
                    // clauses use createWithAutoConversion.
                    lf.on(new RPNExpression(l.toArray(new RPNExpression.RPNToken[]{})));
                }

                select.leftJoin(lf);
                break;
            case "inner":

                SelectStmt.InnerJoin ij = new SelectStmt.InnerJoin(getTableNameWithAlias(tableOrQueryName, correlationName));
                if (joinSpecification != null) {
                    SQLjoin_condition joinCondition = SQLTransformer.getChild(joinSpecification, SQLjoin_condition.class);
                    SQLsearch_condition searchCondition = SQLTransformer.getChild(joinCondition, SQLsearch_condition.class);
                    List<Object> l = new ArrayList<>();
                    this.evaluateExpression(searchCondition, l);
                    ij.on(new RPNExpression(l.toArray(new RPNExpression.RPNToken[]{})));
                }

                select.innerJoin(ij);
                break;
            case "full":
                // A full outer join that has an ON clause is rejected before any join is added.
                if (joinSpecification != null) {
                    throw new UnsupportedOperationException("On clause not allowed in full outer join");
                }

                SelectStmt.FullOuterJoin fo = new SelectStmt.FullOuterJoin(getTableNameWithAlias(tableOrQueryName, correlationName));
                select.fullOuterJoin(fo);
                break;
        }
    }

    /**
     * Produces entries such as "name desc". The direction word is appended only when the query
     * gives one, so otherwise the entry is just the column name.
     */
    private void evaluateOrderBy(SelectStmt select, SQLorder_by_clause orderByClause) {
        if (orderByClause != null) {
            SQLsort_specification_list sortSpecList = SQLTransformer.getChild(orderByClause, SQLsort_specification_list.class);
            List<String> orderByList = new ArrayList<>();
            for (int i = 0; i < sortSpecList.jjtGetNumChildren(); ++i) {
                SQLsort_specification sortSpec = (SQLsort_specification) sortSpecList.jjtGetChild(i);
                SQLsort_key sortKey = SQLTransformer.getChild(sortSpec, SQLsort_key.class);
                SQLordering_specification orderingSpec = SQLTransformer.getChild(sortSpec, SQLordering_specification.class);
                // Only column-name sort keys are read. The identifier text is taken from the
                // column name under the sort key.
                SQLcolumn_name columnName = SQLTransformer.getChild(sortKey, SQLcolumn_name.class);
                StringBuilder sb = new StringBuilder(this.getIdentifierString(columnName));
                if (orderingSpec != null) {
                    sb.append(" ").append(SQLTransformer.stringValue(orderingSpec));
                }
                orderByList.add(sb.toString());
            }
            select.orderBy(orderByList.toArray(new String[0]));
        }
    }

    /**
     * Values are converted against the table's namespace, so the column syntax in the MIB decides
     * the ASN.1 type of each one.
     */
    private Statement evaluateUpdate(SQLupdate node) throws Exception {
        ObjectName tableName = this.getTableName(node);
        UpdateStmt update = new UpdateStmt(tableName.toString());

        // Scanning starts at the second child. Set and write-active children may appear in any
        // order, and each set child adds one value.
        for (int i = 1; i < node.jjtGetNumChildren(); i++) {
            if (node.jjtGetChild(i) instanceof SQLsetValue)
                update.set(this.evaluateSetValue(
                        tableName.getNamespace(),
                        (SQLsetValue) node.jjtGetChild(i)));
            if (node.jjtGetChild(i) instanceof SQLwrite_active)
                update.writeActive(this.evaluateWriteActive(
                        (SQLwrite_active) node.jjtGetChild(i)));
        }

        // The update node itself holds the search condition, so it is passed in directly rather
        // than a where clause node.
        this.evaluateWhere(node, update);

        return update;
    }

    private Statement evaluateInsert(SQLinsert node) throws Exception {

        ObjectName tableName = this.getTableName(node);
        // The table name is resolved through the MIB first, so an unknown unqualified table fails
        // before any values are read.
        InsertIntoStmt insert = new InsertIntoStmt(tableName.toString());

        SQLinactive inactive = SQLTransformer.getChild(node, SQLinactive.class);
        SQLinsert_column_list insertColumnList = SQLTransformer.getChild(node, SQLinsert_column_list.class);
        SQLcolumn_name_list astColumnList = SQLTransformer.getChild(insertColumnList, SQLcolumn_name_list.class);
        SQLvalueList astValueList = SQLTransformer.getChild(node, SQLvalueList.class);

        // Columns and values are paired by position. The value list needs at least as many
        // children as there are columns; extra values are ignored.
        int columnCount = astColumnList.jjtGetNumChildren();
        AbstractStmt.Value[] values = new AbstractStmt.Value[columnCount];

        for (int i = 0; i < astColumnList.jjtGetNumChildren(); i++) {
            SQLcolumn_name attribute = (SQLcolumn_name) astColumnList.jjtGetChild(i);
            String columnName = this.getIdentifierString(attribute);

            values[i] = new AbstractStmt.Value(
                    columnName,
                    convertToAsn1InsertUpdateValue(
                            (SQLasn1Value) astValueList.jjtGetChild(i),
                            tableName.getNamespace(),
                            columnName));
        }

        insert.values(values);
        // The row is marked active unless the statement carries an inactive marker node.
        if (inactive == null) {
            insert.active();
        } else {
            insert.inactive();
        }
        return insert;
    }

    private Statement evaluateDelete(SQLdelete node) throws Exception {

        // A delete has only a table and an optional condition; evaluateWhere reads the condition
        // straight from the delete node.
        DeleteFromStmt delete = new DeleteFromStmt(this.getTableName(node).toString());

        evaluateWhere(node, delete);

        return delete;
    }

    /**
     * A null node or a missing search condition leaves the statement without a where. Otherwise
     * the tokens are built with createWithAutoConversion.
     */
    private void evaluateWhere(SimpleNode node, HasWhere hasWhere) throws Exception {
        if (node != null) {
            SQLsearch_condition whereExpr = SQLTransformer.getChild(node, SQLsearch_condition.class);
            if (whereExpr != null) {
                List<Object> l = new ArrayList<>();
                this.evaluateExpression(whereExpr, l);
                hasWhere.where(RPNExpression.createWithAutoConversion(l.toArray(new RPNExpression.RPNToken[]{})));
            }
        }
    }

    /**
     * Returns one entry per select sublist. Each entry is either an aggregate or column-select
     * object, or display text such as "a", "upn(5)" or "upn(...) as x".
     */
    private Object[] getSelectList(SQLselect_list attributeList) throws Exception {
        List<Object> result = new ArrayList<>();

        for (int i = 0; i < attributeList.jjtGetNumChildren(); i++) {
            SQLselect_sublist selectSublist = (SQLselect_sublist) attributeList.jjtGetChild(i);
            SQLderived_column derivedColumn = SQLTransformer.getChild(selectSublist, SQLderived_column.class);
            SQLvalue_expression expression = SQLTransformer.getChild(derivedColumn, SQLvalue_expression.class);
            SQLas_clause asClause = SQLTransformer.getChild(derivedColumn, SQLas_clause.class);

            List<Object> l = new ArrayList<>();
            // Each item is evaluated into a fresh token list, so items never share tokens.
            this.evaluateExpression(expression, l);

            Object attributeName;
            // A single token is either an aggregate or wrapped subquery, kept as an object, or a
            // constant or variable that is turned into text.
            if (l.size() == 1) {
                Object o = l.get(0);
                if ((!(o instanceof Count)
                        && !(o instanceof StringAggregator)
                        && !(o instanceof ColumnSelectWrapper))) {

                    // Constants are wrapped as upn(...): an octet string abc gives upn('abc') and
                    // an integer 5 gives upn(5). Any ASN.1 value that is not an octet string is
                    // cast to Integer32.
                    if (o instanceof RPNExpression.Parameter.ASN1Parameter) {
                        RPNExpression.Parameter.ASN1Parameter asn1Para = (RPNExpression.Parameter.ASN1Parameter) o;
                        ASN1Class value = asn1Para.getValue();
                        if (value instanceof OctetString) {
                            attributeName = "upn('" + ((OctetString) value).toDisplayString() + "')";
                        } else {
                            attributeName = "upn(" + ((Integer32) value).longValue() + ")";
                        }
                    } else if (o instanceof RPNExpression.Parameter.BooleanParameter) {
                        RPNExpression.Parameter.BooleanParameter bp = (RPNExpression.Parameter.BooleanParameter) o;
                        attributeName = "upn(" + bp.getValue() + ")";
                    } else {
                        // Variables and any other single token use their own toString.
                        attributeName = o.toString();
                    }
                } else {
                    attributeName = o;
                }
            } else {
                // Several tokens form a computed column. For a + b the tokens are a, b, + and the
                // text is upn(...) around the expression's string form.
                RPNExpression rpnExpr = new RPNExpression(l.toArray(new RPNExpression.RPNToken[]{}));
                attributeName = "upn(" + rpnExpr.toString() + ")";
            }

            if (asClause != null) {
                String alias = this.getIdentifierString(SQLTransformer.getChild(asClause, SQLcolumn_name.class));
                // Count and StringAggregator keep their object form and receive the alias.
                // Everything else, a ColumnSelectWrapper included, becomes text ending in " as
                // alias".
                if (attributeName instanceof Count) {
                    Count count = (Count) attributeName;
                    count.setAlias(alias);
                } else if (attributeName instanceof StringAggregator) {
                    StringAggregator sa = (StringAggregator) attributeName;
                    sa.setAlias(alias);
                } else {
                    StringBuilder sb = new StringBuilder(attributeName.toString());
                    sb.append(" as ").append(alias);
                    attributeName = sb.toString();
                }
            }

            result.add(attributeName);
        }

        return result.toArray(new Object[result.size()]);
    }

    /**
     * Only the first child of node is evaluated; any further children are ignored.
     */
    private void evaluateExpression(SimpleNode node, List<Object> l) throws Exception {
        this.getValue(node.jjtGetChild(0), l);
    }

    /**
     * Appends postfix tokens for node to l by dispatching on its class. Operator nodes add their
     * operator at the moment they are visited, so evaluateLogical and evaluateRelational decide
     * the order. Unknown node classes throw UnsupportedOperationException.
     */
    private void getValue(Node node, List<Object> l)
            throws Exception {
        if (node instanceof SQLboolean_primary) {
            // Only comparison predicates contribute tokens. A boolean primary holding any other
            // predicate kind adds nothing.
            SQLpredicate predicate = SQLTransformer.getChild((SimpleNode) node, SQLpredicate.class);
            SQLcomparison_predicate comparison_predicate = SQLTransformer.getChild(predicate, SQLcomparison_predicate.class);
            if (comparison_predicate != null) {
                SQLvalue_expression valueExpression = SQLTransformer.getChild(comparison_predicate, SQLvalue_expression.class);
                this.getValue(valueExpression, l);
            }
        } else if (node instanceof SQLRelational) {
            this.evaluateRelational(node, l);
        } else if (node instanceof SQLplus) {
            l.add(new RPNExpression.Operator.PlusOperator());
        } else if (node instanceof SQLminus) {
            l.add(new RPNExpression.Operator.MinusOperator());
        } else if (node instanceof SQLand) {
            l.add(new RPNExpression.Operator.AndOperator());
        } else if (node instanceof SQLasterisk) {
            l.add(new RPNExpression.Operator.MultiplyOperator());
        } else if (node instanceof SQLdivide) {
            l.add(new RPNExpression.Operator.DivideOperator());
        } else if (node instanceof SQLor) {
            l.add(new RPNExpression.Operator.OrOperator());
        } else if (node instanceof SQLLogicalExpression
                || node instanceof SQLLogical
                || node instanceof SQLMultiplicativeExpression
                || node instanceof SQLAdditiveExpression) {
            this.evaluateLogical(node, l);
        } else if (node instanceof SQLvalue_expression) {
            this.evaluateExpression((SQLvalue_expression) node, l);
        } else if (node instanceof SQLnumeric_primary) {
            this.evaluateNumericPrimary((SQLnumeric_primary) node, l);
        } else if (node instanceof SQLquery_expression) {
            // A subquery that comes first is treated as a scalar column select, wrapped with its
            // aggregate's identifier. A select with neither aggregate kind adds nothing. A
            // subquery after other tokens becomes a Subquery operand instead.
            if (l.isEmpty()) {
                SelectStmt select = this.evaluateQueryExpression((SQLquery_expression) node);
                Aggregator agg = select.getAggregator();
                if (agg instanceof Count) {
                    l.add(new ColumnSelectWrapper(((Count) agg).getIdentifier(), select));
                } else if (agg instanceof StringAggregator) {
                    l.add(new ColumnSelectWrapper(((StringAggregator) agg).getIdentifier(), select));
                }
            } else {
                l.add(new Subquery(this.evaluateQueryExpression((SQLquery_expression) node)));
            }
        } else if (node instanceof SQLtoGauge_function) {
            this.evaluateToGaugeFunction(node, l);
        } else if (node instanceof SQLadd_function) {
            this.evaluateAddFunction(node, l);
        } else if (node instanceof SQLis_bit_set_function) {
            this.evaluateIsBitSetFunction(node, l);
        } else if (node instanceof SQLcoalesce_function) {
            this.evaluateCoalesceFunction(node, l);
        } else if (node instanceof SQLis_null_function) {
            this.evaluateIsNullFunction(node, l);
        } else if (node instanceof SQLcontains_function) {
            this.evaluateContainsFunction(node, l);
        } else if (node instanceof SQLis_not_function) {
            this.evaluateIsNotFunction(node, l);
        } else if (node instanceof SQLtoString_function) {
            this.evaluateToStringFunction(node, l);
        } else if (node instanceof SQLtoAscii_function) {
            this.evaluateToAsciiFunction(node, l);
        } else {
            throw new UnsupportedOperationException(node.toString());
        }
    }

    /**
     * The operand's tokens go first and NOT is appended after them, giving postfix x NOT.
     */
    private void evaluateIsNotFunction(Node node, List<Object> l) throws Exception {
        List<Object> l1 = new ArrayList<>();
        this.getValue(node.jjtGetChild(0), l1);
        l.addAll(l1);
        l.add(new RPNExpression.Operator.NotOperator());
    }

    /**
     * The argument is read as a column name, and the result is the variable followed by the
     * #isNull user operator.
     */
    private void evaluateIsNullFunction(Node node, List<Object> l) {
        l.add(this.getRPNVariable(node.jjtGetChild(0)));
        l.add(new RPNExpression.Operator.UserOperator("#isNull"));
    }

    private void evaluateToAsciiFunction(Node node, List<Object> l) {
        // Same shape as isNull: the column variable, then #toAscii.
        l.add(this.getRPNVariable(node.jjtGetChild(0)));
        l.add(new RPNExpression.Operator.UserOperator("#toAscii"));
    }

    private void evaluateToStringFunction(Node node, List<Object> l) {
        // Same shape: the column variable, then #toString.
        l.add(this.getRPNVariable(node.jjtGetChild(0)));
        l.add(new RPNExpression.Operator.UserOperator("#toString"));
    }

    private void evaluateToGaugeFunction(Node node, List<Object> l) {
        // Same shape: the column variable, then #toGauge.
        l.add(this.getRPNVariable(node.jjtGetChild(0)));
        l.add(new RPNExpression.Operator.UserOperator("#toGauge"));
    }

    /**
     * The first argument must be a string literal, because of the cast. The second may be an
     * integer, a string or a column. Both are emitted, followed by #addInteger.
     */
    private void evaluateAddFunction(Node node, List<Object> l) throws NotConvertableException {
        l.add(SQLTransformer.getAsn1Parameter(
                (SQLCharString) node.jjtGetChild(0)));
        l.add(SQLTransformer.getRpnToken(node.jjtGetChild(1)));
        l.add(new RPNExpression.Operator.UserOperator("#addInteger"));
    }

    /**
     * The first operand is a single token. The second is a full expression, evaluated into its own
     * list and appended before #isBitSet.
     */
    private void evaluateIsBitSetFunction(Node node, List<Object> l) throws Exception {
        l.add(SQLTransformer.getRpnToken(node.jjtGetChild(0)));
        List<Object> l1 = new ArrayList<>();
        this.getValue(node.jjtGetChild(1), l1);
        l.addAll(l1);
        l.add(new RPNExpression.Operator.UserOperator("#isBitSet"));
    }

    /**
     * Emits a column or literal, then a string literal (cast), then #contains.
     */
    private void evaluateContainsFunction(Node node, List<Object> l) throws NotConvertableException {
        l.add(SQLTransformer.getRpnToken(node.jjtGetChild(0)));
        l.add(SQLTransformer.getAsn1Parameter((SQLCharString) node.jjtGetChild(1)));
        l.add(new RPNExpression.Operator.UserOperator("#contains"));
    }

    /**
     * Folds left: coalesce(a, b, c) gives a, b, #coalesce, c, #coalesce. The first two arguments
     * share one operator, and each later one adds its own.
     */
    private void evaluateCoalesceFunction(Node node, List<Object> l) {
        l.add(this.getRPNVariable(node.jjtGetChild(0)));
        l.add(this.getRPNVariable(node.jjtGetChild(1)));
        l.add(new RPNExpression.Operator.UserOperator("#coalesce"));

        for (int i = 2; i < node.jjtGetNumChildren(); i++) {
            // Arguments after the second are always read as plain column names.
            l.add(new RPNExpression.Variable(this.getIdentifierString(node.jjtGetChild(i))));
            l.add(new RPNExpression.Operator.UserOperator("#coalesce"));
        }

    }

    private void evaluateNumericPrimary(SQLnumeric_primary node, List<Object> l) throws NotConvertableException {
        SQLvalue_expression_primary primary = SQLTransformer.getChild(node, SQLvalue_expression_primary.class);
        // Only the first child of the primary is examined; it must be a column reference, an
        // aggregate specification or a literal.
        Node child = primary.jjtGetChild(0);
        if (child instanceof SQLcolumn_reference) {
            SQLcolumn_name columnName = SQLTransformer.getChild((SimpleNode) child, SQLcolumn_name.class);
            l.add(this.getRPNVariable(columnName));
        } else if (child instanceof SQLset_function_specification) {
            // The value the parser stored on this node is appended unchanged as the token.
            l.add(((SimpleNode) child).jjtGetValue());
        } else if (child instanceof SQLasn1Value) {
            l.add(SQLTransformer.convert2Asn1ExpressionParameter(
                    (SQLasn1Value) child));
        } else {
            throw new UnsupportedOperationException(node.toString());
        }

    }

    /**
     * Inside expressions, true and false become boolean parameters. convertToAsn1, used for stored
     * values, maps them to integers instead.
     */
    private static RPNExpression.RPNToken convert2Asn1ExpressionParameter(SQLasn1Value child)
            throws NotConvertableException {
        SimpleNode c = (SimpleNode) child.jjtGetChild(0);
        if (c instanceof SQLtrue_para) {
            return RPNExpression.Parameter.BooleanParameter.TRUE_PARAMTER;
        } else if (c instanceof SQLfalse_para) {
            return RPNExpression.Parameter.BooleanParameter.FALSE_PARAMTER;
        } else {
            return new RPNExpression.Parameter.ASN1Parameter(SQLTransformer.convertToAsn1(child));
        }
    }

    /**
     * Types an insert or update literal by looking up the target column's syntax in the MIB. If
     * the column's namespace is unknown, it falls back to the literal's own form.
     */
    private ASN1Class convertToAsn1InsertUpdateValue(SQLasn1Value asn1Node, String namespace, String attributeName)
            throws NotConvertableException {
        SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);

        ASN1Class asn1Class;

        try {
            ObjectType attr = this.mib.resolveObjectType(new ObjectName(attributeName, namespace));
            Syntax syntax = attr.getSyntax();
            // Counter, gauge and time-ticks columns parse the literal's raw text, so 42 becomes
            // that ASN.1 type rather than Integer32.
            if (syntax.isEncodedAsCounter()) {
                asn1Class = Counter.parseCounter(SQLTransformer.stringValue(asn1Value));
            } else if (syntax.isEncodedAsGauge()) {
                asn1Class = Gauge.parseGauge(SQLTransformer.stringValue(asn1Value));
            } else if (syntax.isEncodedAsTimeTicks()) {
                asn1Class = TimeTicks.parseTimeTicks(SQLTransformer.stringValue(asn1Value));
            } else if (syntax.supportsDisplayHintInputFormat()
                    && SQLTransformer.convertToAsn1(asn1Node) instanceof OctetString) {
                asn1Class = syntax.convertString2ASN1Object(
                        ((OctetString) SQLTransformer.convertToAsn1(asn1Node)).toUTF8String(),
                        Syntax.Format.displayHintAndEnumFormat,
                        Converter.NONE_CONVERTER);
            } else {
                asn1Class = SQLTransformer.convertToAsn1(asn1Node);
            }
        } catch (MissingNamespaceException e) {
            asn1Class = SQLTransformer.convertToAsn1(asn1Node);
        }

        return asn1Class;

    }

    /**
     * Converts a literal node to an ASN.1 value from its own form alone: integer, wildcard, string
     * or boolean.
     */
    private static ASN1Class convertToAsn1(SQLasn1Value asn1Node) throws NotConvertableException {
        SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);

        if (asn1Value instanceof SQLinteger) {
            return SQLTransformer.convertSQLIntegerToAsn1Class((SQLinteger) asn1Value);
        } else if (asn1Value instanceof SQLwildcard) {
            String stringValue = SQLTransformer.stringValue(asn1Value);
            // A quoted wildcard loses its first and last characters and becomes an octet string.
            // Any other wildcard text is decoded as an integer by Integer32.decode.
            if (stringValue.startsWith("\"")) {
                return OctetString.valueOf(stringValue.substring(1, stringValue.length() - 1));
            } else {
                return Integer32.decode(stringValue);
            }
        } else if (asn1Value instanceof SQLCharString) {
            return SQLTransformer.convertSQLString2Asn1Class((SQLCharString) asn1Value);
        } else if (asn1Value instanceof SQLtrue_para) {
            // Boolean literals stored as values become Integer32 1 for true and Integer32 2 for
            // false.
            return Integer32.valueOf(1);
        } else if (asn1Value instanceof SQLfalse_para) {
            return Integer32.valueOf(2);
        } else {
            // Any other literal kind is rejected with no message.
            throw new IllegalArgumentException();
        }
    }

    private static RPNExpression.Parameter.ASN1Parameter getAsn1Parameter(
            SQLCharString sqlCharString) {
        return new RPNExpression.Parameter.ASN1Parameter(
                SQLTransformer.convertSQLString2Asn1Class(sqlCharString));
    }

    private static ASN1Class convertSQLString2Asn1Class(SQLCharString sqlCharString)
            throws IllegalArgumentException {
        return OctetString.valueOf(SQLTransformer.stringValue(sqlCharString));
    }

    /**
     * Integer literals may stand for byte strings when they carry BYTE_PREFIX. Otherwise they are
     * numbers, typed by magnitude.
     */
    private static ASN1Class convertSQLIntegerToAsn1Class(SQLinteger astAttribute)
            throws IllegalArgumentException, ClassCastException, NotConvertableException {
        String s = SQLTransformer.stringValue(astAttribute);
        // BYTE_PREFIX followed by "0" yields the empty octet string. Other prefixed text drops its
        // first character and is handed to OctetString.create.
        if (s.equals(SQLUtils.BYTE_PREFIX + "0")) {
            return OctetString.EMPTY;
        } else if (s.startsWith(SQLUtils.BYTE_PREFIX)) {
            return OctetString.create(s.substring(1));
        } else {
            try {
                // Decimals within int range become Integer32. A value beyond it, such as
                // 3000000000 (above 2147483647), fails parseInt and is parsed as a Gauge instead.
                return Integer32.valueOf(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                return Gauge.parseGauge(s);
            }
        }
    }

    private static String stringValue(SimpleNode node) {
        // Returns the raw text the parser stored on the node. A node without a stored value throws
        // NullPointerException here.
        return node.jjtGetValue().toString();
    }

    private static RPNExpression.Variable getRPNVariable(Node node) {
        // Builds a variable from the node's identifier text.
        return new RPNExpression.Variable(SQLTransformer.getIdentifierString(node));
    }

    private static String getIdentifierString(Node node) {
        // A regular identifier is preferred over a delimited one. The text is taken from whichever
        // of the two is present under the actual identifier.
        SQLactual_identifier actualIdentifer = SQLTransformer.getChild((SimpleNode) node, SQLactual_identifier.class);
        SQLregular_identifier regularIdentifier = SQLTransformer.getChild(actualIdentifer, SQLregular_identifier.class);
        SQLdelimited_identifier delimitedIdentifier = SQLTransformer.getChild(actualIdentifer, SQLdelimited_identifier.class);
        return SQLTransformer.stringValue(regularIdentifier != null ? regularIdentifier : delimitedIdentifier);
    }

    /**
     * Evaluate relational expression. Both operands are added to the token
     * list, followed by the operator parsed from the node's value.
     */
    private void evaluateRelational(Node node, List<Object> l)
            throws Exception {
        this.getValue(node.jjtGetChild(0), l);
        this.getValue(node.jjtGetChild(1), l);
        // The node's stored text names the comparison operator. It is parsed into a token and
        // appended after both operands, which keeps postfix order.
        String s = SQLTransformer.stringValue((SimpleNode) node);

        try {

            l.add(new RPNExpression().tryParse(s));
        } catch (RPNExpression.InvalidRPNException ex) {
            // Unparsable operator text is rethrown unchecked, wrapping InvalidRPNException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Children alternate operand, operator, operand, and so on. The first operand is emitted, then
     * each operand before its operator: a + b - c gives a, b, +, c, -.
     */
    private void evaluateLogical(Node node, List<Object> l)
            throws Exception {

        this.getValue(node.jjtGetChild(0), l);

        // Stepping by two visits only operator positions. A node with an even child count would
        // read past the last child.
        for (int i = 1; i < node.jjtGetNumChildren(); i += 2) {
            this.getValue(node.jjtGetChild(i + 1), l);
            this.getValue(node.jjtGetChild(i), l);
        }

    }

    /**
     * Child 0 is the column and child 1 its literal. The value is typed through the same MIB
     * lookup that inserts use.
     */
    private AbstractStmt.Value evaluateSetValue(String namespace, SQLsetValue node) throws NotConvertableException {
        SimpleNode astAttribute = (SimpleNode) node.jjtGetChild(0);
        String columnName = this.getIdentifierString(astAttribute);
        SQLasn1Value asn1Value = (SQLasn1Value) node.jjtGetChild(1);
        return new AbstractStmt.Value(columnName, convertToAsn1InsertUpdateValue(
                asn1Value,
                namespace,
                columnName));
    }

    /**
     * Returns the column names listed in a write active clause, or an empty
     * array if the clause has no column list.
     */
    private String[] evaluateWriteActive(SQLwrite_active node) {
        String[] writeActiveColumns = new String[0];

        // Names are returned only when the clause has a single column-list child. A clause without
        // one keeps the empty array.
        if (node.jjtGetNumChildren() == 1
                && node.jjtGetChild(0) instanceof SQLcolumn_name_list) {

            SQLcolumn_name_list astColumnList = (SQLcolumn_name_list) node.jjtGetChild(0);
            int columnCount = astColumnList.jjtGetNumChildren();
            writeActiveColumns = new String[columnCount];

            for (int i = 0; i < astColumnList.jjtGetNumChildren(); i++) {
                SQLcolumn_name attribute = (SQLcolumn_name) astColumnList.jjtGetChild(i);
                writeActiveColumns[i] = this.getIdentifierString(attribute);
            }
        }

        return writeActiveColumns;
    }

    private String getTableNameWithAlias(SQLtable_or_query_name tableOrQueryName, SQLcorrelation_name correlation_name) {
        // Appends " as alias" to the resolved table name when a correlation name is present.
        StringBuilder tableName = new StringBuilder(getTableName(tableOrQueryName).toString());

        if (correlation_name != null) {
            tableName.append(" as ").append(SQLTransformer.stringValue(correlation_name));
        }

        return tableName.toString();
    }

    /**
     * Returns table name. If no namespace is given, it is taken from the
     * first MIB definition that knows the table.
     */
    private ObjectName getTableName(SimpleNode node) {
        // Dots become "::" and underscores become "-", so MY_MIB.ifTable becomes MY-MIB::ifTable
        // before it is handed to ObjectName.
        String tableName = this.getIdentifierString(SQLTransformer.getChild(node, SQLtable_name.class))
                .replace(".", "::")
                .replace("_", "-");

        ObjectName objectName = new ObjectName(tableName);
        // An unqualified name takes the namespace of the first MIB definition, in list order, that
        // has an attribute of that name. If none has one, IllegalArgumentException is thrown.
        if (!objectName.isNamespaceSet()) {
            MibAttribute attribute = null;
            for (MibDefinition mibDef : this.mib.getMibDefinitionList()) {
                attribute = mibDef.getMibAttribute(objectName.getName());
                if (attribute != null) {
                    objectName = new ObjectName(objectName.getName(), attribute.getNamespace());
                    break;
                }
            }
            if (attribute == null) {
                throw new IllegalArgumentException("Table not found: " + objectName);
            }

            return objectName;
        } else {
            return objectName;
        }

    }

    /**
     * Integer and string literals become ASN.1 parameters. Any other node is read as a column name
     * and becomes a variable.
     */
    private static RPNExpression.RPNToken getRpnToken(Node node)
            throws NotConvertableException {
        if (node instanceof SQLinteger) {
            return new RPNExpression.Parameter.ASN1Parameter(SQLTransformer
                    .convertSQLIntegerToAsn1Class((SQLinteger) node));
        } else if (node instanceof SQLCharString) {
            return SQLTransformer.getAsn1Parameter((SQLCharString) node);
        } else {
            return SQLTransformer.getRPNVariable(node);
        }
    }
}
