package hmi.network.mib.table;

/**
 * A request got no response in time.
 */
public class RequestTimeoutException extends Exception {

    public RequestTimeoutException() {
        super("Request timed out");
    }
}
