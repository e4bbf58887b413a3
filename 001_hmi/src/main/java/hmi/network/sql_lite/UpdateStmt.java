package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Number;
import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.RPNExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Corresponds TSQL-Update Statement.
 * Basic example:
 * <pre>
 * UPDATE TABLE SET sysName = ?, WHERE sysName IS NULL
 * </pre>
 * Using string template for Statement creation (much easier Option)
 * <pre>
 * UpdateStmt ok = new UpdateStmt("MibTable").set(new AbstractStmt.Value("SysName", OctetString.valueOf("host1"))).where("sysName > 10 AND id <= 20");
 * </pre>
 * Equivalent to
 * <pre>
 * UpdateStmt ok = new UpdateStmt("MibTable").set(new AbstractStmt.Value("SysName", OctetString.valueOf("host1"))).where(new RPNExpression("sysName > 10 AND id <= 20"));
 * </pre>
 *
 */
public class UpdateStmt extends AbstractStmt implements HasWhere {

    /**
     * Null means no where clause; getWhere then returns the expression "true".
     */
    private RPNExpression where = null;
    /**
     * Three states: null means no write-active, an empty list means all entries, and a non-empty
     * list names the columns.
     */
    private List<String> writeActiveList;

    /**
     * Creates an empty UpdateStmt with the specified table name.
     *
     * @param tableName Name of the table to update
     */
    @Deprecated
    public UpdateStmt(String tableName) {
        super(tableName);
    }

    /**
     * Creates a copy of the specified {@link UpdateStmt}
     *
     * @param stmtToClone Statement to copy
     */
    public UpdateStmt(UpdateStmt stmtToClone) {
        super(stmtToClone.getFullyQualifiedTableName());
        for (HasASN1ValueAndName value : stmtToClone.getValues()) {
            setValues(value);
        }
        where = stmtToClone.where;
        // The copy shares the same where expression and list objects with the source; they are not
        // duplicated.
        writeActiveList = stmtToClone.writeActiveList;
    }


    @Override
    public boolean equals(Object anotherObject) {
        // Equality compares the rendered statement text, so table, values, write-active and where
        // all take part.
        if (anotherObject instanceof UpdateStmt) {
            UpdateStmt anotherUpdate = (UpdateStmt) anotherObject;
            return this.toString().equals(anotherUpdate.toString());
        }
        return false;
    }


    @Override
    public int hashCode() {
        // Only where and the write-active list feed the hash, so statements that differ only in
        // values get the same hash.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.where);
        hash = 37 * hash + Objects.hashCode(this.writeActiveList);
        return hash;
    }

    /**
     * Sets the column values of this update. You can also use {@link AbstractStmt#setValues(hmi.network.base.asn1.HasASN1ValueAndName[]) } to set the values.
     *
     * @param value Value array
     * @return this instance
     */
    public UpdateStmt set(HasASN1ValueAndName... value) {
        super.setValues(value);
        return this;
    }

    /**
     * Sets the where expression of this UpdateStatement.
     *
     * @param where Simple expression (example: column > 10 or column = 'name')
     * @return this
     */
    @Override
    public UpdateStmt where(String where) {
        this.where = new RPNExpression(where);
        return this;
    }

    /**
     * Sets the where expression of this UpdateStatement.
     *
     * @param where Where Parameter
     * @return this
     */
    @Override
    public UpdateStmt where(RPNExpression where) {
        this.where = where;
        return this;
    }

    /**
     * @return The where expression of this UpdateStmt statement or <code>true</code>if no where expression exists
     */
    public final RPNExpression getWhere() {
        // Builds a new "true" expression on each call when no where is set, which matches every
        // row.
        return where == null ? new RPNExpression(Boolean.TRUE.toString()) : where;
    }

    /**
     * Enables the writing of the active flag for the specified columns.
     *
     * @param columnNames Columns to be written.
     * Pass an empty array to let the write-active flag true for all entries.
     * @return this instance
     */
    public UpdateStmt writeActive(String... columnNames) {
        // With no arguments this gives an empty list, which means "write active all". The list is
        // backed by the passed array.
        writeActiveList = Arrays.asList(columnNames);
        return this;
    }

    /**
     * @return true if all active entries are to be written.
     */
    boolean isWriteActiveAll() {
        // Null yields false here, since write-active was never requested.
        return writeActiveList != null && writeActiveList.isEmpty();
    }

    /**
     * Returns the active list which was set by {@link #writeActive(java.lang.String...)}, or an empty list if none
     * was set.
     */
    List<String> getActveList() {
        // When unset, a new empty list is returned on each call, and changes to it are not kept.
        return writeActiveList == null ? new ArrayList<>() : writeActiveList;
    }

    /**
     * Returns <code>true</code> if the value for the specified column name will be updated.
     *
     * @param colName Column name to check
     * @return true if value for specified column name gets updated
     */
    public boolean isValueUpdated(String colName) {
        for (HasASN1ValueAndName nameValue : getValues()) {
            if (nameValue.getName().equals(colName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the value for the specified column name with specified value will be updated.
     *
     * @param colName Column name to check
     * @param value Value to check for
     * @return true if value for specified column name gets updated
     */
    public boolean isValueUpdated(String colName, ASN1Class value) {
        for (HasASN1ValueAndName nameValue : getValues()) {
            if (nameValue.getName().equals(colName) && nameValue.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove set value for the specified column name. Returns true if value for the specified column name was set.
     *
     * @param colName Column name to check
     * @return true if value for specified column name was set
     */
    public boolean removeValue(String colName) {
        for (HasASN1ValueAndName nameValue : getValues()) {
            if (nameValue.getName().equals(colName)) {
                // Only the first value with this name is removed. Returning at once ends the loop
                // before the values change under it.
                return removeValue(nameValue);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("update ");
        sb.append(SQLUtils.toValidSQLVarName(getTableName()));
        sb.append(" set ");
        for (int i = 0; i < getValues().length; i++) {
            final HasASN1ValueAndName v = getValues()[i];
            sb.append(v.getName());
            sb.append(" = ");
            // Numbers print as plain numbers; all other values use their RPN string form.
            String output = v.getValue() instanceof ASN1Number ? v.getValue().toString() : v.getValue().toRpnStringValue();
            sb.append(output);
            if (i + 1 < getValues().length) {
                sb.append(", ");
            }
        }
        if (isWriteActiveAll()) {
            // Example output: "update t set a = 5, b = 6 write active x, y where ...".
            sb.append(" write active all");
        } else if (!getActveList().isEmpty()) {
            sb.append(" write active ");
            // writeActiveList is non-null here because getActveList returned a non-empty list.
            Iterator<String> it = writeActiveList.iterator();
            while (it.hasNext()) {
                String active = it.next();
                sb.append(active);
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        if (where != null) {
            sb.append(" where ");
            sb.append(where.toInfixString());
        }
        return sb.toString();
    }

}
