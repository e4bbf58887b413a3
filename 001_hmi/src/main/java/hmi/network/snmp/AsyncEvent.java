package hmi.network.snmp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Carries one or more processed messages to an {@link AsyncListener}.
 */
public class AsyncEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public final List<Msg> msgList = new ArrayList<Msg>();

    public AsyncEvent(Object source) {
        super(source);
    }

    public AsyncEvent(Object source, Msg msg) {
        super(source);
        msgList.add(msg);
    }

    public void addMsg(Msg msg) {
        msgList.add(msg);
    }

    public boolean hasMsg() {
        return !msgList.isEmpty();
    }

    /**
     * @return the first message, or null if the event holds none
     */
    public Msg getFirstMsg() {
        return msgList.isEmpty() ? null : msgList.get(0);
    }
}
