/*
 * Base type for select result columns. parse turns column text into either an RPN expression
 * column or an attribute column. Subclasses supply the attributes, values, syntax and writability,
 * while the alias identifies the column by name.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.Syntax;

import java.util.List;

abstract class Column {

  private String alias;

  /**
   * Rejects a null alias, so hasName and isAliasSet can use it without checks. setAlias does not
   * repeat this check.
   */
  Column(String alias) {
    if (alias == null) {
      throw new NullPointerException();
    }
    this.alias = alias;
  }

  /**
   * Text starting with "upn(" is split at the first "(" and the next ")", and everything after "
   * as " becomes the alias. For example, "upn(a b +) as s" gives expression "a b +" and alias "s".
   * Any other text goes to Attribute.parse.
   */
  static Column parse(String input) {

    final Column column;
    if (input.startsWith("upn(")) {
      int start = input.indexOf("(");
      int end = input.indexOf(")", start);
      int del = input.indexOf(" as ", end);
      column = new RPNColumn(
              input.substring(start + 1, end),
              input.substring(del + " as ".length()).trim());
    } else {
      column = Attribute.parse(input);
    }
    return column;
  }

  abstract List<Attribute> getAttributeList();

  abstract Object getValue(RPNExpression.Source entry);

  boolean hasName(String columnLabel) {
    return columnLabel.equals(alias);
  }

  String getName() {
    return alias;
  }

  String getColumnName() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  String getNameNS() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  String getNamespace() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  String getIdentifier() {
    return alias;
  }

  abstract Syntax getSyntax(List<Column> columnList, Mib mib);

  ASN1Class getDefaultValue(Mib mib) {
    return null;
  }

  abstract boolean isWritable(Mib mib);

  /**
   * Returns getIdentifier() when any attribute of this column has the given name, and null
   * otherwise.
   */
  String getColumnIdentifier(String columnName) {

    for (Attribute attribute : getAttributeList()) {
      if (attribute.hasName(columnName)) {
        return getIdentifier();
      }
    }
    return null;
  }

  /**
   * An empty alias counts as not set.
   */
  boolean isAliasSet() {
    return !alias.isEmpty();
  }

  String getAlias() {
    return alias;
  }

  void setAlias(String alias) {
    this.alias = alias;
  }

}
