/*
 * Builds an in-memory model of an SQL select query through chained builder calls (from, joins,
 * where, orderBy, union, pivot) and renders it back to SQL text with toString. Package-level
 * helpers then query the model. They collect the attributes a table contributes through the select
 * list, the where expression, join on conditions and nested column selects, and they resolve table
 * names and namespaces against the from table and the joins. The column array and the from name
 * are shared by almost every helper, and most helpers dereference getFrom(), so they need the from
 * table to have been set by name. Joins are stored per kind and merged by getConditionalJoins and
 * getJoins in a fixed order that toString also follows. Two statements are equal when their
 * rendered SQL text is equal.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.ObjectName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic select statement
 */
public class SelectStmt implements Statement, HasWhere {

    /**
     * Select list in declared order. It stays null when the constructor receives only "*";
     * toString then prints "*" instead of iterating it.
     */
    Column[] column;
    SelectStmt outerSelect = null;
    /**
     * Set for "*" and for any Count aggregator; toString then prints "*" or the aggregator instead
     * of the column list.
     */
    private boolean allAttributes = false;
    private Name from;
    /**
     * Alternative to from. toString prints it in parentheses only when from is null.
     */
    private SubSelect fromQuery;
    /**
     * Null means no where clause was given; getWhere substitutes a "true" expression and toString
     * omits the clause.
     */
    private RPNExpression where;
    private List<OrderByStatement> orderByStatements = new ArrayList<>();
    private final List<LeftJoin> leftJoin = new ArrayList<>();
    private final List<RightJoin> rightJoin = new ArrayList<>();
    private final List<InnerJoin> innerJoin = new ArrayList<>();
    private final List<NaturalJoin> naturalJoin = new ArrayList<>();
    private final List<FullOuterJoin> fullOuterJoin = new ArrayList<>();
    /**
     * The last Aggregator seen in the constructor arguments, if any; isAggregatorQuery tests it.
     */
    private Aggregator aggregator;
    private List<Union> unionList = new ArrayList<>();
    /**
     * When set, resolveToTableName checks this select's from table before its own.
     */
    private SelectStmt pivotSelect;
    SelectStmt pivot2Select;

    /**
     * Create a select query based on provided columns. Note this constructor is
     * harder to use and error prone (format).
     *
     * @param column "*", a single aggregator, or column strings, column selects,
     *               object names and aggregators
     */
    @Deprecated
    public SelectStmt(Object... column) {

        boolean initialized = false;
        // A single argument gets special handling only when it is "*" or an Aggregator; any other
        // single value falls through to the general loop.
        if (column.length == 1) {
            // Only the exact string "*" selects everything; strings such as "a" are parsed as
            // columns below.
            if (column[0] instanceof String && column[0].toString().equals("*")) {
                allAttributes = true;
                this.aggregator = null;
                initialized = true;
            } else if (column[0] instanceof Aggregator) {
                this.aggregator = (Aggregator) column[0];
                this.column = new Column[1];
                // The aggregator is also stored as the only column, so it must implement Column,
                // otherwise the cast throws ClassCastException.
                this.column[0] = (Column) this.aggregator;
                if (this.aggregator instanceof Count) {
                    allAttributes = true;
                }
                initialized = true;
            }
        }

        // General path: each argument becomes one column at the same position.
        if (!initialized) {
            this.column = new Column[column.length];
            for (int i = 0; i < column.length; i++) {
                Object o = column[i];
                if (o instanceof String) {
                    this.column[i] = Column.parse(o.toString());
                } else if (o instanceof ColumnSelectWrapper) {
                    this.column[i] = (ColumnSelectWrapper) o;
                } else if (o instanceof ObjectName) {
                    // parse the attribute and keep the namespace of the object name
                    ObjectName name = new ObjectName(o.toString());
                    // The ObjectName's text is reparsed, its short name becomes the attribute and
                    // its namespace is copied over, so the column keeps the object's namespace.
                    Attribute attribute = Attribute.parse(name.getName());
                    attribute.setNamespace(name.getNamespace());
                    this.column[i] = attribute;
                } else if (o instanceof Aggregator) {
                    // Each Aggregator argument overwrites the field, so the last one wins. A Count
                    // also sets allAttributes, which makes toString render that aggregator alone.
                    aggregator = (Aggregator) o;
                    this.column[i] = (Column) aggregator;
                    if (aggregator instanceof Count) {
                        allAttributes = true;
                    }
                } else {
                    // Any other argument type, for example an Integer, rejects the whole
                    // statement.
                    throw new IllegalArgumentException("Invalid column definition");
                }
            }
        }
    }

