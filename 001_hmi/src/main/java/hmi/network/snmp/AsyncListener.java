package hmi.network.snmp;

import java.util.EventListener;

/**
 * Receives the results of asynchronously sent SNMP messages.
 */
public interface AsyncListener extends EventListener {

    /**
     * A reply was received; the messages hold it in {@link Msg#getReceivedMsg()}.
     */
    void msgReceived(AsyncEvent e);

    /**
     * No reply arrived in time, or the request failed ({@link Msg#getReason()}).
     */
    void msgTimedOut(AsyncEvent e);
}
