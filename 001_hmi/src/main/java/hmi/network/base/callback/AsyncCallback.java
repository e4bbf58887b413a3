package hmi.network.base.callback;

/**
 * Receives the result of an asynchronous call.
 *
 * @param <T> the type of the result
 */
public interface AsyncCallback<T> {

    /**
     * @param caught why the call failed
     */
    void onFailure(Exception caught);

    /**
     * @param result the result of the call
     */
    void onSuccess(T result);
}
