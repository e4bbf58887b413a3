package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Number;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The string_agg function. <b>The string_agg function can only be used in select results</b>
 */
public class StringAggregator extends Column implements Aggregator {

    public static final String COL_NAME = "AGGREGATION";

    private final List<Attribute> attributeList = new ArrayList<>();
    private final OctetString delimiter;
    private final String displayHintFormat;

    /**
     * Default ctor. Does not use a display hint format for the aggregated value!
     *
     * @param columnName Valid column name to be extracted
     * @param delimiter Delimiter to be inserted between each two values
     * @see #StringAggregator(java.lang.String, hmi.network.base.asn1.OctetString, java.lang.String)
     */
    public StringAggregator(String columnName, OctetString delimiter) {
        this(columnName, delimiter, null);
    }

    /**
     * This constructor creates an object which aggregates the string value of a specific column.<br>
     * If displayHintFormat is != null, it must be valid as displayHint-format for {@link OctetString}.
     *
     * @param columnName Valid column name to be extracted
     * @param delimiter Delimiter to be inserted between each two values
     * @param displayHintFormat Display hint which is anticipated and applied to the octetString
     */
    public StringAggregator(String columnName, OctetString delimiter, String displayHintFormat) {
        super(COL_NAME);
        this.delimiter = delimiter;
        attributeList.add(new Attribute(new ColumnName(columnName, null)));
        this.displayHintFormat = displayHintFormat;
    }

    @Override
    List<Attribute> getAttributeList() {
        return attributeList;
    }

    @Override
    ASN1Class getValue(RPNExpression.Source entry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    Syntax getSyntax(List<Column> columnList, Mib mib) {
        return displayHintFormat == null ? new Syntax(Syntax.ASN1BASETYPE_OCTETSTRING) : Syntax.create(
                OctetString.class, displayHintFormat);
    }

    @Override
    boolean isWritable(Mib mib) {
        return false;
    }

    /**
     * The delimiter inserted between each two octet strings
     */
    OctetString getDelimiter() {
        return delimiter;
    }

    @Override
    String getColumnName() {
        return attributeList.get(0).getColumnName();
    }

    /**
     * Calculates the aggregation by iterating the resultSet and concatenating those values, separated by the
     * delimiter.
     * <p>
     * WHERE-clause of the selectStatement is used in calculation of the columns
     * </p>
     *
     * @param mib MIB of the result set
     * @param tempResultSet Result set whose entries are aggregated
     * @param selectStmt Statement providing the WHERE-clause
     * @param outerEntry ResultSetEntry to be used for fill in reference values from a superstatement (optional)
     * @return Result set with a single entry holding the aggregated value
     * @throws java.sql.SQLException
     */
    @Override
    public NavigableResultSet computeAggregationResult(
            Mib mib,
            NavigableResultSet tempResultSet,
            SelectStmt selectStmt,
            NavigableResultSet.Entry outerEntry)
            throws SQLException {

        final List<Column> c = new ArrayList<>();
        c.add(this);

        NavigableResultSetImpl resultSet = new NavigableResultSetImpl(mib, c);

        OctetString result = new OctetString();
        boolean first = true;
        final RPNCharacteristic ch = new RPNCharacteristic(selectStmt.getWhere(),
                new RPNExpression.SourceChain(outerEntry));
        for (NavigableResultSet.Entry entry : tempResultSet.getEntryList(ch)) {
            if (!first) {
                result = result.concat(getDelimiter());
            }
            Object value = entry.getValue(getColumnName(), null);
            if (value instanceof OctetString) {
                result = result.concat((OctetString) value);
            } else if (value instanceof ASN1Number) {
                result = result.concat(OctetString.valueOf(((ASN1Number) value).toString()));
            }
            first = false;
        }
        NavigableResultSetImpl.EntryImpl entry = resultSet.buildEntry();
        entry.setValue(getName(), result);
        resultSet.add(entry);

        return resultSet;
    }

    @Override
    public String toString() {
        return "stringAgg(" + getColumnName() + ", \"" + getDelimiter() + "\"" + (displayHintFormat == null ? ")"
                : ", \"" + displayHintFormat + "\")");
    }

}
