/*
 * Models a named column in a lightweight SQL layer over MIB data: a possibly table-qualified
 * column name plus an optional alias and an optional MIB namespace. Instances come from parse for
 * text like "tbl.col as a" or from fromNameNS, and the table and namespace can be filled in later
 * by setters. The alias, when set, takes over as the lookup key for values and as the identifier.
 * The namespace chooses the MIB definition in which the bare column name is resolved to get
 * syntax, writability and default value.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class Attribute extends Column {

  private final ColumnName name;

  private String namespace;

  Attribute(String name, String tableName, String alias) {
    super(alias);
    this.name = new ColumnName(name, tableName);
  }

  Attribute(ColumnName columnName) {
    super("");
    this.name = columnName;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Attribute) {
      Attribute compare = (Attribute) obj;
      // Equality needs name, namespace and alias all to match; a null namespace equals only
      // another null namespace.
      if (name.equals(compare.name)
              && Objects.equals(namespace, compare.namespace)
              && getAlias().equals(compare.getAlias())
              ) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The alias is left out of the hash, so attributes that differ only by alias share a hash;
    // equal attributes still hash the same.
    int hash = 5;
    hash = 79 * hash + Objects.hashCode(name);
    hash = 79 * hash + Objects.hashCode(namespace);
    return hash;
  }

  /**
   * Splits at the first dot for the table, then at " as " for the alias, e.g. "t.ifDescr as d"
   * gives table "t", name "ifDescr", alias "d"; a second dot in the name makes ColumnName throw.
   */
  public static Attribute parse(String input) {
    String n = input;
    int del = n.indexOf(".");
    final String tableName;
    if (del != -1) {
      tableName = n.substring(0, del);
      n = n.substring(del + 1);
    } else {
      tableName = null;
    }
    final String name, alias;
    del = n.indexOf(" as ");
    if (del != -1) {
      // The text before " as " is not trimmed, unlike the alias and the no-alias branch.
      name = n.substring(0, del);
      n = n.substring(del + " as ".length());
      alias = n.trim();
    } else {
      name = n.trim();
      alias = "";
    }
    return new Attribute(name, tableName, alias);
  }

  static Attribute fromNameNS(String name, String namespace, String tableName) {
    Attribute attribute = new Attribute(name, tableName, "");
    attribute.namespace = namespace;
    return attribute;
  }

  @Override
  boolean hasName(String columnLabel) {
    // A label matches the alias check in Column, the bare column name, or the table-qualified form
    // such as "t.ifDescr".
    return super.hasName(columnLabel)
            || columnLabel.equals(name.getColumnName())
            || columnLabel.equals(name.getName());
  }

  @Override
  String getNameNS() {
    return name.getName();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getNameNS());
    if (!getAlias().isEmpty()) {
      sb.append(" as ")
              .append(getAlias());
    }
    return sb.toString();
  }

  boolean isPartOfTable(SelectStmt.Name tableName) {
    return tableName.getIdentifier().equals(name.getTableName());
  }

  void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  boolean isNamespaceSet() {
    return namespace != null;
  }

  String getTableName() {
    return name.getTableName();
  }

  void setTableName(String tableName) {
    name.setTableName(tableName);
  }

  @Override
  String getNamespace() {
    return namespace;
  }

  @Override
  String getName() {
    // Values are fetched under this name, so an aliased attribute is looked up by its alias, not
    // by its column name.
    return getAlias().isEmpty() ? getNameNS() : getAlias();
  }

  ObjectName getFullyQualifiedName() {
    return new ObjectName(name.getColumnName(), namespace);
  }

  @Override
  List<Attribute> getAttributeList() {
    // A fresh mutable list holding only this attribute, so callers can add to it.
    return new ArrayList<>(Arrays.asList(this));
  }

  @Override
  Object getValue(RPNExpression.Source entry) {
    return entry.getValue(getName(), null);
  }

  @Override
  String getIdentifier() {
    return getAlias().isEmpty() ? name.getColumnName() : getAlias();
  }

  @Override
  String getColumnName() {
    return name.getColumnName();
  }

  boolean isTableNameSet() {
    return getTableName() != null;
  }

  @Override
  Syntax getSyntax(List<Column> columnList, Mib mib) {
    // Uses the bare column name, not the table-qualified one, so the namespace from fromNameNS or
    // setNamespace decides which MIB definition is searched.
    MibDefinition mibDef = mib.getMIBDefinition(getNamespace());
    return mibDef.resolveObjectType(getColumnName()).getSyntax();
  }

  @Override
  boolean isWritable(Mib mib) {
    MibDefinition mibDef = mib.getMIBDefinition(getNamespace());
    return mibDef.resolveObjectType(getColumnName()).isWriteable();
  }

  @Override
  ASN1Class getDefaultValue(Mib mib) {
    MibDefinition mibDef = mib.getMIBDefinition(getNamespace());
    return mibDef.resolveObjectType(getColumnName()).getDefaultValue();
  }

}
