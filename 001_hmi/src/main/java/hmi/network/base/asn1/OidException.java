package hmi.network.base.asn1;

/**
 * Thrown for text or values that are no valid object identifier (unchecked).
 */
public class OidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OidException(String message) {
        super(message);
    }

    public OidException(String message, Throwable cause) {
        super(message, cause);
    }
}
