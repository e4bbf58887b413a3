package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.ObjectType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TableMetaData {

    private final MibAttribute table;

    /**
     * Ctor
     *
     * @param mib MIB for querying this table-info
     * @param tableName The table to get table info
     */
    TableMetaData(Mib mib, String tableName) {
        MibAttribute a;
        try {
            a = mib.getMibAttribute(tableName);
        } catch (MissingNamespaceException ex) {
            //Retry with the name converted to an object name
            a = mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName));
        }
        table = a;
    }

    /**
     * Returns true if this table has a column with specified simple name
     *
     * @param columnName Simple name of the column
     * @return True if column is present in this table
     * @throws IllegalArgumentException if columnName contains a table name
     */
    public boolean hasColumn(String columnName) {
        if (ColumnName.parse(columnName).isTableNameSet()) {
            throw new IllegalArgumentException("Invalid column name");
        }
        return Arrays.asList(table.getAllLeafObjects()).contains(columnName);
    }

    private ObjectType getTable() {
        return (ObjectType) table;
    }

    /**
     * Returns true if underlying object contains an RowStatus-Column
     *
     * @return True if underlying object contains an RowStatus-Column
     */
    boolean containsRowStatus() {
        return table instanceof ObjectType ? getTable().containsRowStatus() : false;
    }

    String getFullyQualifiedName() {
        return table.getFullyQualifiedName();
    }

    /**
     * Name of SQL-table
     *
     * @return Name of SQL-table
     */
    String getSimpleName() {
        return table.getName();
    }

    /**
     * DECLARATION Key-names
     *
     * @return DECLARATION Key-names
     */
    public List<String> getKeys() {
        if (!(table instanceof ObjectType )) {
            return Collections.EMPTY_LIST;
        }
        String augmented = getTable().getAugments();
        return augmented == null ? getTable().getIndexList() : getTable().getAugmentedIndexList();
    }

    /**
     * Returns the corresponding column data-type as defined in {@link java.sql.Types}
     *
     * @param columnName Name of column
     * @return The column type as specified in {@link java.sql.Types}
     */
    public int getColumnType(String columnName) {
        return SQLUtils.getSQLType(table.getChild(columnName).getSyntax());
    }

    /**
     * Returns the augment value. <code>null</code> if no augment exists
     *
     * @return Augment value
     */
    public String getAugment() {
        return getTable().getAugments();
    }

}
