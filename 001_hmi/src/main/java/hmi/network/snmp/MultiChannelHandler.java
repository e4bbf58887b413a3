/*
 * Spreads SNMP requests over one or more channels and drives them all from one daemon selector
 * thread. addToQueue picks a channel, queues the message and wakes the selector. Each loop pass
 * then waits up to the nearest message timeout, reads and writes ready channels, delivers buffered
 * results, checks timeouts and re-registers each channel with its recomputed interest set.
 * Channels this class creates report received and timed-out messages back here; they are buffered
 * in processedMessages and handed to listeners in batches, after every pass or every notifyPeriod
 * milliseconds. shutdown closes the channels, which ends the loop.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

@GwtIncompatible
public class MultiChannelHandler implements AsyncListener {

    /**
     * Milliseconds between batched callbacks; -1 delivers after every loop pass.
     */
    private int notifyPeriod = 2000;

    private static final Logger LOGGER = Logger.getLogger(SNMPConstants.LOGGER_NAME);

    private final EventListenerList listenerList = new EventListenerList();
    private final Thread selectorThread;
    private final Selector selector;
    private final Channel[] channel;
    /**
     * Written by the channel callbacks and drained by sendCallback; every access synchronizes on
     * the list itself.
     */
    private final List<Msg> processedMessages = new LinkedList<Msg>();
    /**
     * The selector thread runs in this group so shutdown can check whether it has stopped.
     */
    private final ThreadGroup group = new ThreadGroup("SNMP-Channel");

    public MultiChannelHandler(final int channelCount, int notifyPeriod) throws IOException {
        this(channelCount, null, notifyPeriod);
    }

    MultiChannelHandler(final Channel channel, int notifyPeriod) throws IOException {
        this(null, channel, notifyPeriod);
    }

    /**
     * Only one of channelCount and channel is used. Channels created here bind to ephemeral ports
     * and report to this handler; a channel passed in is not given this handler as a listener
     * here.
     */
    MultiChannelHandler(Integer channelCount, Channel channel, int notifyPeriod) throws IOException {
        selector = Selector.open();
        this.notifyPeriod = notifyPeriod;
        if (channelCount != null) {
            this.channel = new Channel[channelCount];
            for (int i = 0; i < channelCount; i++) {
                this.channel[i] = new Channel(new InetSocketAddress(0));
                this.channel[i].addAsyncListener(this);
            }
        } else {
            this.channel = new Channel[]{channel};
        }
        // The thread starts at once, before any channel is registered; channels first join the
        // selector through register at the end of a pass.
        selectorThread = new Thread(group, new SelectorThread(), "Selector-Thread");
        selectorThread.setDaemon(true);
        selectorThread.start();
    }

    public void addToQueue(final Message msgToSend, final InetSocketAddress address) {
        addToQueue(new Msg(msgToSend, address), address);
    }

    public void addToQueue(final Message msgToSend, final InetSocketAddress address, int timeout, int retries) {
        addToQueue(new Msg(msgToSend, address, timeout, retries), address);
    }

    private void addToQueue(final Msg msgToSend, final InetSocketAddress address) {
        // A destination that already has a session stays on that channel.
        Channel usedChannel = getChannel(address);
        if (usedChannel == null) {
            // Otherwise the first channel with space wins; with three channels where the first two
            // are full, the third is used. If all are full the first channel takes it anyway, over
            // its cap.
            usedChannel = channel[0];
            for (final Channel c : channel) {
                if (c.hasAvailableSpace()) {
                    usedChannel = c;
                    break;
                }
            }
        }
        usedChannel.addToQueue(msgToSend);
        // The loop may be blocked in select(0) with no write interest registered; waking it lets
        // the pass finish and re-register so the new message gets OP_WRITE.
        selector.wakeup();
    }

    public void addAsyncListener(final AsyncListener l) {
        listenerList.add(AsyncListener.class, l);
    }

    public void removeAsyncListener(final AsyncListener l) {
        listenerList.remove(AsyncListener.class, l);
    }

    protected void fireMessageReceived(AsyncEvent event) {
        Object[] listeners = listenerList.getListenerList();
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

    private Channel getChannel(final InetSocketAddress address) {
        for (final Channel c : channel) {
            if (c.manageAddress(address)) {
                return c;
            }
        }
        return null;
    }

    private Channel getChannel(final SelectableChannel selectableChannel) {
        for (final Channel c : channel) {
            // Identity comparison against the wrapped DatagramChannel maps a selection key back to
            // its channel.
            if (c.channel == selectableChannel) {
                return c;
            }
        }
        return null;
    }

    private class SelectorThread implements Runnable {

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // A value of 0 makes select block until I/O is ready or wakeup is called.
                    final long minTimeout = computeMinimumTimeout();
                    LOGGER.log(Level.FINEST, "MinTimeout: {0}", minTimeout);
                    for (final SelectionKey key : selector.keys()) {
                        LOGGER.log(Level.FINEST, "interestOps: {0}", key.interestOps());
                    }
                    selector.select(minTimeout);
                    final Set<SelectionKey> keys = selector.selectedKeys();
                    LOGGER.log(Level.FINEST, "SelectionKeys: {0}", keys);
                    final Iterator<SelectionKey> it = keys.iterator();
                    while (it.hasNext()) {
                        final SelectionKey key = it.next();
                        // The selector never clears its selected set, so each key is removed here
                        // or it would be handled again on the next pass.
                        it.remove();
                        if (key.isReadable()) {
                            getChannel(key.channel()).receive();
                        }
                        if (key.isWritable()) {
                            getChannel(key.channel()).send();
                        }
                    }
                    if (notifyPeriod == -1) {
                        sendCallback();
                    } else {
                        // Example: with notifyPeriod 2000, a pass 2100 ms after the last delivery
                        // fires the callback and restarts the interval.
                        long diff = (System.currentTimeMillis() - startTime);
                        diff = Math.max(1, diff);  // keep the difference above zero
                        if (diff >= notifyPeriod) {
                            sendCallback();
                            startTime = System.currentTimeMillis();
                        }
                    }
                    // Timeouts are checked after delivery, and registration comes last so interest
                    // sets reflect statuses changed by this pass's sends, receives and timeout
                    // checks.
                    checkTimeout();
                    register();
                }
            } catch (ClosedChannelException ex) {
                LOGGER.log(Level.FINE, "Channel is closed");
            } catch (final Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception in selector thread, stop thread", ex);
            }
        }
    }

    private void checkTimeout() {
        for (final Channel c : channel) {
            c.checkTimeout();
        }
    }

    private void register() throws Exception {
        for (final Channel c : channel) {
            c.register(selector, c.computeSelectionKey());
        }
    }

    private long computeMinimumTimeout() {
        final long currentTimeMillis = System.currentTimeMillis();
        Long timeout = null;
        for (final Channel c : channel) {
            final Integer t = c.computeMinimumTimeout(currentTimeMillis);
            if (t != null) {
                // Example: channels reporting 300 and 120 ms give 120.
                timeout = (timeout == null ? t : Math.min(timeout, t));
            }
        }
        if (timeout == null) {
            // wake up to deliver processed messages instead of blocking until the next datagram
            synchronized (processedMessages) {
                // With nothing pending and no buffered results, 0 blocks indefinitely; otherwise
                // select returns within at least 1 ms so buffered results still get delivered,
                // e.g. 1 ms when notifyPeriod is -1.
                timeout = processedMessages.isEmpty() ? 0L : Math.max(1, notifyPeriod);
            }
        }
        return timeout;
    }

    private void sendCallback() {
        final AsyncEvent receivedEvent = new AsyncEvent(this);
        final AsyncEvent timeoutEvent = new AsyncEvent(this);
        synchronized (processedMessages) {
            final Iterator<Msg> it = processedMessages.iterator();
            while (it.hasNext()) {
                Msg msg = it.next();
                // Only received non-handshake messages and timed-out messages are batched and
                // removed; any other entry stays in the list.
                if (msg.status == Msg.Status.RECEIVED && !msg.handshakeMessage) {
                    receivedEvent.addMsg(msg);
                    it.remove();
                } else if (msg.status == Msg.Status.TIMEOUT) {
                    timeoutEvent.addMsg(msg);
                    it.remove();
                }
            }
            // Listeners run on the selector thread while holding the list lock, so a slow listener
            // delays all sending and receiving.
            if (receivedEvent.hasMsg()) {
                fireMessageReceived(receivedEvent);
            }
            if (timeoutEvent.hasMsg()) {
                fireMessageTimeout(timeoutEvent);
            }
        }
    }

    /**
     * Closing first makes the loop fail out. The 200 ms sleep gives the thread time to end before
     * the selector is closed and the group's active count is checked.
     */
    public void shutdown() throws IOException {
        for (final Channel channel1 : channel) {
            channel1.close();
        }
        if (selectorThread.isAlive()) {
            selectorThread.interrupt();
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        selector.close();
        // Throws if the selector thread, the only thread this class starts, has not finished after
        // the wait.
        if (group.activeCount() > 0) {
            throw new IOException("Cannot shutdown SNMP");
        }
    }

    /**
     * Only buffers the message; listeners see it when sendCallback runs.
     */
    @Override
    public void msgReceived(AsyncEvent e) {
        synchronized (processedMessages) {
            processedMessages.add(e.getFirstMsg());
        }
    }

    @Override
    public void msgTimedOut(AsyncEvent e) {
        synchronized (processedMessages) {
            processedMessages.add(e.getFirstMsg());
        }
    }
}
