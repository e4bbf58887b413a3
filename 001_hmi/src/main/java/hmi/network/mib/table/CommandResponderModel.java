package hmi.network.mib.table;

/**
 * Answers the requests a {@link ServerChannel} receives.
 */
public interface CommandResponderModel {

    /**
     * @return the response to send, or null for none
     */
    MibMessage performRequest(MibMessage request);
}
