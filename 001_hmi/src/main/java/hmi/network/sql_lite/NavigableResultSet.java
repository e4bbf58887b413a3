package hmi.network.sql_lite;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.RPNExpression;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jsinterop.annotations.JsType;

/**
 * The result of a select statement: a list of entries, a JDBC-like cursor over
 * them, and the metadata of the columns.
 */
@JsType(namespace = "sql", name = "ResultSet")
public interface NavigableResultSet {

    /**
     * A row of a result. As a map, it yields the column values converted to
     * standard SQL types; {@link #getValue(String, Boolean)} yields the ASN.1 values.
     */
    interface Entry extends RPNExpression.SourceChainSource, Map<String, Object> {

        Object getValue(int columnIndex) throws IllegalArgumentException;

        int findColumn(String columnLabel);

        Object getObject(String columnLabel);

        <T> T getObject(String columnLabel, Class<T> type);

        OctetString getOctetStringValue(String columnLabel);

        Oid getObjectIdentifierValue(String columnLabel);

        String toString(boolean useDisplayHint);
    }

    /**
     * Base of entries; a subclass gives at least the two getValue methods.
     * The map view needs {@link #keySet()}, which this class does not know.
     */
    abstract class AbstractEntry extends AbstractMap<String, Object> implements Entry {

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            Set<Map.Entry<String, Object>> set = new LinkedHashSet<>();
            for (String key : keySet()) {
                set.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
            }
            return set;
        }

        @Override
        public Set<String> keySet() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * A column is contained if its value can be read.
         */
        @Override
        public boolean containsKey(Object key) {
            try {
                getValue(key.toString(), null);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public Object get(Object key) {
            return getValue(key.toString(), null);
        }

        @Override
        public boolean hasName(String name) {
            return containsKey(name);
        }

        @Override
        public int findColumn(String columnLabel) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object getObject(String columnLabel) {
            return get(columnLabel);
        }

        @Override
        public <T> T getObject(String columnLabel, Class<T> type) {
            return (T) get(columnLabel);
        }

        /**
         * @return the value, or null if the column holds no octet string (e.g. noSuchInstance)
         */
        @Override
        public OctetString getOctetStringValue(String columnLabel) {
            Object value = getValue(columnLabel, null);
            return value instanceof OctetString ? (OctetString) value : null;
        }

        /**
         * @return the value, or null if the column holds no object identifier
         */
        @Override
        public Oid getObjectIdentifierValue(String columnLabel) {
            Object value = getValue(columnLabel, null);
            return value instanceof Oid ? (Oid) value : null;
        }

        @Override
        public String toString(boolean useDisplayHint) {
            return toString();
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }

    /**
     * Entries whose column has the given value.
     */
    class AttributeValueCharacteristic extends hmi.network.base.asn1.AttributeValueCharacteristic {

        public AttributeValueCharacteristic(String attributeName, ASN1Class value) {
            super(attributeName, value);
        }
    }

    int getRow(Entry entry);

    int findColumn(String columnLabel);

    int getRow() throws SQLException;

    boolean next() throws SQLException;

    <T> Object getObject(String columnLabel, Class<T> type);

    List<Entry> getEntryList(Characteristic<RPNExpression.SourceChainSource> characteristic);

    Entry getFirstEntry(Characteristic<RPNExpression.SourceChainSource> characteristic);

    Entry getFirstEntry(SQLTransformer transformer, String expression);

    List<Entry> getEntryList(SQLTransformer transformer, String expression);

    Entry getFirstEntry();

    List<Entry> getEntryList();

    ResultMetaData getMetaData() throws SQLException;

    String toString(boolean useDisplayHint);
}
