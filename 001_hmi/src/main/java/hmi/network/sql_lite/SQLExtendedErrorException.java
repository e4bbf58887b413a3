/*
 * A SQLDataException that also carries an attribute name and an array of string parameters; the
 * constructor and both setters are package-private, so only classes in this package can build one
 * and fill in those extras, while the getters are public.
 */
package hmi.network.sql_lite;

import java.sql.SQLDataException;

/**
 * Exceptions containing additional information
 */

public class SQLExtendedErrorException extends SQLDataException {
    private String attributeName;
    private String[] parameter;

    SQLExtendedErrorException(String reason, String sqlState, int vendorCode) {
        super(reason, sqlState, vendorCode);
    }

    public String getAttributeName() {
        return attributeName;
    }

    void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String[] getParameter() {
        return parameter;
    }

    void setParameter(String[] parameter) {
        this.parameter = parameter;
    }
}
