/*
 * Carries SNMP requests and replies for many destination addresses over one UDP socket, keeping
 * one session per destination address. addToQueue creates that session when a destination is first
 * seen: a v3 session with the USM credentials when the outgoing message is a MessageV3, a v1
 * session otherwise. The selector loop polls the same map through computeSelectionKey,
 * computeMinimumTimeout, checkTimeout, send and receive. Synchronizing on the channel keeps those
 * passes from racing with queuing from other threads. Received and timed-out messages arriving
 * through the AsyncListener methods are re-fired, one message per event, to this channel's own
 * listeners.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

@GwtIncompatible
class Channel implements AsyncListener {

    private final EventListenerList listenerList = new EventListenerList();

    protected final static Logger LOGGER = Logger.getLogger(SNMPConstants.LOGGER_NAME);

    /**
     * Cap on messages in flight over all sessions. hasAvailableSpace counts transmitted plus
     * queued messages, while computeSelectionKey stops writing once transmitted messages alone
     * reach it.
     */
    private static final int MAX_SIZE = 30;
    DatagramChannel channel;
    /**
     * Keyed by destination address, and replies are looked up by their source address, so a reply
     * from any other host or port finds no session.
     */
    private final Map<InetSocketAddress, Session> addressToConnectionMap = new HashMap<InetSocketAddress, Session>();

    /**
     * Non-blocking mode is required to register the socket with a Selector, which the selector
     * loop does on every pass.
     */
    Channel(final InetSocketAddress bindAddress) throws IOException {
        channel = DatagramChannel.open();
        channel.configureBlocking(false);
        channel.socket().bind(bindAddress);
        LOGGER.log(Level.FINE, "Blocking: {0}, Connected: {1}, Open: {2}, isRegistered: {3}, isBound: {4}", new Object[]{channel.isBlocking(), channel.isConnected(), channel.isOpen(), channel.isRegistered(), channel.socket().isBound()});

    }

    /**
     * Binds to a free ephemeral port (port 0) and stays in blocking mode, unlike the
     * selector-oriented constructor above.
     */
    public Channel() throws IOException {
        channel = DatagramChannel.open();
        channel.configureBlocking(true);
        channel.socket().bind(new InetSocketAddress(0));
        LOGGER.log(Level.FINE, "Blocking: {0}, Connected: {1}, Open: {2}, isRegistered: {3}, isBound: {4}", new Object[]{channel.isBlocking(), channel.isConnected(), channel.isOpen(), channel.isRegistered(), channel.socket().isBound()});

    }

    public void timeout(final Msg m) {
        fireMessageTimeout(new AsyncEvent(this, m));
    }

    public void msgReceived(final Msg m) {
        fireMessageReceived(new AsyncEvent(this, m));
    }

    protected void fireMessageReceived(AsyncEvent event) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener pairs in one array, so stepping back two at
        // a time notifies the most recently added listener first; a length-4 array visits index 2,
        // then 0.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AsyncListener.class) {
                ((AsyncListener) listeners[i + 1]).msgReceived(event);
            }
        }
    }

    protected void fireMessageTimeout(AsyncEvent event) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AsyncListener.class) {
                ((AsyncListener) listeners[i + 1]).msgTimedOut(event);
            }
        }
    }

    boolean hasAvailableSpace() {
        // Example: 25 transmitted plus 4 queued is 29, below 30, so true; one more queued message
        // makes it false.
        return countSendeddMessage() + countQueuedMessage() < MAX_SIZE;
    }

    private int countSendeddMessage() {
        return countMessage(Msg.Status.TRANSMITTED);
    }

    private synchronized int countMessage(Msg.Status status) {
        int count = 0;
        for (final Session session : addressToConnectionMap.values()) {
            count += session.countMessage(status);
        }
        return count;
    }

    void close() throws IOException {
        channel.close();
    }

    private int countQueuedMessage() {
        return countMessage(Msg.Status.QUEUED);
    }

    public void addAsyncListener(final AsyncListener l) {
        listenerList.add(AsyncListener.class, l);
    }

    public void removeAsyncListener(final AsyncListener l) {
        listenerList.remove(AsyncListener.class, l);
    }

    /**
     * True when a session already exists for the address; the handler uses this to keep every
     * message for one destination on the same channel.
     */
    synchronized boolean manageAddress(InetSocketAddress address) {
        return (addressToConnectionMap.get(address) != null);
    }

    /**
     * Compute the smallest remaining timeout of all sessions.
     *
     * @param currentTimeMillis
     * @return null if no session has a pending timeout
     */
    synchronized Integer computeMinimumTimeout(final Long currentTimeMillis) {
        Integer timeout = null;
        for (final Session con : addressToConnectionMap.values()) {
            final Integer t = con.computeMinimumTimeout(currentTimeMillis);
            if (t != null) {
                // Null-safe minimum: sessions reporting 500, null and 200 give 200; if every
                // session reports null the result stays null.
                timeout = (timeout == null ? t : Math.min(timeout, t));
            }
        }
        LOGGER.log(Level.FINEST, "timeout: {0}", timeout);
        return timeout;
    }

    synchronized int computeSelectionKey() {
        int selKey = 0;
        for (final Session con : addressToConnectionMap.values()) {
            // The union of each session's read and write interest.
            selKey |= con.computeSelectionKey();
        }
        // With 30 transmitted messages, write interest is dropped even if sessions have queued
        // work, while read interest stays so replies can free slots.
        if (countSendeddMessage() >= MAX_SIZE) {
            selKey &= ~SelectionKey.OP_WRITE;
        }
        return selKey;
    }

    synchronized void checkTimeout() {
        // One timestamp for all sessions so every message is judged against the same instant.
        final long currentTimeMillis = System.currentTimeMillis();
        for (final Session con : addressToConnectionMap.values()) {
            con.checkTimeout(currentTimeMillis);
        }
    }

    synchronized void addToQueue(final Msg msg) {
        Session connection = addressToConnectionMap.get(msg.getDestinationAddress());
        if (connection == null) {
            // The protocol version and credentials of the first message to an address fix the
            // session type; later messages reuse it as is.
            if (msg.getSendMessage() instanceof MessageV3) {
                final MessageV3 v3Msg = (MessageV3) msg.getSendMessage();
                connection = new SessionV3(msg.getDestinationAddress(), v3Msg.getUSM().getAuthentication(), v3Msg.getUSM().getAuthenticationPassword(), v3Msg.getUSM().getPrivacyPassword(), this);
            } else {
                connection = new SessionV1(msg.getDestinationAddress(), this);
            }
            addressToConnectionMap.put(msg.getDestinationAddress(), connection);

        }
        connection.addToQueue(msg);
    }

    protected final Session getSession(final InetSocketAddress address) {
        return addressToConnectionMap.get(address);
    }

    synchronized void receive() throws IOException, SnmpException {
        // 65507 is the largest UDP payload over IPv4, so one datagram always fits.
        ByteBuffer dst = ByteBuffer.allocate(65507);
        final InetSocketAddress address = (InetSocketAddress) channel.receive(dst);
        LOGGER.log(Level.FINE, "received from: {0}, Bytes: {1}", new Object[]{address, dst.position()});
        // A non-blocking receive returns null when no datagram is waiting.
        if (address == null) {
            LOGGER.warning("Adress is NULL!!!!");
            return;
        }
        // The buffer is not flipped, so position is the byte count; only those bytes are copied
        // out.
        byte[] data = new byte[dst.position()];
        System.arraycopy(dst.array(), 0, data, 0, dst.position());
        final Session session = addressToConnectionMap.get(address);
        // Datagrams from an address with no session are logged and dropped.
        if (session == null) {
            LOGGER.log(Level.WARNING, "No session for address: {0}", address);
            return;
        }
        session.receive(data);
    }

    synchronized void send() throws SnmpException, IOException {
        for (final Session session : addressToConnectionMap.values()) {
            if (session.hasQueuedMessages()) {
                session.send(channel);
            }
        }
    }

    /**
     * If the channel is already registered with this selector, its interest set is replaced with
     * ops instead of adding a second key.
     */
    void register(Selector selector, int ops) throws ClosedChannelException {
        channel.register(selector, ops);
    }

    /**
     * Unwraps the first message and re-fires it with this channel as the event source.
     */
    public void msgReceived(AsyncEvent e) {
        msgReceived(e.getFirstMsg());
    }

    public void msgTimedOut(AsyncEvent e) {
        timeout(e.getFirstMsg());
    }

}
