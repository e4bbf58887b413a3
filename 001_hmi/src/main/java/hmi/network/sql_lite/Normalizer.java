/*
 * Validates parsed SQL statements against MIB definitions and rewrites them in place so that every
 * column carries a table name and namespace. For selects, checkAndNormalizeSelectStmt first loads
 * the MIB modules named by the tables, then expands or resolves the column list, and then checks
 * joins, ORDER BY and WHERE for unknown or ambiguous names. It recurses into FROM subqueries,
 * unions, column subselects and subqueries found in expressions. Insert and update values are
 * converted to the column syntax, and update values of BITS columns are padded to full byte
 * length. Failures surface as SQLSyntaxErrorException or SQLDataException carrying a vendor error
 * code.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibEnum;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class that loads the necessary MIBs and converts all AttributeNames of the
 * Statement to a fully qualified Name (namespace.attributeName)
 */
class Normalizer {

    /**
     * Shared MIB for every lookup in this class; loadRequiredMib loads modules into it, so
     * attribute lookups depend on that having run first.
     */
    private final Mib mib;

    /**
     * Left null by the single-argument constructor and passed to MibUtils.load as is.
     */
    private MibUtils.DataResource mibStreamResource;

    Normalizer(final Mib mib) {
        this.mib = mib;
    }

    Normalizer(final Mib mib, final MibUtils.DataResource mibStreamResource) {
        this.mib = mib;
        this.mibStreamResource = mibStreamResource;
    }

