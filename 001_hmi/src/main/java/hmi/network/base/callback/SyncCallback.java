package hmi.network.base.callback;

import java.util.concurrent.CountDownLatch;

/**
 * An AsyncCallback that a thread can wait for.
 *
 * @param <T> the type of the result
 */
public class SyncCallback<T> implements AsyncCallback<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Exception caught;

    @Override
    public void onFailure(Exception caught) {
        this.caught = caught;
        done.countDown();
    }

    @Override
    public void onSuccess(T result) {
        this.result = result;
        done.countDown();
    }

    /**
     * Waits until the call has finished.
     *
     * @throws Exception the exception the call failed with
     */
    public void run() throws Exception {
        done.await();
        if (caught != null) {
            throw caught;
        }
    }

    /**
     * @return the result of the call, after {@link #run()}
     */
    public T getResult() {
        return result;
    }
}
