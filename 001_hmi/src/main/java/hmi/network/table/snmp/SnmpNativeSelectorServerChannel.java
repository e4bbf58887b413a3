package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.ServerChannel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;

/**
 * Receives SNMP requests on a non-blocking datagram channel with a selector and sends each answer to the sender of the request.
 * Interrupting the thread that runs the channel ends it.
 */
@GwtIncompatible
public class SnmpNativeSelectorServerChannel extends ServerChannel
{
    private static final int MAX_DATAGRAM_SIZE = 65535;

    private final DatagramChannel channel;

    private final Selector selector;

    private final ByteBuffer buffer = ByteBuffer.allocate(MAX_DATAGRAM_SIZE);

    private SocketAddress requester;

    /**
     * @param model the model that answers the requests
     * @param channel the bound channel
     * @throws IOException if the selector cannot be opened
     */
    public SnmpNativeSelectorServerChannel(SnmpNativeResponderModel model, DatagramChannel channel) throws IOException
    {
        super(model);
        this.channel = channel;
        selector = Selector.open();
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Override
    protected MibMessage receive() throws IOException
    {
        while (true)
        {
            selector.select();
            selector.selectedKeys().clear();
            if (Thread.currentThread().isInterrupted())
            {
                destroy();
                throw new InterruptedIOException("SNMP server channel stopped");
            }
            buffer.clear();
            requester = channel.receive(buffer);
            if (requester != null)
            {
                final byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
                return () -> data;
            }
        }
    }

    @Override
    public void send(MibMessage m) throws IOException
    {
        channel.send(ByteBuffer.wrap(m.getData()), requester);
    }

    @Override
    public void destroy() throws IOException
    {
        selector.close();
        channel.close();
    }
}