    @Override
    public boolean equals(Object anotherObject) {
        // Compares the rendered SQL. For example, two statements with the same columns, from,
        // joins and where infix text are equal even when built by different calls.
        if (anotherObject instanceof SelectStmt) {
            SelectStmt anotherSelect = (SelectStmt) anotherObject;
            return toString().equals(anotherSelect.toString());
        }
        return false;
    }

    /**
     * Adds only elements not already present according to their equals. Because baseList grows
     * while looping, duplicates inside additionalList are also added just once.
     */
    private void addAllIfAbsent(List baseList, List additionalList) {
        for (Object newObject : additionalList) {
            if (!baseList.contains(newObject)) {
                baseList.add(newObject);
            }
        }
    }

    /**
     * Unions are rendered in insertion order, after the where clause and before order by.
     */
    public SelectStmt union(Union union) {
        this.unionList.add(union);
        return this;
    }

    List<Union> getUnionList() {
        return unionList;
    }

    void setUnionList(List<Union> unionList) {
        this.unionList = unionList;
    }

    /**
     * Returns null when the from table was set by name.
     */
    SelectStmt getFromQuerySelect() {
        return fromQuery != null ? fromQuery.select : null;
    }

    boolean isSubSelect() {
        return fromQuery != null;
    }

    SelectStmt getPivotSelect() {
        return pivotSelect;
    }

    boolean isPivot() {
        return pivotSelect != null;
    }

    /**
     * Lookup order: the pivot select's from, then this from, then every join in getJoins order
     * (left, right, inner, natural, full outer). Returns null when nothing matches. hasName
     * accepts the table name or its alias, so with from "Tbl as t" the argument "t" yields the
     * object name of Tbl.
     */
    ObjectName resolveToTableName(String tableName) {
        if (isPivot() && getPivotSelect().getFrom().hasName(tableName)) {
            return getPivotSelect().getFrom().getObjectName();
        } else if (getFrom().hasName(tableName)) {
            return getFrom().getObjectName();
        } else {
            for (Join j : getJoins()) {
                if (j.getName().hasName(tableName)) {
                    return j.getName().getObjectName();
                }
            }
        }
        return null;
    }

