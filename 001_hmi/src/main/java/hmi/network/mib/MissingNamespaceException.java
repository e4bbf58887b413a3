package hmi.network.mib;

/**
 * A name without module name was given where the module name is required.
 */
public class MissingNamespaceException extends RuntimeException {

    public MissingNamespaceException(String msg) {
        super(msg);
    }
}
