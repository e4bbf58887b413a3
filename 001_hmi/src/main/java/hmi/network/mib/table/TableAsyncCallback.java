package hmi.network.mib.table;

/**
 * Result of an asynchronous table operation.
 */
public interface TableAsyncCallback {

    void onSuccess();

    void onFailure(Exception caught);
}
