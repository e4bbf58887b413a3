/*
 * Tracks one SNMP request to a destination: the message to send, the reply, the status, the
 * retries left and a timeout that doubles. A Msg starts QUEUED, and addSendTime records each
 * transmission. getTimeout and isTimeExceeded measure from the latest send time, and only while
 * the status is TRANSMITTED. setReceived or setTimeout ends the exchange with a final status.
 * getTimerInfo formats every send time and, once a reply time is set, the milliseconds since the
 * first send.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@GwtIncompatible
public class Msg {

    private static final String FORMAT = "{0,time,HH:mm:ss.SSS}";

    protected final static Logger LOGGER = Logger.getLogger(SNMPConstants.LOGGER_NAME);

    public enum Reason {

        NORMAL,
        EXCEPTION_ON_RECEIVING_HANDSHAKE_MESSAGE,
        HANDSHAKE_TIMED_OUT,
        REPORT_PDU_RECEIVED
    }

    public enum Status {

        QUEUED, TRANSMITTED, RECEIVED, TIMEOUT, WAIT_FOR_REPORT
    }
    private MessageFormat formatter;
    private Reason reason;
    Status status;

    private InetSocketAddress destinationAddress;
    private Message sendMessage;
    private Message receivedMsg;

    Throwable possibleException;
    List<Long> sendTimeList = new ArrayList<Long>();
    Long receivedTime;
    int retries = -1;
    boolean handshakeMessage = false;

    private static final int INITIAL_TIMEOUT = 2000;
    int currentTimeout = -1;

    public Msg(Message sendMsg, InetSocketAddress destinationAddress) {
        // Defaults to a 2000 ms first timeout and 3 retries.
        this(sendMsg, destinationAddress, INITIAL_TIMEOUT, 3);
    }

    public Msg(Message sendMessage, InetSocketAddress destinationAddress, int timeout, int retries) {
        this.sendMessage = sendMessage;
        this.destinationAddress = destinationAddress;
        status = Status.QUEUED;
        currentTimeout = timeout;
        this.retries = retries;
    }

    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * @return the sendMessage
     */
    public Message getSendMessage() {
        return sendMessage;
    }

    /**
     * @return the receivedMsg
     */
    public Message getReceivedMsg() {
        return receivedMsg;
    }

    void setReceivedMsg(Message receivedMsg) {
        this.receivedMsg = receivedMsg;
    }

    public Reason getReason() {
        return reason;
    }

    void setId(int id) {
        // Writes the same id into the PDU request id and, for version 3 messages, the message id,
        // so both identifiers stay equal.
        sendMessage.getNonTrapPDU().setRequestId(id);
        if (sendMessage instanceof MessageV3) {
            ((MessageV3) sendMessage).setMsgID(id);
        }
    }

    boolean isTransmitted() {
        return status == Status.TRANSMITTED;
    }

    void setReceived() {
        this.status = Status.RECEIVED;
        receivedTime = System.currentTimeMillis();
    }

    boolean hasRetries() {
        return retries > 0;
    }

    void setNewTimeout() {
        // Each call doubles the wait, so the defaults give 2000, then 4000, then 8000 ms.
        currentTimeout = currentTimeout * 2;
    }

    /**
     *
     * @param currentTime
     * @return null if the message is not transmitted, otherwise the milliseconds to timeout
     */
    synchronized Integer getTimeout(long currentTime) {
        Integer timeout = null;
        if (isTransmitted()) {
            // Example: with a 2000 ms timeout and a send at 10,000, a time of 11,500 gives 500 ms
            // left. A time of 12,500 gives 1, because the result never drops below 1. A current
            // time earlier than the send time also gives 1.
            final int diffTime = (int) (currentTime - getCurrentSendTime());
            if (diffTime < 0) {
                timeout = 1;
            } else {
                int t = currentTimeout - diffTime;
                timeout = (t > 0 ? t : 1);
            }
        }
        LOGGER.log(Level.FINEST, "CurrentTime: {0}, Timeout: {1}", new Object[]{currentTime, timeout});
        return timeout;
    }

    synchronized Boolean isTimeExceeded(long currentTime) {
        if (!isTransmitted()) {
            return false;
        } else {
            // The comparison is strict, so a time exactly at send time plus timeout does not count
            // as exceeded yet.
            return getCurrentSendTime() + currentTimeout < currentTime;
        }
    }

    private long getCurrentSendTime() {
        // Needs at least one recorded send time; with an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        return sendTimeList.get(sendTimeList.size() - 1);
    }

    void addSendTime() {
        sendTimeList.add(System.currentTimeMillis());
    }

    void setTimeout(Reason reason) {
        status = Status.TIMEOUT;
        this.reason = reason;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("OutstandingMessage: Address: " + destinationAddress + getTimerInfo());
        sb.append("\nSendMsg:\n").append(sendMessage).
                append("\nReceivedMsg:\n").append(receivedMsg);
        return sb.toString();
    }

    public String getTimerInfo() {
        final StringBuffer sb = new StringBuffer("SendTime");
        Long first = null;
        for (final long l : sendTimeList) {
            sb.append(" ");
            final Date date = new Date();
            final Object[] args = new Object[1];
            if (first == null) {
                first = l;
            }
            date.setTime(l);
            args[0] = date;
            // A new formatter is built for each send time, and the field keeps only the last one.
            formatter = new MessageFormat(FORMAT);
            formatter.format(args, sb, null);
        }
        if (receivedTime != null) {
            // The duration counts from the first send, not the latest retry, so it includes every
            // timeout that passed before the reply.
            sb.append(", duraction(msec): ").append(receivedTime - first);
        }
        return sb.toString();
    }
}