    /**
     * Name.equals compares fully qualified names, so a nested select on the same table matches
     * even when its alias differs.
     */
    boolean isColumnSelect(Name tn) {
        for (ColumnSelectWrapper csw : getColummSelectWrapperList()) {
            if (csw.select.getFrom().equals(tn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pair of column names that must both be unqualified. The constructor throws when either one
     * parses with a table name set.
     */
    static class Key {

        public String colName;
        public String colIdentifier;

        public Key(String columnName, String columnIdentifier) {
            if (ColumnName.parse(columnName).isTableNameSet()) {
                throw new IllegalArgumentException("Invalid column name");
            }
            if (ColumnName.parse(columnIdentifier).isTableNameSet()) {
                throw new IllegalArgumentException("Invalid column name");
            }
            this.colName = columnName;
            this.colIdentifier = columnIdentifier;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Key) {
                Key compare = (Key) obj;
                return compare.colName.equals(colName) && compare.colIdentifier.equals(colIdentifier);
            }
            return false;
        }
    }

    boolean isAllAttributesRequested() {
        return allAttributes;
    }

    public boolean containsFullOuterJoin() {
        return !fullOuterJoin.isEmpty();
    }

    /**
     * Accepts "table" or "table as alias"; Name splits on the first " as ".
     */
    public SelectStmt from(String tableName) {
        this.from = new Name(tableName);
        return this;
    }

    public SelectStmt pivot(SelectStmt pivotSelect, SelectStmt pivot2Select) {
        this.pivotSelect = pivotSelect;
        this.pivot2Select = pivot2Select;
        return this;
    }

    public static class SubSelect {

        private SelectStmt select;
        private String alias;

        /**
         * Wraps a whole select so it can serve as a from source, with an optional alias set
         * through as().
         */
        public SubSelect(SelectStmt select) {
            this.select = select;
        }

        @Override
        public String toString() {
            return select.toString();
        }

        public SubSelect as(String alias) {
            this.alias = alias;
            return this;
        }

        boolean isAliasSet() {
            return alias != null;
        }

        String getTableName() {
            // Builds "<from object name> as <alias>". The nested select must have been given its
            // from by name, since getFrom() is dereferenced.
            return new StringBuilder(select.getFrom().toObjectNameString()).append(" as ").append(alias).toString();
        }
    }

    /**
     * Leaves the named from null. Helpers that call getFrom().something need the named form
     * instead.
     */
    public SelectStmt from(SubSelect fromQuery) {
        this.fromQuery = fromQuery;
        return this;
    }

    public SelectStmt leftJoin(LeftJoin leftJoin) {
        this.leftJoin.add(leftJoin);
        return this;
    }

    public SelectStmt rightJoin(RightJoin rightJoin) {
        // Always throws, so the right-join list stays empty and getRightJoin returns an empty
        // array.
        throw new UnsupportedOperationException();
    }

    public SelectStmt innerJoin(InnerJoin innerJoin) {
        this.innerJoin.add(innerJoin);
        return this;
    }

    public SelectStmt naturalJoin(NaturalJoin naturalJoin) {
        this.naturalJoin.add(naturalJoin);
        return this;
    }

    @Override
    public SelectStmt where(String where) {
        // Parses the text into an RPN expression and replaces any earlier where.
        this.where = new RPNExpression(where);
        return this;
    }

    @Override
    public SelectStmt where(RPNExpression expression) {
        this.where = expression;
        return this;
    }

    public SelectStmt orderBy(String... orderBy) {
        // Replaces any earlier order-by list instead of appending to it.
        this.orderByStatements = parseOrderBy(orderBy);
        return this;
    }

    private List<OrderByStatement> parseOrderBy(String... orderBy) {
        List<OrderByStatement> l = new ArrayList<>();
        for (String s : orderBy) {
            // A malformed entry throws IllegalArgumentException, and the previous list is then
            // kept because the assignment in orderBy never runs.
            l.add(OrderByStatement.createOrderByStatement(s));
        }
        return l;
    }

    public SelectStmt fullOuterJoin(FullOuterJoin fullOuterJoin) {
        this.fullOuterJoin.add(fullOuterJoin);
        return this;
    }

    List<Attribute> getAttributeList(Name tableName) {
        List<Attribute> attrList = new ArrayList<>();
        for (Attribute s : getAttributeList()) {
            // Keeps only select-list attributes that isPartOfTable assigns to the given table,
            // matched by name or alias.
            if (s.isPartOfTable(tableName)) {
                attrList.add(s);
            }
        }
        return attrList;
    }

    List<Attribute> getAttributeList() {
        List<Attribute> attrList = new ArrayList<>();
        for (Column col : column) {
            // One column can contribute several attributes, for example an expression column
            // referencing two fields.
            attrList.addAll(col.getAttributeList());
        }
        return attrList;
    }

    List<Column> getColumns() {
        // Arrays.asList returns a view backed by the current array. setColumns and the remove
        // methods swap in a new array, so an earlier view keeps the old contents.
        return Arrays.asList(column);
    }

    void setColumns(Column... column) {
        this.column = column;
    }

    /**
     * Same filter as getAttributeList(getFrom()), but returned as a list of Column.
     */
    List<Column> getAttributesForBaseTable() {
        Name tableName = getFrom();
        List<Column> a = new ArrayList<>();
        for (Attribute s : getAttributeList()) {
            if (s.isPartOfTable(tableName)) {
                a.add(s);
            }
        }
        return a;
    }

    List<Attribute> getInnerSelectWhereAttributes() {
        List<Attribute> a = new ArrayList<>();
        for (Column col : column) {
            if (col instanceof ColumnSelectWrapper) {
                ColumnSelectWrapper wrapper = (ColumnSelectWrapper) col;
                // For each nested column select, collects the variables in its where that refer to
                // this select's from table, which are the outer references it depends on.
                a.addAll(wrapper.select.getAttributeListForExpression(getFrom(), wrapper.select.getWhere()));
            }
        }
        return a;
    }

    /**
     * Two cases are added. A variable qualified with the table gets that table's namespace. An
     * unqualified variable is added only when tableName is this select's from and it is not the
     * alias of a select column; it is then qualified with the table's identifier and given the
     * namespace from findTableNamespace. For example, where "x > 1" with from "T as t" yields
     * attribute x with table name "t".
     */
    List<Attribute> getAttributeListForExpression(Name tableName, RPNExpression expression) {
        List<Attribute> a = new ArrayList<>();
        for (String var : SQLUtils.getVars(expression)) {
            Attribute attr = Attribute.parse(var);
            if (attr.isPartOfTable(tableName)) {
                attr.setNamespace(tableName.getObjectName().getNamespace());
                a.add(attr);
            }
            if (!attr.isTableNameSet()) {
                if (tableName.equals(getFrom())) { // either the table name is set by expression on the paramter or the expression refers to the base table
                    if (!isAliasColumn(attr.getName())) { // and the attribute is not an alias column
                        attr.setTableName(tableName.getIdentifier());
                        attr.setNamespace(findTableNamespace(attr)); // set the namespace based on the information in the select stmt
                        a.add(attr);
                    }
                }
            }
        }
        return a;
    }

    List<Attribute> getAttributeListForExpression(RPNExpression expression) {
        List<Attribute> a = new ArrayList<>();
        for (String var : SQLUtils.getVars(expression)) {
            Attribute attr = Attribute.parse(var);
            // Alias names are checked before namespaces. Otherwise a select alias "a" that matches
            // an object name would be resolved as a table column.
            if (isAliasColumn(var)) { // an object's name and the alias of a column name can be the same, therefore alias names must be resolved first
                continue;
            }
            String tableNamespace = findTableNamespace(attr);
            // A null namespace drops the variable. This happens for nested column-select names and
            // for explicit table names that match neither from nor a join.
            if (tableNamespace != null) {
                attr.setNamespace(tableNamespace);
                a.add(attr);
                if (!attr.isTableNameSet()) {
                    // The attribute is already in the list, so qualifying it with the from
                    // identifier here also changes the list entry.
                    attr.setTableName(getFrom().getIdentifier());
                }
            }
        }
        return a;
    }

    /**
     * Everything the from table must supply: its select-list attributes, where variables, outer
     * references from nested selects and variables in every conditional join's on clause,
     * deduplicated. Full outer joins have no on clause and contribute nothing here.
     */
    List<Column> getAllBaseTableAttributes() {
        Name tableName = getFrom();
        List<Column> a = new ArrayList<>(getAttributeList(tableName));
        addAllIfAbsent(a, getAttributeListForExpression(tableName, getWhere()));
        addAllIfAbsent(a, getInnerSelectWhereAttributes());
        for (ConditionalJoin j : getConditionalJoins()) {
            addAllIfAbsent(a, getAttributeListForExpression(tableName, j.getOn()));
        }
        return a;
    }

    List<Attribute> getTableAttributesWithWhereAndOnConditions() {
        Name tableName = getFrom();
        // Unlike getAllBaseTableAttributes, this covers select attributes of every table and does
        // not deduplicate. The where is resolved across all tables, while on conditions contribute
        // only from-table variables.
        List<Attribute> a = new ArrayList<>(getAttributeList()); //note this also resolves functions within select stmt
        a.addAll(getAttributeListForExpression(getWhere()));
        for (ConditionalJoin j : getConditionalJoins()) {
            a.addAll(getAttributeListForExpression(tableName, j.getOn()));
        }
        return a;
    }

    List<Attribute> getAttributesWithoutConditionalJoins() {
        // Starts from select columns that belong to no conditional join. Only full outer join
        // tables add their own select attributes, appended without deduplication. Where variables
        // are then added only if absent.
        List<Attribute> attrList = new ArrayList<>(getNonConditionalJoinAttributeList());
        // only fullouterjoin requires table specific attributes for selection or user requested columns
        for (FullOuterJoin foj : getFullOuterJoin()) {
            attrList.addAll(getAttributeList(foj.getName()));
        }
        addAllIfAbsent(attrList, getAttributeListForExpression(getWhere()));
        return attrList;
    }

    List<Column> getColumnsWithoutLeftJoin() {
        // Despite the name, getNonLeftJoinColumns excludes columns of every conditional join kind,
        // not just left joins. Where variables are appended without deduplication.
        List<Column> colList = new ArrayList<>(getNonLeftJoinColumns());
        colList.addAll(getAttributeListForExpression(getWhere()));
        return colList;
    }

    private List<Column> getNonLeftJoinColumns() {
        List<Column> colList = new ArrayList<>();
        for (Column col : column) {
            if (!containedInConditionalJoin(col)) {
                colList.add(col);
            }
        }
        return colList;
    }

    private List<Attribute> getNonConditionalJoinAttributeList() {
        List<Attribute> attrLlist = new ArrayList<>();
        for (Column col : column) {
            if (!containedInConditionalJoin(col)) {
                addAllIfAbsent(attrLlist, col.getAttributeList());
            }
        }
        return attrLlist;
    }

    /**
     * Join.contains is true for an attribute of the join's table, or for an RPN column with at
     * least one such attribute.
     */
    private boolean containedInConditionalJoin(Column col) {
        for (ConditionalJoin j : getConditionalJoins()) {
            if (j.contains(col)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only columns that carry an alias are considered; the match itself is delegated to each
     * column's hasName.
     */
    boolean isAliasColumn(String name) {
        for (Column c : getColumns()) {
            if (c.isAliasSet()) {
                if (c.hasName(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From-table select attributes followed by each expression's attributes for that table, in
     * argument order and without deduplication.
     */
    List<Column> getAttributeList(Name tableName, RPNExpression... rpnExpressions) {
        List<Column> a = new ArrayList<>(getAttributeList(tableName));
        for (RPNExpression rpnExpression : rpnExpressions) {
            a.addAll(getAttributeListForExpression(tableName, rpnExpression));
        }
        return a;
    }

    public Name getFrom() {
        return from;
    }

    public SubSelect getFromQuery() {
        return fromQuery;
    }

    public FullOuterJoin[] getFullOuterJoin() {
        // Each getter returns a fresh array, so changing it does not alter the statement.
        return fullOuterJoin.isEmpty() ? new FullOuterJoin[0] : fullOuterJoin.toArray(new FullOuterJoin[fullOuterJoin.size()]);
    }

    public LeftJoin[] getLeftJoin() {
        return leftJoin.isEmpty() ? new LeftJoin[0] : leftJoin.toArray(new LeftJoin[leftJoin.size()]);
    }

    public RightJoin[] getRightJoin() {
        return rightJoin.isEmpty() ? new RightJoin[0] : rightJoin.toArray(new RightJoin[rightJoin.size()]);
    }

    public InnerJoin[] getInnerJoin() {
        return innerJoin.isEmpty() ? new InnerJoin[0] : innerJoin.toArray(new InnerJoin[innerJoin.size()]);
    }

    public NaturalJoin[] getNaturalJoin() {
        return naturalJoin.isEmpty() ? new NaturalJoin[0] : naturalJoin.toArray(new NaturalJoin[naturalJoin.size()]);
    }

    public boolean isNaturalJoin(String tableName) {
        for (NaturalJoin nat : getNaturalJoin()) {
            // Compares fully qualified names, so a short name or alias passed in does not match.
            if (tableName.equals(nat.getName().getFullyQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Conditional joins come first, then full outer joins. resolveToTableName and
     * findTableNamespace scan in this order and stop at the first match.
     */
    Join[] getJoins() {
        List<Join> joins = new ArrayList<>();
        joins.addAll(Arrays.asList(getConditionalJoins()));
        joins.addAll(Arrays.asList(getFullOuterJoin()));
        return joins.toArray(new Join[joins.size()]);
    }

    ConditionalJoin[] getConditionalJoins() {
        List<ConditionalJoin> joins = new ArrayList<>();
        joins.addAll(Arrays.asList(getLeftJoin()));
        joins.addAll(Arrays.asList(getRightJoin()));
        joins.addAll(Arrays.asList(getInnerJoin()));
        joins.addAll(Arrays.asList(getNaturalJoin()));
        return joins.toArray(new ConditionalJoin[joins.size()]);
    }

    RPNExpression getWhere() {
        // A new "true" expression is built on each call, so callers never need a null check.
        return where == null ? new RPNExpression(Boolean.TRUE.toString()) : where; // ensures where is always defined
    }

    List<OrderByStatement> getOrderBy() {
        return orderByStatements;
    }

    /**
     * Collects the from table, every join table, then recursively the tables of nested column
     * selects and union selects. Duplicates are kept, and a from set through a SubSelect adds a
     * null entry.
     */
    public List<Name> getTables() {
        List<Name> tableNames = new ArrayList<>();
        tableNames.add(getFrom());
        for (Join j : getJoins()) {
            tableNames.add(j.getName());
        }
        for (ColumnSelectWrapper wrapper : getColummSelectWrapperList()) {
            tableNames.addAll(wrapper.select.getTables());
        }

        for (Union union : getUnionList()) {
            tableNames.addAll(union.select.getTables());
        }
        return tableNames;
    }

    @Override
    public String toString() {
        // Output order: select list, from, joins grouped by kind, where in infix form, unions,
        // order by. For example: "select a, b from T left join U on … where x > 1 order by a ASC".
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (isAllAttributesRequested()) {
            sb.append(getAggregator() == null ? "*" : getAggregator().toString());
        } else {
            for (int i = 0; i < column.length; i++) {
                Column a = column[i];
                sb.append(a);
                if ((i + 1) < column.length) {
                    sb.append(", ");
                }
            }
        }
        sb.append(" from ");
        // A named from takes precedence. A SubSelect prints only its select, without its alias.
        if (from != null) {
            sb.append(from);
        } else {
            sb.append("(").append(fromQuery).append(")");
        }

        for (LeftJoin lf : getLeftJoin()) {
            sb.append(" left join ").append(lf);
        }

        for (RightJoin rf : getRightJoin()) {
            sb.append(" right join ").append(rf);
        }

        for (InnerJoin ij : getInnerJoin()) {
            sb.append(" inner join ").append(ij);
        }

        for (NaturalJoin ij : getNaturalJoin()) {
            sb.append(" natural join ").append(ij);
        }

        for (FullOuterJoin lf : getFullOuterJoin()) {
            sb.append(" full outer join ").append(lf);
        }
        if (where != null) {
            sb.append(" where ").append(where.toInfixString());
        }

        for (Union union : unionList) {
            sb.append(" union ").append(union);
        }
        if (!orderByStatements.isEmpty()) {
            sb.append(" order by ");
            for (int i = 0; i < orderByStatements.size(); i++) {
                sb.append(orderByStatements.get(i));
                if ((i + 1) < orderByStatements.size()) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the same field as getFrom.
     */
    Name getFromName() {
        return from;
    }

    /**
     * @param columnName name of the column
     */
    private String findTableNamespace(Attribute columnName) {

        for (Column col : getColumns()) { // first check select statement
            if (col.hasName(columnName.getName())) {
                if (col instanceof ColumnSelectWrapper) {
                    return null;
                } else {
                    return col.getNamespace();
                }

            }
        }

        String tableName = columnName.getTableName();

        // resolve table name
        if (getFrom().getName().equals(tableName)) {  // the from can be defined without namespace, so we need to fallback to this case aswell
            return new ObjectName(getFrom().getFullyQualifiedName()).getNamespace();
        }

        for (Join lf : getJoins()) {
            if (lf.getName().hasName(tableName)) {
                return new ObjectName(lf.getName().getFullyQualifiedName()).getNamespace();
            }
        }

        // A null table name skips this check and falls through to the from namespace; an explicit
        // name must match the from, including by alias.
        if (!getFrom().hasName(tableName) && tableName != null) { // if tableName is set (explicitly), then we need to consider this in the condition, if set (explicityly), it must match
            return null;
        }

        return new ObjectName(getFrom().getFullyQualifiedName()).getNamespace();

    }

    boolean isAggregatorQuery() {
        return aggregator != null;
    }

    Aggregator getAggregator() {
        return aggregator;
    }

    boolean containsColumnSelect() {
        return !getColummSelectWrapperList().isEmpty();
    }

    /**
     * Nested column selects in select-list order.
     */
    List<ColumnSelectWrapper> getColummSelectWrapperList() {
        List<ColumnSelectWrapper> l = new ArrayList<>();
        for (Column c : column) {
            if (c instanceof ColumnSelectWrapper) {
                l.add((ColumnSelectWrapper) c);
            }
        }
        return l;
    }

    Map<Integer, ColumnSelectWrapper> getColummSelectWrapperMap() {
        // Keys are 1-based select-list positions. For example, columns [a, (select …), b] give {2
        // → wrapper}.
        Map<Integer, ColumnSelectWrapper> l = new HashMap<>();
        for (int i = 0; i < column.length; i++) {
            Column c = column[i];
            if (c instanceof ColumnSelectWrapper) {
                l.put(i + 1, (ColumnSelectWrapper) c);
            }
        }
        return l;
    }

    /**
     * returns a list of attributes and inner select columns
     */
    List<Column> getAttributeAndInnerSelectColumns() {
        List<Column> l = new ArrayList<>();
        for (Column c : column) {
            if (c instanceof ColumnSelectWrapper || c instanceof Attribute || c instanceof RPNColumn) {
                l.add(c);
            }
        }
        l.addAll(getAttributeListForExpression(this.getWhere()));
        return l;
    }

    /**
     * Simple table name
     */
    public static class Name {

        private final ObjectName name;
        private final String alias;

        Name(String n) {
            int del = n.indexOf(" as ");
            if (del != -1) {
                this.name = new ObjectName(n.substring(0, del));
                n = n.substring(del + " as ".length());
                this.alias = n.trim();
            } else {
                this.name = new ObjectName(n.trim());
                this.alias = "";
            }
        }

        /**
         * Matches the object's short name or else the alias; null always gives false.
         */
        boolean hasName(String identifier) {
            boolean hasName = false;
            if (identifier != null) {
                hasName = identifier.equals(name.getName());
                if (hasName == false && alias != null) {
                    hasName = identifier.equals(alias);
                }
            }
            return hasName;
        }

        @Override
        public boolean equals(Object compare) {
            // The alias is ignored, so "T as a" equals "T as b".
            if (compare instanceof Name) {
                Name compareName = (Name) compare;
                return compareName.getFullyQualifiedName().equals(getFullyQualifiedName());
            }
            return false;
        }

        @Override
        public String toString() {
            // Uses the SQL-safe variable form of the name, whereas toObjectNameString keeps the
            // ObjectName's own text.
            StringBuilder sb = new StringBuilder(SQLUtils.toValidSQLVarName(name));
            if (!alias.isEmpty()) {
                sb.append(" as ").append(alias);
            }
            return sb.toString();
        }

        private String toObjectNameString() {
            StringBuilder sb = new StringBuilder(name.toString());
            if (!alias.isEmpty()) {
                sb.append(" as ").append(alias);
            }
            return sb.toString();
        }

        String getAlias() {
            return alias;
        }

        public String getFullyQualifiedName() {
            return this.name.getFullyQualifiedName();
        }

        public String getName() {
            return this.name.getName();
        }

        ObjectName getObjectName() {
            return name;
        }

        /**
         * Returns name or alias if set
         */
        public String getIdentifier() {
            // Falls back to the short name when no alias was given, so "T as t" gives "t" and "T"
            // gives "T".
            return this.alias.isEmpty() ? this.name.getName() : alias;
        }
    }

    /**
     * Used to join tables.
     */
    static class Join {

        protected final Name name;

        Join(String name) {
            this.name = new Name(name);
        }

        public Name getName() {
            return name;
        }

        @Override
        public String toString() {
            return name.toString();
        }

        /**
         * Only Attribute and RPNColumn instances can belong to a join; any other column kind
         * returns false.
         */
        protected boolean contains(Column col) {
            if (col instanceof Attribute) {
                Attribute attr = (Attribute) col;
                if (attr.isPartOfTable(name)) {
                    return true;
                }
            }
            if (col instanceof RPNColumn) {
                RPNColumn rpn = (RPNColumn) col;
                for (Attribute attr : rpn.getAttributeList()) {
                    if (attr.isPartOfTable(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * T is the concrete subclass, so on() can return it for chaining; the unchecked cast relies on
     * each subclass passing itself as T.
     */
    static class ConditionalJoin<T extends Join> extends Join {

        private RPNExpression on;

        ConditionalJoin(String name) {
            super(name);
        }

        public T on(String on) {
            this.on = new RPNExpression(on);
            return (T) this;
        }

        public T on(RPNExpression on) {
            this.on = on;
            return (T) this;
        }

        public boolean isOnSet() {
            return on != null;
        }

        RPNExpression getOn() {
            // Like getWhere, this returns a fresh "true" expression when no on clause was given.
            return on == null ? new RPNExpression(Boolean.TRUE.toString()) : on; // ensures on is always defined
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            if (on != null) {
                sb.append(" on ").append(on.toInfixString());
            }
            return sb.toString();
        }
    }

    void removeLeftJoin(LeftJoin lf) {
        // Drops every select column whose namespace equals the join table's namespace, which also
        // includes from-table columns sharing that namespace. Each column needs a non-null
        // namespace. The join is then removed by identity, since Join does not override equals.
        this.column = Arrays.stream(column).filter(t -> !t.getNamespace().equals(lf.getName().getObjectName().getNamespace())).toArray(Column[]::new);
        leftJoin.remove(lf);
    }
    
        /**
         * Filters the select list by the namespace of the union select's from table; the union
         * must have been built on a select with a named from.
         */
        void removeUnion(Union u) {
        this.column = Arrays.stream(column).filter(t -> !t.getNamespace().equals(u.getSelectStmt().getFrom().getObjectName().getNamespace())).toArray(Column[]::new);
    }

    public static class LeftJoin extends ConditionalJoin<LeftJoin> {

        public LeftJoin(String name) {
            super(name);
        }
    }

    public static class RightJoin extends ConditionalJoin<RightJoin> {

        public RightJoin(String name) {
            super(name);
        }
    }

    public static class InnerJoin extends ConditionalJoin<InnerJoin> {

        public InnerJoin(String name) {
            super(name);
        }
    }

    /**
     * Public on() calls are rejected. Package code can still attach a derived condition through
     * internalOn, which calls the inherited setter.
     */
    public static class NaturalJoin extends ConditionalJoin<NaturalJoin> {

        private static final String ONCLAUSEEXCEPTION = "On clause not allowed in natural join";

        public NaturalJoin(String name) {
            super(name);
        }

        @Override
        public NaturalJoin on(RPNExpression on) {
            throw new UnsupportedOperationException(ONCLAUSEEXCEPTION);
        }

        @Override
        public NaturalJoin on(String on) {
            throw new UnsupportedOperationException(ONCLAUSEEXCEPTION);
        }

        void internalOn(String on) { // use internally removed public access
            super.on(on);
        }
    }

    public static class FullOuterJoin extends Join {

        public FullOuterJoin(String name) {
            super(name);
        }
    }

    static final class OrderByStatement {

        private final String column;
        private final Order order;

        enum Order {

            DESC("DESC"), ASC("ASC");
            private final String descr;

            Order(String descr) {
                this.descr = descr;
            }

            String getDescr() {
                return this.descr;
            }
        }

        OrderByStatement(String column, Order order) {
            this.column = column;
            this.order = order;
        }

        String getColumn() {
            return column;
        }

        Order getOrder() {
            return order;
        }

        static OrderByStatement createOrderByStatement(String orderByStatement) {
            // The whole string must match: a column made of letters, digits and dots, optionally
            // followed by whitespace and an uppercase DESC or ASC. "t.col DESC" gives t.col and
            // DESC, "col" gives col and ASC, while "col desc" and "t_col" throw.
            Pattern pattern = Pattern.compile("([A-Za-z0-9.]*)(\\sDESC|\\sASC)?");
            Matcher matcher = pattern.matcher(orderByStatement);
            if (matcher.matches()) {
                Order order = Order.ASC;
                if (matcher.group(2) != null) {
                    // Group 2 begins with the whitespace character, so it is trimmed before
                    // comparing.
                    order = matcher.group(2).trim().equals(Order.DESC.getDescr()) ? Order.DESC : Order.ASC;
                }
                return new OrderByStatement(matcher.group(1), order);
            }
            throw new IllegalArgumentException("Invalid order by statement, must contain a column followed by a optional DESC or ASC");
        }

        @Override
        public String toString() {
            // Prints the enum constant name, which matches its descr, e.g. "t.col DESC".
            return column + " " + order;
        }
    }

    /**
     * Intended to return column for replacement in other components. Could be
     * Improved by an according data structure
     */
    String getColumnName(String attributeName) {
        // Returns the identifier of the first column with an aliased attribute whose column name
        // equals the argument, and null otherwise.
        for (Column col : getColumns()) {
            for (Attribute attribute : col.getAttributeList()) {
                if (attribute.getAlias() != null && attributeName.equals(attribute.getColumnName())) {
                    return col.getIdentifier();
                }
            }
        }
        return null;
    }

    boolean hasColumnName(String columnName) {
        return getColumnName(columnName) != null;
    }

    /**
     * Union
     */
    public static class Union {

        final SelectStmt select;
        private boolean all;

        public Union(SelectStmt select) {
            this.select = select;
        }

        public Union all() {
            this.all = true;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (all) {
                sb.append("all ");
            }
            sb.append(select);
            return sb.toString();
        }

        boolean isAll() {
            return all;
        }

        SelectStmt getSelectStmt() {
            return select;
        }
    }
}
