/*
 * Holds a column name and an optional table name, neither containing a dot, and renders them as
 * "column" or "table.column". parse builds one from that text form, and that form is also what
 * equality compares.
 */
package hmi.network.sql_lite;

import java.util.Objects;

class ColumnName {

  private final String columnName;
  private String tableName;

  private final static String SEP = ".";

  ColumnName(String name, String tableName) {
    if (name == null) {
      throw new IllegalArgumentException("Name must not null");
    }
    // Keeping dots out of both parts makes the qualified form map back to exactly one table and
    // column pair.
    if (name.contains(SEP)) {
      throw new IllegalArgumentException("Name must not contain a dot");
    }
    if (tableName != null && tableName.contains(SEP)) {
      throw new IllegalArgumentException("TableName must not contain a dot");
    }
    this.columnName = name;
    this.tableName = tableName;
  }

  String getColumnName() {
    return columnName;
  }

  String getTableName() {
    return tableName;
  }

  String getName() {
    return tableName == null ? columnName : tableName + SEP + columnName;
  }

  void setTableName(String tableName) {
    this.tableName = tableName;
  }

  @Override
  public String toString() {
    return getName();
  }

  boolean isTableNameSet() {
    return tableName != null;
  }

  static ColumnName parse(String s) {

    String columnName;
    String tableName = null;
    if (s == null) {
      throw new IllegalArgumentException("Name is NULL");
    }
    // Splitting on the escaped dot rejects names with two or more dots, e.g. "a.b.c" yields three
    // parts.
    if (s.split("\\" + SEP).length > 2) {
      throw new IllegalArgumentException("Column name must not contain more than one dot");
    }
    int separator = s.indexOf(SEP);
    if (separator == -1) {
      columnName = s;
    } else {
      // For "ifTable.ifIndex" the table is "ifTable" and the column is what follows the dot,
      // "ifIndex".
      tableName = s.substring(0, separator);
      columnName = s.substring(tableName.length() + SEP.length(), s.length());
    }
    return new ColumnName(columnName, tableName);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ColumnName) {
      // Because neither part may contain a dot, equal qualified names imply equal fields, which
      // keeps this consistent with hashCode.
      return getName().equals(((ColumnName) obj).getName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 79 * hash + Objects.hashCode(columnName);
    hash = 79 * hash + Objects.hashCode(tableName);
    return hash;
  }

}
