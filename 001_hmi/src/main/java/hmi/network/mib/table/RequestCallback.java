package hmi.network.mib.table;

/**
 * Result of a request sent over a {@link ClientChannel}.
 */
public interface RequestCallback {

    void onResponseReceived(Request request, Response response);

    void onError(Request request, Exception exception);
}
