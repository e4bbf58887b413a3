package hmi.network.mib;

/**
 * A value cannot be converted between its text and its ASN.1 form.
 */
public class NotConvertableException extends Exception {

    private String value;

    public NotConvertableException() {
    }

    public NotConvertableException(String msg) {
        super(msg);
    }

    public NotConvertableException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NotConvertableException(String msg, String value) {
        super(msg);
        this.value = value;
    }

    public NotConvertableException(String msg, Throwable cause, String value) {
        super(msg, cause);
        this.value = value;
    }

    /**
     * @return the value that could not be converted, or null
     */
    public String getValue() {
        return value;
    }
}
