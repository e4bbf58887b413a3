package hmi.network.sql_lite;

/**
 * A column name with a value, as used in insert and update statements.
 */
public class Pair {

    private final String name;
    private final Object value;

    public Pair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the assignment of an update statement, e.g. {@code ifAlias="x"}
     */
    public String toUpdateString() {
        return name + "=" + SQLUtils.convertToSQLparseableValue(value);
    }
}
