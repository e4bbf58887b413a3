/*
 * Holds the table name and the named ASN.1 values shared by data-change statements. Values are
 * keyed by their name in insertion order, so a later value with the same name replaces the earlier
 * one but keeps its original position. Subclasses add values through setValues and read them back
 * as an array from getValues.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.mib.ObjectName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

public class AbstractStmt implements DMLStmt {

  /**
   * A name/value pair stored in a statement. Two pairs are equal only when both the name and the
   * value are equal, and removeValue relies on this.
   */
  public static class Value implements HasASN1ValueAndName {

    private final String name;
    private final ASN1Class value;

    public Value(String name, ASN1Class value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public ASN1Class getValue() {
      return value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Value) {
        Value compare = (Value) obj;
        return name.equals(compare.name)
          && value.equals(compare.value);
      }
      return false;
    }

    @Override
    public int hashCode() {
      int hash = 7;
      hash = 11 * hash + Objects.hashCode(this.name);
      hash = 11 * hash + Objects.hashCode(this.value);
      return hash;
    }
  };

  /**
   * The LinkedHashMap keeps first-insertion order, and both getValues and the rendered insert text
   * depend on that order.
   */
  private final HashMap<String, HasASN1ValueAndName> valueList = new LinkedHashMap<>();
  private final ObjectName tableName;

  AbstractStmt(String tableName) {
    this.tableName = new ObjectName(tableName);
  }

  void setValues(HasASN1ValueAndName ... values) {
    for (HasASN1ValueAndName value : values) {
      valueList.put(value.getName(), value);
    }
  }

  boolean removeValue(HasASN1ValueAndName value) {
    // Removes the entry only if the value stored under this name equals the given one. Otherwise
    // it leaves the map unchanged and returns false.
    return valueList.remove(value.getName(), value);
  }

  public HasASN1ValueAndName[] getValues() {
    return valueList.values().toArray(new HasASN1ValueAndName[0]);
  }

  String getFullyQualifiedTableName() {
    return tableName.getFullyQualifiedName();
  }

  public ObjectName getTableName() {
    return tableName;
  }

}
