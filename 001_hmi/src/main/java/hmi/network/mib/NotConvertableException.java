package hmi.network.mib;

/**
 * A value cannot be converted between its text and its ASN.1 form.
 */
public class NotConvertableException extends Exception {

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
    }

    public NotConvertableException(String msg, Throwable cause, String value) {
        super(msg, cause);
    }
}
