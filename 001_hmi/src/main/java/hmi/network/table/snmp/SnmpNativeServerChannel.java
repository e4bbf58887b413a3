package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.ServerChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * Receives SNMP requests on a datagram socket and sends each answer to the sender of the request.
 */
@GwtIncompatible
public class SnmpNativeServerChannel extends ServerChannel
{
    private static final int MAX_DATAGRAM_SIZE = 65535;

    private final DatagramSocket socket;

    private SocketAddress requester;

    /**
     * @param model the model that answers the requests
     * @param socket the bound socket
     */
    public SnmpNativeServerChannel(SnmpNativeResponderModel model, DatagramSocket socket)
    {
        super(model);
        this.socket = socket;
    }

    @Override
    protected MibMessage receive() throws IOException
    {
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
        socket.receive(packet);
        requester = packet.getSocketAddress();
        final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        return () -> data;
    }

    @Override
    public void send(MibMessage m) throws IOException
    {
        byte[] data = m.getData();
        socket.send(new DatagramPacket(data, data.length, requester));
    }

    @Override
    public void destroy()
    {
        socket.close();
    }
}
