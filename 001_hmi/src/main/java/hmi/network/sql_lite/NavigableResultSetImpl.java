/*
 * An in-memory result set whose rows are fixed-width value arrays, aligned with a metadata object
 * built from a Column list and a Mib. Rows are created empty, copied by position from another
 * result set, or derived by column name from a source entry. Each of these paths appends rows to a
 * shared list. Cursor navigation, filtered lookups and table printing all read that list. Each row
 * resolves names, syntaxes and indices through the metadata of the result set that built it, and
 * exposes its cells by 1-based index, by column name or as a name-keyed map.
 */
package hmi.network.sql_lite;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class NavigableResultSetImpl extends NavigableResultSetAdapter {

   private static final Logger LOGGER = Logger.getLogger(SQLConstants.SQL_LOGGER_NAME);

   /**
    * A row bound to its enclosing result set: every name, index and syntax lookup goes through
    * that outer set's metadata, so a row only makes sense with the set that created it.
    */
   class EntryImpl extends NavigableResultSet.AbstractEntry {

      private final Object[] values;

      /**
       * Every cell starts as ASN1Null rather than Java null, so unset columns still print and
       * compare as ASN.1 values; for example, three columns give [NULL, NULL, NULL].
       */
      EntryImpl(int columnCount) {
         values = new Object[columnCount];
         for (int col = 1; col <= columnCount; col++) {
            values[col - 1] = ASN1Null.INSTANCE;
         }
      }

      NavigableResultSetImpl getOuter() {
         return NavigableResultSetImpl.this;
      }

      /**
       * Cells are matched to the source by column name. Alias columns are read through the
       * source's getValue, and other columns let the source's own Column compute the value. A
       * column the source lacks is filled only if it is an RPNColumn, which evaluates against the
       * source. Otherwise the cell stays Java null, unlike the ASN1Null default of the other
       * constructor. The source must be an EntryImpl, or the cast throws ClassCastException.
       */
      EntryImpl(NavigableResultSet.Entry source) throws SQLException {
         int columnCount = metaData.getColumnCount();
         values = new Object[columnCount];
         for (int col = 1; col <= columnCount; col++) {
            Column column = metaData.getColumnAttribute(col);
            EntryImpl sourceImpl = (EntryImpl) source;
            ResultMetaDataImpl sourceMetaData = sourceImpl.getOuter().getMetaData();
            if (sourceMetaData.hasColumnName(column.getName())) {
               if (sourceMetaData.isAlias(column.getName())) {
                  values[col - 1] = source.getValue(column.getName(), null);
               } else {
                  int sourceColumnId = sourceMetaData.getColumnIndex(column.getName());
                  Column sourceColumn = sourceMetaData.getColumnAttribute(sourceColumnId);
                  values[col - 1] = sourceColumn.getValue(source);
               }
            } else {
               //the source entry has no column of this name:
               if (column instanceof RPNColumn) {
                  values[col - 1] = column.getValue(source);
               }
            }
         }
      }

      @Override
      public int findColumn(String columnLabel) throws IllegalArgumentException {
         return getMetaData().getColumnIndex(columnLabel);
      }

      void setValue(String columnName, Object value) throws SQLException {
         setValue(getMetaData().getColumnIndex(columnName), value);
      }

      /**
       * Writes the value into every column index the metadata reports for this name, not just the
       * one that setValue(String, Object) resolves.
       */
      void setValueAll(String columnName, Object value) throws SQLException {
         for (Integer colIndex : getMetaData().getColumnIndices(columnName)) {
            setValue(colIndex, value);
         }
      }

      /**
       * The index is 1-based: 0 or a value above the column count throws
       * ArrayIndexOutOfBoundsException.
       */
      void setValue(int columnIndex, Object value) throws SQLException {
         values[columnIndex - 1] = value;
      }

      void setValue(String columnName, String value, Syntax.Format format) throws SQLException {
         try {
            Syntax syntax = getMetaData().getSyntax(columnName);
            if (LOGGER.isLoggable(Level.FINEST)) {
               LOGGER.log(Level.FINEST, "Column name <" + columnName + "> to (string-value) <" + value + ">");
            }
            // The column's Syntax parses the text in the given format into an ASN.1 object; a
            // NotConvertableException is rethrown below as SQLException, and no cell changes.
            ASN1Class asn1 = syntax.convertString2ASN1Object(value, format, null);
            if (LOGGER.isLoggable(Level.FINEST)) {
               LOGGER.log(Level.FINEST, "ASN.1 class <" + asn1.getClass().getName() + "> ASN.1 value <" + asn1 + ">");
            }
            setValue(columnName, asn1);
         } catch (NotConvertableException ex) {
            throw new SQLException(ex);
         }
      }

      @Override
      public Object getValue(String columnName, Boolean convert) {
         int columnIndex = getMetaData().getColumnIndex(columnName);
         Object o = getValue(columnIndex);
         Column column = getMetaData().getColumnAttribute(columnIndex);

         // A null or false convert returns the stored object unchanged.
         if (convert != null && convert) {
            Syntax syntax = column.getSyntax(null, mib);
            // An IpAddress is always turned into an OctetString of its host address; other values
            // are rewritten only when the syntax is octet-string encoded and accepts display-hint
            // input.
            if (o instanceof IpAddress) { //only special case, which should always convert
               o = OctetString.valueOf(((IpAddress) o).getHostAddress());
            } else if (syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat()) {
               o = OctetString.valueOf(syntax.convertAsn1Object2String((ASN1Class) o, Syntax.Format.displayHintAndEnumFormat, Converter.NONE_CONVERTER));
            }
         }
         return o;
      }

      @Override
      public Object getValue(int columnIndex) throws IllegalArgumentException {
         return values[columnIndex - 1];
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof EntryImpl)) {
            return false;
         }
         if (obj == this) {
            return true;
         }
         EntryImpl e = (EntryImpl) obj;
         // Only the cell arrays are compared, so rows of different result sets with equal values
         // are equal; getRow(Entry) relies on this.
         return Arrays.equals(values, e.values);
      }

      @Override
      public int hashCode() {
         int hash = 3;
         hash = 13 * hash + Arrays.deepHashCode(this.values);
         return hash;
      }

      /**
       * Copies the value of the inner entry's first column, looked up by that column's name, into
       * the given cell of this row.
       */
      void merge(int columnIndex, NavigableResultSet.Entry innerResultSetEntry) {
         String name = ((EntryImpl) innerResultSetEntry).getOuter().getMetaData().getColumnName(1);
         values[columnIndex - 1] = innerResultSetEntry.getValue(name, null);
      }

      @Override
      public String toString() {
         return toString(false);
      }

      @Override
      public String toString(boolean useDisplayHint) {
         StringBuilder sb = new StringBuilder();
         for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
            String columnName = getMetaData().getColumnName(column);
            Object value = values[column - 1];
            String sValue = value == null ? "<Null>" : value.toString();
            // The display hint is applied only on request, and only to a non-null ASN1Class that
            // is neither ASN1Null nor an exception class; everything else prints via toString,
            // with null shown as <Null>.
            if (!(value == null || value instanceof ASN1Null) && (value instanceof ASN1Class) && !(((ASN1Class) value).isExceptionClass()) && useDisplayHint) {
               //the display hint holds not on any null values:
               sValue = getMetaData().getSyntax(columnName).convertAsn1Object2String((ASN1Class) value, Syntax.Format.displayHintAndEnumFormat, null);
            }
            sb.append(sValue);
            if (column < getMetaData().getColumnCount()) {
               sb.append(" ");
            }
         }
         return sb.toString();
      }

      /**
       * Copies by position, so the source needs at least as many columns as this row; cell objects
       * are shared, not duplicated.
       */
      void copy(NavigableResultSet.Entry source) throws SQLException {
         for (int columnIndex = 1; columnIndex <= getOuter().getMetaData().getColumnCount(); columnIndex++) {
            setValue(columnIndex, source.getValue(columnIndex));
         }
      }

      @Override
      public boolean hasName(String varName) {
         return getMetaData().hasColumnName(varName);
      }

      @Override
      public boolean containsKey(Object key) {
         // The key is matched by its toString text; a null key throws NullPointerException.
         return getMetaData().hasColumnName(key.toString());
      }

      @Override
      public Set<String> keySet() {
         // Duplicate column names collapse into one key, and HashSet keeps no column order.
         Set<String> s = new HashSet<>();
         for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
            s.add(getMetaData().getColumnName(i));
         }
         return s;
      }

      @Override
      public Collection<Object> values() {
         ArrayList<Object> s = new ArrayList<>();
         for (int i = 1; i <= getMetaData().getColumnCount(); i++) {
            s.add(getValue(getMetaData().getColumnName(i), null));
         }
         return s;
      }

      private ResultMetaDataImpl getMetaData() {
         return NavigableResultSetImpl.this.getMetaData();
      }

      @Override
      public boolean containsValue(Object value) {
         return values().contains(value);
      }

      @Override
      public Object get(Object columnName) {
         // Reads the raw cell by name and converts it to a standard SQL type using the column's
         // syntax.
         return SQLUtils.convert2StandardSQLType(getValue(columnName.toString(), null), getMetaData().getSyntax(columnName.toString()));
      }

      @Override
      public <T> T getObject(String columnName, Class<T> type) throws IllegalArgumentException {
         // The requested type is not checked; the cast is unchecked, so a mismatch only fails
         // where the caller uses the result.
         return (T) get(columnName);
      }
   }
   /**
    * Rows in insertion order; this is the only row store, read by next, getRow, the getEntryList
    * and getFirstEntry lookups, and toString.
    */
   final List<NavigableResultSet.Entry> list = new ArrayList<>();
   private ResultMetaDataImpl metaData;

   private final Mib mib;
   /**
    * Navigation state: cursor holds the current row, it iterates a snapshot of the list, and row
    * counts the rows returned so far.
    */
   private NavigableResultSet.Entry cursor;
   private Iterator<NavigableResultSet.Entry> it;
   private int row = 0;

   NavigableResultSetImpl(Mib mib, List<Column> names) {
      this.mib = mib;
      setMetaData(createMetaData(names));
   }

   /**
    * Appends one new row per source row, copied by position; the source's column count must be at
    * least this set's.
    */
   void copy(NavigableResultSet source) throws SQLException {
      for (NavigableResultSet.Entry innerResultEntry : source.getEntryList(null)) {
         EntryImpl newEntry = buildEntry();
         newEntry.copy(innerResultEntry);
         add(newEntry);
      }
   }

   @Override
   public boolean next() throws SQLException {
      // The iterator is created only while no row has been returned yet. Because getEntryList
      // returns a copy, rows added after the first successful next are never visited, and there is
      // no way to rewind. With an empty list, each call rebuilds an empty iterator and returns
      // false.
      if (cursor == null) {
         it = getEntryList(null).iterator();
      }
      if (it.hasNext()) {
         cursor = it.next();
         // After the first successful next, row is 1, so getRow() is 1-based.
         row++;
         return true;
      } else {
         return false;
      }
   }

   @Override
   public int getRow() throws SQLException {
      return row;
   }

   @Override
   public <T> Object getObject(String columnLabel, Class<T> type) {
      // The type argument is ignored; calling this before a successful next dereferences a null
      // cursor.
      return cursor.getObject(columnLabel);
   }

   @Override
   public int findColumn(String columnLabel) {
      return cursor.findColumn(columnLabel);
   }

   @Override
   public int getRow(NavigableResultSet.Entry entry) {
      // Unlike getRow(), this index is 0-based, and -1 means not found. Since equality is by
      // values, identical rows report the first match.
      return list.indexOf(entry);
   }

   @Override
   public List<NavigableResultSet.Entry> getEntryList(Characteristic<RPNExpression.SourceChainSource> characteristic) {
      // A null characteristic keeps every row; the result is an unmodifiable copy, so later
      // additions to list do not show up in it.
      List<NavigableResultSet.Entry> filteredList = new ArrayList<>();
      for (NavigableResultSet.Entry entry : list) {
         if (characteristic != null && !characteristic.test(entry)) {
            continue;
         }
         filteredList.add(entry);
      }
      return Collections.unmodifiableList(filteredList);
   }

   @Override
   public NavigableResultSet.Entry getFirstEntry(Characteristic<RPNExpression.SourceChainSource> characteristic) {
      for (NavigableResultSet.Entry entry : list) {
         if (characteristic != null && !characteristic.test(entry)) {
            continue;
         }
         return entry;
      }
      return null;
   }

   EntryImpl createAndAddEntry() throws SQLException {
      EntryImpl e = buildEntry();
      list.add(e);
      return e;
   }

   /**
    * Builds an empty row without adding it to list; callers use add or createAndAddEntry to store
    * it.
    */
   EntryImpl buildEntry() {
      return new EntryImpl(getMetaData().getColumnCount());
   }

   EntryImpl createAndAddEntry(NavigableResultSet.Entry source) throws SQLException {
      EntryImpl e = new EntryImpl(source);
      list.add(e);
      return e;
   }

   private ResultMetaDataImpl createMetaData(List<Column> attributeList) {
      ResultMetaDataImpl md = new ResultMetaDataImpl();
      // One ColInfo per Column in list order, so metadata indices follow the order of the names
      // passed to the constructor.
      for (Column s : attributeList) {
         md.add(new ResultMetaDataImpl.ColInfo(s,
                 s.getSyntax(attributeList, mib),
                 s.isWritable(mib),
                 s.getDefaultValue(mib)));
      }
      return md;
   }

   @Override
   public ResultMetaDataImpl getMetaData() {
      return metaData;
   }

   void add(EntryImpl entry) {
      list.add(entry);
   }

   final void setMetaData(ResultMetaDataImpl metaData) {
      this.metaData = metaData;
   }

   @Override
   public String toString(boolean useDisplayHint) {
      StringBuilder sb = new StringBuilder();
      // Prints a header line of space-separated column names, then one line per row using the
      // row's own formatting.
      for (int column = 1; column < getMetaData().getColumnCount() + 1; column++) {
         int displaySize = getMetaData().getColumnDisplaySize(column);
         int headerNameSize = getMetaData().getColumnName(column).length();
         int max = Math.max(displaySize, headerNameSize);
         sb.append(getMetaData().getColumnName(column)).append(" ");
      }
      sb.append("\n");

      for (NavigableResultSet.Entry entry : list) {
         sb.append(entry.toString(useDisplayHint));
         sb.append("\n");
      }

      return sb.toString();
   }

   @Override
   public String toString() {
      return toString(false);
   }
}
