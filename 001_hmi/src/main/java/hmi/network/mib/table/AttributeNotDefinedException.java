package hmi.network.mib.table;

/**
 * The attribute is not a column of the table.
 */
public class AttributeNotDefinedException extends RuntimeException {

    public AttributeNotDefinedException(String attributeName) {
        super("Attribute not defined: " + attributeName);
    }
}
