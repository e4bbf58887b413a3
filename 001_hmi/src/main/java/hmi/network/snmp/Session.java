/*
 * Holds the messages for one destination address and derives from their statuses what the selector
 * should wait for and how long. Subclasses supply the protocol-specific send, receive and timeout
 * handling, and sendIntern is their shared encode-and-send step that marks a message transmitted.
 * Messages are matched to replies by the request ID of their PDU. Methods synchronize on the
 * session and the list is itself synchronized, so the selector thread and queuing threads can
 * share it.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@GwtIncompatible
abstract class Session {

    final static Logger LOGGER = Logger.getLogger(SNMPConstants.LOGGER_NAME);
    /**
     * Holds messages of every status; an entry leaves only through removeMsg.
     */
    List<Msg> msgList = Collections.synchronizedList(new LinkedList<Msg>());
    private final InetSocketAddress address;
    /**
     * Shared by all sessions and advanced only through getNextId.
     */
    static int nextId = 0;

    Session(InetSocketAddress address) {
        this.address = address;
    }

    abstract void checkTimeout(long currentTimeMillis);

    abstract void send(DatagramChannel channel) throws SnmpException, IOException;

    abstract void receive(byte[] data) throws SnmpException;

    int countSendeddMessage() {
        return countMessage(Msg.Status.TRANSMITTED);
    }

    InetSocketAddress getAddress() {
        return address;
    }

    synchronized int countMessage(Msg.Status status) {
        int sended = 0;
        for (final Msg msg : msgList) {
            if (msg.status == status) {
                sended++;
            }
        }
        return sended;
    }

    int countQueuedMessage() {
        return countMessage(Msg.Status.QUEUED);
    }

    /**
     * Any transmitted message means only read interest, and write interest is asked for only when
     * nothing is outstanding. Example: one transmitted and two queued gives OP_READ (1); no
     * transmitted and one queued gives OP_WRITE (4).
     */
    synchronized int computeSelectionKey() {
        int selKey = 0;
        for (final Msg msg : msgList) {
            if (msg.status == Msg.Status.TRANSMITTED) {
                selKey |= SelectionKey.OP_READ;
            }
        }
        if(selKey == 0){
            for (final Msg msg : msgList) {
                if (msg.status == Msg.Status.QUEUED) {
                    selKey |= SelectionKey.OP_WRITE;
                }
            }
        }
        LOGGER.finest("selKey: " + selKey);
        return selKey;
    }

    synchronized Integer computeMinimumTimeout(long currentTimeMillis) {
        Integer timeout = null;
        for (final Msg msg : msgList) {
            // Messages returning null have no pending timeout and are skipped.
            final Integer msgTimeout = msg.getTimeout(currentTimeMillis);
            if (msgTimeout != null) {
                timeout = (timeout == null ? msgTimeout : Math.min(timeout, msgTimeout));
            }
        }
        LOGGER.finer("timeout: " + timeout);
        return timeout;
    }

    synchronized void addToQueue(Msg msg) {
        msgList.add(msg);
    }

    static synchronized int getNextId() {
        // Pre-increment makes the first ID 1; the class lock serializes callers across all
        // sessions.
        return ++nextId;
    }

    synchronized boolean hasQueuedMessages() {
        for (final Msg msg : msgList) {
            if (msg.status == Msg.Status.QUEUED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first message whose request ID matches, or null.
     */
    synchronized Msg getMsg(final int id) {
        for (final Msg m : msgList) {
            if (id == m.getSendMessage().getNonTrapPDU().getRequestId()) {
                return m;
            }
        }
        return null;
    }

    synchronized void removeMsg(int id) {
        Iterator<Msg> it = msgList.iterator();
        while (it.hasNext()) {
            final Msg m = it.next();
            // Only the first match is removed.
            if (id == m.getSendMessage().getNonTrapPDU().getRequestId()) {
                it.remove();
                return;
            }
        }
    }

    protected void sendIntern(final Msg msg, final DatagramChannel channel) throws SnmpException, IOException {
        // A wrapped array has limit equal to capacity, so capacity is the full datagram length.
        ByteBuffer bb = ByteBuffer.wrap(msg.getSendMessage().toCodedByteBuffer());
        final int send = channel.send(bb, msg.getDestinationAddress());
        // A datagram send writes all bytes or none; a non-blocking socket with no buffer space
        // returns 0, which ends up here.
        if (send != bb.capacity()) {
            throw new IOException("Cannot send all bytes");
        }
        // Status and send time are set only after a full send, so the timeout clock starts from
        // the actual transmission.
        msg.status = Msg.Status.TRANSMITTED;
        msg.addSendTime();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "successfully sended: {0}, Send port: {1}, Id: {2}", new Object[]{send, channel.socket().getLocalPort(), msg.getSendMessage().getNonTrapPDU().getRequestId()});
        }
    }

}