    /**
     * A FROM subquery is normalized first, must carry an alias (else ALIAS_MISSING), and its table
     * name then replaces this select's FROM, so all later lookups use that name.
     */
    void checkAndNormalizeSelectStmt(final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        if (selectStmt.getFromQuery() != null) {
            this.checkAndNormalizeSelectStmt(selectStmt.getFromQuerySelect());
            if (!selectStmt.getFromQuery().isAliasSet()) {
                throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.ALIAS_MISSING.getCode());
            }
            selectStmt.from(selectStmt.getFromQuery().getTableName());
        }
        // MIBs must be loaded before the getMibAttribute calls below, which resolve only against
        // modules already in the shared MIB.
        this.loadRequiredMib(selectStmt);
        // Pivot selects only have the columns of their pivot sub-selects checked; joins, ORDER BY
        // and WHERE are not checked on this path, and only a `*` column list is accepted.
        if (selectStmt.isPivot()) {
            this.checkAndInitColumns(selectStmt.getPivotSelect(), mib.getMibAttribute(selectStmt.getPivotSelect().getFrom().getFullyQualifiedName()));
            if (selectStmt.pivot2Select != null) {
                this.checkAndInitColumns(selectStmt.pivot2Select, mib.getMibAttribute(selectStmt.pivot2Select.getFrom().getFullyQualifiedName()));
            }
            if (!selectStmt.isAllAttributesRequested()) {
                throw new UnsupportedOperationException("Only with * implemented");
            }
        } else {
            // Columns are set up before the other checks because checkOrderBy, checkWhere and
            // checkConditionalJoin compare names against selectStmt.getColumns(), which
            // initTableAttributes fills when `*` is used.
            this.checkAndInitColumns(selectStmt, mib.getMibAttribute(selectStmt.getFrom().getFullyQualifiedName()));
            this.checkConditionalJoin(selectStmt);
            this.checkOrderBy(selectStmt);
            this.checkWhere(selectStmt);

            if (selectStmt.containsColumnSelect()) {
                for (ColumnSelectWrapper sWrapper : selectStmt.getColummSelectWrapperList()) {
                    this.checkInnerSelect(sWrapper.select, selectStmt);
                }
            }
            // Each union branch is normalized as a full, independent select, including its own MIB
            // loading.
            for (SelectStmt.Union union : selectStmt.getUnionList()) {
                this.checkAndNormalizeSelectStmt(union.select);
            }
        }
    }

    /**
     * Checks a column subselect without FROM-subquery, pivot or union handling; the outerSelect
     * link lets checkColumns fall back to the enclosing select for names the inner tables do not
     * provide.
     */
    private void checkInnerSelect(final SelectStmt selectStmt, SelectStmt outerSelect)
            throws SQLSyntaxErrorException {
        selectStmt.outerSelect = outerSelect;
        this.loadRequiredMib(selectStmt);
        this.checkAndInitColumns(selectStmt, mib.getMibAttribute(selectStmt.getFrom().getFullyQualifiedName()));
        this.checkConditionalJoin(selectStmt);
        this.checkOrderBy(selectStmt);
        this.checkWhere(selectStmt);
    }

    /**
     * Collects namespaces from the FROM table and plain joins of a select, skipping any that are
     * null, or the table namespace of the other statement kinds, and hands the list to
     * MibUtils.load; a MibException becomes INVALID_TABLE.
     */
    void loadRequiredMib(Statement statement) throws SQLSyntaxErrorException {

        List<String> requiredMibs = new ArrayList<>();
        if (statement instanceof SelectStmt) {
            SelectStmt selectStmt = (SelectStmt) statement;
            if (selectStmt.getFrom() != null && selectStmt.getFrom().getObjectName().getNamespace() != null) {
                requiredMibs.add(selectStmt.getFrom().getObjectName().getNamespace());
            }
            for (SelectStmt.Join j : selectStmt.getJoins()) {
                if (j.getName().getObjectName().getNamespace() != null) {
                    requiredMibs.add(j.getName().getObjectName().getNamespace());
                }
            }
        } else if (statement instanceof AbstractStmt) {
            requiredMibs.add(((AbstractStmt) statement).getTableName().getNamespace());
        } else if (statement instanceof DeleteFromStmt) {
            requiredMibs.add(((DeleteFromStmt) statement).getTableName().getNamespace());
        }

        try {
            // With no namespace collected an empty array is passed.
            MibUtils.load(mib, mibStreamResource, requiredMibs.toArray(new String[0]));
        } catch (MibException ex) {
            throw new SQLSyntaxErrorException(ex.toString(), "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
    }

    /**
     * With `*` the column list is built from the MIB; otherwise each attribute with a table
     * qualifier must match the FROM table or a join by name, and each unqualified attribute is
     * resolved by setupAttribute.
     */
    private void checkAndInitColumns(final SelectStmt selectStmt, final MibAttribute m)
            throws UnsupportedOperationException, SQLSyntaxErrorException {
        if (selectStmt.isAllAttributesRequested()) { // get Attribute List
            this.initTableAttributes(m, selectStmt);
        } else { // check Attribute List
            for (Attribute a : selectStmt.getAttributeList()) {
                boolean found = false;
                // The qualifier is tested against every table rather than stopping at the first
                // hit, so when several match, the last one's namespace wins.
                if (a.getTableName() != null) { // Plausibility check for Alias
                    if (selectStmt.getFrom().hasName(a.getTableName())) {
                        found = true;
                        a.setNamespace(m.getNamespace());
                    }
                    for (SelectStmt.Join j : selectStmt.getJoins()) {
                        if (j.getName().hasName(a.getTableName())) {
                            // A joined table takes its namespace from its own MIB entry, not from
                            // the FROM entry m.
                            MibAttribute lfParent = mib.getMibAttribute(j.getName().getFullyQualifiedName());
                            a.setNamespace(lfParent.getNamespace());
                            found = true;
                        }
                    }
                    if (!found) {
                        throw new SQLSyntaxErrorException(
                                "Table alias not found <" + a.getTableName() + ">, required for attribute <" + a + ">",
                                "", VendorCodeError.Error.TABLE_ALIAS_NOT_FOUND.getCode());
                    }
                } else { // No Alias set
                    this.setupAttribute(a, selectStmt);
                }
            }
        }
    }

    /**
     * Each ORDER BY name must match a selected column through hasName, so ordering by a table
     * column that is not in the select list fails with ORDER_BY_COLUMN_MISSING.
     */
    private void checkOrderBy(final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        for (SelectStmt.OrderByStatement orderByStatement : selectStmt.getOrderBy()) {
            boolean found = false;
            for (Column col : selectStmt.getColumns()) {
                if (col.hasName(orderByStatement.getColumn())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new SQLSyntaxErrorException("Unknown column '" + orderByStatement.getColumn() + "' in order clause",
                        "", VendorCodeError.Error.ORDER_BY_COLUMN_MISSING.getCode());
            }
        }
    }

    /**
     * For a joined table entry that augments the FROM table, only a natural join is accepted and
     * its ON is generated from the augmented index list; other table entries need an explicit ON
     * whose names resolve exactly once; scalar joins must have no ON.
     */
    private void checkConditionalJoin(final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        for (SelectStmt.ConditionalJoin j : selectStmt.getConditionalJoins()) { // check On
            MibAttribute lfParent = mib.getMibAttribute(j.getName().getFullyQualifiedName());
            if (lfParent.isEntry()) {
                ObjectType ot = (ObjectType) lfParent;
                if (ot.isAugmented(selectStmt.getFrom().getName())) {
                    if (!(j instanceof SelectStmt.NaturalJoin)) {
                        throw new SQLSyntaxErrorException(
                                "Consider using a natural join for the table <" + j.getName().toString() + ">", "",
                                VendorCodeError.Error.AUGMENTED_TABLES_MUST_NOT_HAVE_AN_ON_CLAUSE.getCode());
                    }
                    // The ON is written in postfix order: for index list [a, b], FROM identifier T
                    // and join identifier J, the loop yields "T.a J.a == " and then "T.b J.b ==
                    // && ".
                    StringBuilder on = new StringBuilder();
                    for (String attributeName : ot.getAugmentedIndexList()) {
                        boolean first = on.length() == 0;
                        on.append(selectStmt.getFrom().getIdentifier()).append(".").append(attributeName).append(" ");
                        on.append(j.getName().getIdentifier()).append(".").append(attributeName).append(" == ");
                        if (!first) {
                            on.append(" && ");
                        }
                    }
                    ((SelectStmt.NaturalJoin) j).internalOn(on.toString());
                } else {
                    if (!j.isOnSet()) {
                        throw new SQLSyntaxErrorException(
                                "Conditional Join does not contain a on-clause for the table  <" + j.getName() + ">", "",
                                VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
                    }

                    // Variables in the ON clause must resolve to exactly one source and match at
                    // most one selected column.
                    Collection<String> variables = SQLUtils.getVars(j.getOn());
                    this.checkColumns(variables, selectStmt);
                    this.checkDuplicateColumns(selectStmt.getColumns(), variables);
                }
            } else if (j.isOnSet()) {
                throw new SQLSyntaxErrorException(
                        "An on-clause is not allowed for the scalar table <" + j.getName() + ">", "",
                        VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
            }

            // Runs for every conditional join, so subqueries inside an ON clause are normalized
            // too.
            this.checkExpression(j.getOn());
        }
    }

    /**
     * Each subquery token is normalized as a top-level select, without an outerSelect link to the
     * enclosing query.
     */
    private void checkExpression(final RPNExpression expression) throws SQLSyntaxErrorException {
        for (RPNExpression.RPNToken token : expression.getRPNTokens()) {
            if (token instanceof Subquery) {
                Subquery selectToken = (Subquery) token;
                this.checkAndNormalizeSelectStmt(selectToken.getSelect());
            }
        }
    }

    /**
     * Builds the `*` column list from the FROM table's leaf objects, tagged with the FROM
     * identifier, followed by the leaves of each plain join tagged with that join's identifier,
     * and replaces selectStmt.column with it.
     */
    private void initTableAttributes(final MibAttribute m, final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        this.checkTableAttribute(m, selectStmt.getFrom().getFullyQualifiedName());
        List<Attribute> l = new ArrayList<>();
        for (ObjectName on : m.getAllLeafObjectNames()) {
            l.add(Attribute.fromNameNS(on.getName(), on.getNamespace(), selectStmt.getFrom().getIdentifier()));
        }
        for (SelectStmt.Join j : selectStmt.getJoins()) {
            // The join table is looked up by its object name rather than the fully qualified
            // string used for the FROM table.
            MibAttribute mj = mib.getMibAttribute(j.getName().getObjectName());
            for (ObjectName on : mj.getAllLeafObjectNames()) {
                l.add(Attribute.fromNameNS(on.getName(), on.getNamespace(), j.getName().getIdentifier()));
            }
        }
        selectStmt.column = l.toArray(new Column[l.size()]);
    }

    /**
     * A null MIB entry means the table is unknown in the loaded modules; tableName is used only in
     * the error message.
     */
    private void checkTableAttribute(final MibAttribute m, final String tableName) throws SQLSyntaxErrorException {
        if (m == null) {
            throw new SQLSyntaxErrorException("Table not found: " + tableName, "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
        }
    }

    /**
     * An unqualified attribute is searched in the FROM table and in every join; the found flag is
     * threaded through each call so that a second match raises AMBIGOUS_COLUMN, and no match
     * raises COLUMN_CANNOT_BE_RESOLVED.
     */
    private void setupAttribute(final Attribute a, final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        MibAttribute tableAttribute = mib.getMibAttribute(selectStmt.getFrom().getFullyQualifiedName());
        this.checkTableAttribute(tableAttribute, selectStmt.getFrom().getFullyQualifiedName());
        boolean found = false;
        found = this.setupAttribute(selectStmt.getFrom(), a, found);
        for (SelectStmt.Join j : selectStmt.getJoins()) {
            found = this.setupAttribute(j.getName(), a, found);

        }
        if (!found) {
            throw new SQLSyntaxErrorException(a.getColumnName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
        }
    }

    /**
     * Returns the incoming flag unchanged when the column is not a leaf of this table; on a match
     * it records the table's name and fills the namespace only if none is set yet.
     */
    private boolean setupAttribute(final SelectStmt.Name name, final Attribute a, boolean found)
            throws SQLSyntaxErrorException {
        MibAttribute attr = mib.getMibAttribute(name.getFullyQualifiedName());
        if (attr == null) {
            return false;
        }
        if (isChild(a, Arrays.asList(attr.getAllLeafObjects()))) {
            if (found) {
                throw new SQLSyntaxErrorException("Column is ambigous: " + a.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
            // A column found in a table that has an alias is rejected unless the attribute itself
            // carries an alias.
            if (!name.getAlias().isEmpty() && !a.isAliasSet()) {
                throw new SQLSyntaxErrorException("Column cannot be mapped to a table: " + a.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
            a.setTableName(name.getName());
            if (!a.isNamespaceSet()) {
                a.setNamespace(attr.getNamespace());
            }
            found = true;
        }
        return found;
    }

    /**
     * Exact, case-sensitive comparison of the column name against each leaf name; a null list
     * counts as no match.
     */
    private boolean isChild(final Attribute a, final List<String> children) {
        if (children == null) {
            return false;
        }
        for (String s : children) {
            if (a.getColumnName().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target must be an ObjectType with a RowStatus column, the inserted columns must cover
     * its index attributes, and the converted values replace the statement's originals in the same
     * order.
     */
    void checkInsertStatement(final InsertIntoStmt insertStatement) throws SQLException {
        MibAttribute parentAttribute = mib.getMibAttribute(insertStatement.getFullyQualifiedTableName());
        this.checkTableAttribute(parentAttribute, insertStatement.getFullyQualifiedTableName());
        if (!(parentAttribute instanceof ObjectType)) {
            throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
        ObjectType tableAttribute = (ObjectType) parentAttribute;
        if (!tableAttribute.containsRowStatus()) {
            throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
        List<String> columnList = new ArrayList<>();
        List<HasASN1ValueAndName> l = new ArrayList<>();
        for (HasASN1ValueAndName value : insertStatement.getValues()) {
            value = this.checkAndConvertDataType(value, insertStatement.getTableName().getNamespace());
            columnList.add(value.getName());

            l.add(value);
        }
        if (!tableAttribute.containsIndexAttributes(columnList)) {
            throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.MISSING_INDEX_VARS.getCode());
        }

        insertStatement.values(l.toArray(new HasASN1ValueAndName[0]));
    }

    /**
     * IP address and OID values are first converted automatically, then checked against the column
     * syntax; a ClassCastException from the check becomes WRONG_DATA_TYPE, reported under the
     * original value's name.
     */
    private HasASN1ValueAndName checkAndConvertDataType(HasASN1ValueAndName value, final String nameSpace)
            throws SQLException {
        HasASN1ValueAndName returnValue = SQLUtils.autoIpAddressAndOidConversion(mib, value, nameSpace, false);
        try {
            mib.resolveObjectType(new ObjectName(returnValue.getName(), nameSpace)).getSyntax().checkClass(returnValue.getValue());
        } catch (ClassCastException ex) {
            throw new SQLDataException(value.getName() + ": " + ex.getMessage(), "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
        return returnValue;
    }

    /**
     * Only the table is validated: it must exist, be an ObjectType and contain a RowStatus column.
     */
    void checkDeleteStatement(final DeleteFromStmt deleteStmt) throws SQLSyntaxErrorException {
        MibAttribute parentAttribute = mib.getMibAttribute(deleteStmt.getTableName());
        this.checkTableAttribute(parentAttribute, deleteStmt.getTableName().getFullyQualifiedName());
        if (!(parentAttribute instanceof ObjectType)) {
            throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
        ObjectType tableAttribute = (ObjectType) parentAttribute;
        if (!tableAttribute.containsRowStatus()) {
            throw new SQLSyntaxErrorException("DeleteStatement only implemented for tables with RowStatus.", "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
    }

    /**
     * Unlike insert and delete, the table here only has to exist; each value is converted and
     * BITS-padded, written back into the same array, and the array is set on the statement again.
     */
    void checkUpdateStatement(final UpdateStmt updateStmt) throws SQLException {
        MibAttribute parentAttribute = mib.getMibAttribute(updateStmt.getTableName());
        this.checkTableAttribute(parentAttribute, updateStmt.getTableName().getFullyQualifiedName());

        HasASN1ValueAndName[] values = updateStmt.getValues();
        for (int i = 0; i < values.length; i++) {
            HasASN1ValueAndName value = values[i];
            HasASN1ValueAndName updatedValue = this.checkAndConvertDataType(value, updateStmt.getTableName().getNamespace());
            updatedValue = this.fillBits(parentAttribute, updatedValue);
            values[i] = updatedValue;
        }
        updateStmt.setValues(values);

    }

    /**
     * The byte length is derived from the largest named bit: largest value 7 gives 7 / 8 + 1 = 1
     * byte, 8 gives 2 bytes, 15 gives 2, and 16 gives 3.
     */
    private HasASN1ValueAndName fillBits(final MibAttribute parentAttribute, final HasASN1ValueAndName value) {
        ObjectType child = parentAttribute.getChild(value.getName());
        if (child.getSyntax().isASN1Type(true, Syntax.PSEUDO_TYPE_BITS)) {
            MibEnum kibbles = child.getSyntax().getKibbles(true);
            int v = 0;
            for (MibEnum.Entry entry : kibbles.getEnumList()) {
                v = Math.max(v, entry.getIntValue().getValue());
            }
            int byteLength = v / 8 + 1;
            // The value must already be an OctetString at this point; any other type fails the
            // cast with a ClassCastException.
            OctetString os = new OctetString(((OctetString) value.getValue()).getBytes(), byteLength);
            return new AbstractStmt.Value(value.getName(), os);
        }
        return value;
    }

    /**
     * WHERE variables must resolve to exactly one source and match at most one selected column,
     * and subqueries inside the WHERE are normalized.
     */
    private void checkWhere(final SelectStmt selectStmt) throws SQLSyntaxErrorException {
        Collection<String> variables = SQLUtils.getVars(selectStmt.getWhere());
        this.checkColumns(variables, selectStmt);
        this.checkDuplicateColumns(selectStmt.getColumns(), variables);
        this.checkExpression(selectStmt.getWhere());
    }

    /**
     * Only more than one matching selected column is an error here; zero matches are left to
     * checkColumns.
     */
    private void checkDuplicateColumns(final Collection<Column> columns, final Collection<String> variables)
            throws SQLSyntaxErrorException {
        for (String var : variables) {
            int counter = 0;
            for (Column c : columns) {
                if (c.hasName(var)) {
                    ++counter;
                }
            }
            if (counter > 1) {
                throw new SQLSyntaxErrorException(var, "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
        }
    }

    /**
     * Counts the sources a name can come from: the FROM table, a select-list alias and each join.
     * Exactly one is required, so an unqualified ifIndex present in the FROM table and also used
     * as a column alias counts 2 and raises AMBIGOUS_COLUMN.
     */
    private void checkColumns(final Collection<String> columns, final SelectStmt selectStmt)
            throws SQLSyntaxErrorException {
        for (String column : columns) {
            int counter = 0;
            final ColumnName cn = ColumnName.parse(column);
            // An unqualified name may match the FROM table regardless of identifier; a qualified
            // one matches only if its qualifier equals the FROM identifier.
            counter = this.hasColumn(selectStmt.getFrom(), cn, !cn.isTableNameSet()) ? counter + 1 : counter;
            counter = this.hasColumnAlias(selectStmt, cn) ? counter + 1 : counter;
            for (SelectStmt.Join j : selectStmt.getJoins()) {
                // Joined tables count only for names whose qualifier equals the join identifier,
                // so an unqualified name that exists only in a join is not counted here.
                counter = this.hasColumn(j.getName(), cn, false) ? counter + 1 : counter;
            }
            // An unresolved name in an inner select is checked against the enclosing select, which
            // throws there if it is not found, and then counts as a single source.
            if (counter == 0 && selectStmt.outerSelect != null) {
                this.checkColumns(Arrays.asList(column), selectStmt.outerSelect);
                counter = 1;
            }
            if (counter == 0) {
                throw new SQLSyntaxErrorException(column, "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
            } else if (counter > 1) {
                throw new SQLSyntaxErrorException(column, "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
            }
        }
    }

    /**
     * The column matches when the qualifier is ignored or equals the table identifier, and its
     * column part exactly equals a leaf object name of that table.
     */
    private boolean hasColumn(final SelectStmt.Name tableName, final ColumnName column, boolean ignoreColumnTableName) {
        if (ignoreColumnTableName || tableName.getIdentifier().equals(column.getTableName())) {
            String[] children = mib.getMibAttribute(tableName.getFullyQualifiedName()).getAllLeafObjects();
            for (String s : children) {
                if (s.equals(column.getColumnName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only select-list columns with an alias count, and their identifier is compared with the
     * column part of the name while any qualifier is ignored.
     */
    private boolean hasColumnAlias(final SelectStmt select, final ColumnName cn) {
        for (Column c : select.getColumns()) {
            if (c.isAliasSet() && cn.getColumnName().equals(c.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
