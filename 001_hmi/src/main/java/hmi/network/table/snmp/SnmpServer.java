/*
 * Serves a fixed set of MIB tables over SNMP, either as native UDP or tunnelled in HTTP. The
 * constructor converts the tables once into ServerTables. Every worker later builds its own
 * SnmpNativeResponderModel over that shared list and registers USM users from the usmUserEntry
 * table with the supplied password. startUDP binds a datagram channel and runs one responder
 * thread. startHTTP opens a listening socket whose Acceptor thread spawns one worker thread per
 * accepted connection. All threads run in one ThreadGroup, which stop interrupts before closing
 * the HTTP listening sockets.
 */
package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.AllCharacteristic;
import hmi.network.http.tunnel.HttpServerChannel;
import hmi.network.mib.Mib;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.ServerChannel;
import hmi.network.snmp.SnmpException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SnmpServer starting a SNMP Server on this coded mib data
 */
@GwtIncompatible
public class SnmpServer
{
    /**
     * Built once in the constructor and shared by every responder model created afterwards.
     */
    private final List<ServerTable> tableList;
    /**
     * Parent of the UDP, acceptor and per-connection threads, so stop can interrupt them together.
     */
    private final ThreadGroup group = new ThreadGroup("SnmpServer");
    /**
     * Holds only the listening sockets opened by startHTTP, for stop to close.
     */
    private final List<ServerSocket> serverSockets = new ArrayList<>();

    private final static Logger LOGGER = Logger.getLogger("MibTable.Snmp.Server");

    /**
     * With this set to true, startUDP takes the DatagramChannel path with the selector-based
     * server channel.
     */
    private static final boolean USE_SELECTOR = true;

    public SnmpServer(final Mib mib, List<MibTable> tableList)
    {
        List<ServerTable> serverTableList = new ArrayList<>();
        tableList.forEach((table) -> serverTableList.add(ServerTable.morphInto(mib, table)));
        this.tableList = serverTableList;
    }

    /**
     * Runs one native SNMP responder on a bound UDP socket or channel. The constructors register
     * the USM users before the thread is started, so the model already holds them when the channel
     * runs.
     */
    private class UDPWorker implements Runnable
    {
        private final DatagramSocket socket;
        private final ServerChannel channel;

        private UDPWorker(final DatagramSocket s, String authAndPrivPassword) throws SnmpException
        {
            this.socket = s;
            SnmpNativeResponderModel model = new SnmpNativeResponderModel(tableList);
            this.channel = new SnmpNativeServerChannel(model, socket);
            setupUSM(model, authAndPrivPassword);
        }

        private UDPWorker(final DatagramChannel c, String authAndPrivPassword) throws IOException, SnmpException
        {
            this.socket = c.socket();
            SnmpNativeResponderModel model = new SnmpNativeResponderModel(tableList);
            this.channel = new SnmpNativeSelectorServerChannel(model, c);
            setupUSM(model, authAndPrivPassword);
        }

        @Override
        public void run()
        {
            LOGGER.log(Level.FINE, "Start native responder channel with local port: {0}", socket.getLocalPort());
            channel.run();
        }
    }

    /**
     * Accepts new connections from clients and spawns an HTTP worker thread for each of them
     */
    private class Acceptor implements Runnable
    {
        private final ServerSocket serverSocket;
        private final String authAndPrivPassword;

        private Acceptor(final ServerSocket serverSocket, String authAndPrivPassword)
        {
            this.serverSocket = serverSocket;
            this.authAndPrivPassword = authAndPrivPassword;
        }

        @Override
        public void run()
        {
            Socket socket;
            for (;;)
            {
                try
                {
                    socket = serverSocket.accept();

                    LOGGER.log(Level.FINE, "Got connection request on: {0}", serverSocket.getLocalPort());
                    // Each connection gets its own responder model and USM users over the shared
                    // table list.
                    final HTTPWorker worker = new HTTPWorker(socket, new SnmpNativeResponderModel(tableList), authAndPrivPassword);

                    final Thread t = new Thread(group, worker);

                    t.setName("SnmpServer.Channel on: Local: " + socket.getLocalSocketAddress() + ", Remote: " + socket.getInetAddress() + ":" + socket.getLocalPort());
                    t.start();

                }
                catch (final IOException | SnmpException ex)
                {
                    // Reached on any IOException, including the one accept throws once stop closes
                    // the socket, and also when setupUSM fails for a new connection; either way
                    // this acceptor takes no further clients.
                    System.out.println("Acceptor finished (caught IO exception), Local: " + serverSocket.getLocalSocketAddress());
                    break;
                }
            }
        }
    }

    private class HTTPWorker implements Runnable
    {
        private final HttpServerChannel channel;

        HTTPWorker(final Socket socket, SnmpNativeResponderModel model, final String authAndPrivPassword) throws IOException, SnmpException
        {
            // The model answers the SNMP requests read from the socket streams. The authenticator
            // set as pre-processor handles the login URI first, with its default empty device type
            // and version.
            this.channel = new HttpServerChannel(model, socket.getInputStream(), socket.getOutputStream());
            setupUSM(model, authAndPrivPassword);
            channel.setPreProcessor(new SnmpOverHttpServerAuthenticator());
        }

        @Override
        public void run()
        {
            channel.run();
        }
    }

    /**
     * Returns the port actually bound. With port 0 the system picks a free port, so
     * startUDP(password) reports that chosen number. The responder thread is already started when
     * this returns.
     */
    public int startUDP(final int port, String authAndPrivPassword) throws IOException, SnmpException
    {
        if (USE_SELECTOR)
        {
            return startInternalUDP(openChannel(port), authAndPrivPassword);
        }
        else
        {
            return startInternalUDP(openDatagramSocket(port), authAndPrivPassword);
        }
    }

    public int startUDP(String authAndPrivPassword) throws SnmpException, IOException
    {
        return startUDP(0, authAndPrivPassword);
    }

    private DatagramChannel openChannel(final int port) throws IOException, SocketException
    {
        final DatagramChannel c = DatagramChannel.open();
        // An InetSocketAddress with only a port binds the channel's socket to the wildcard
        // address.
        c.socket().bind(new InetSocketAddress(port));
        return c;
    }

    private DatagramSocket openDatagramSocket(final int port) throws IOException, SocketException
    {
        final DatagramSocket c = new DatagramSocket();
        c.bind(new InetSocketAddress(port));
        return c;
    }

    private int startInternalUDP(final DatagramSocket socket, String authAndPrivPassword) throws SnmpException
    {
        new Thread(group, new UDPWorker(socket, authAndPrivPassword), "SnmpServer.Socket-UDP-Worker bind local to: " + socket.getLocalSocketAddress()).start();
        return socket.getLocalPort();
    }

    private int startInternalUDP(final DatagramChannel channel, String authAndPrivPassword) throws IOException, SnmpException
    {
        new Thread(group, new UDPWorker(channel, authAndPrivPassword), "SnmpServer.Channel-UPD-Worker bind local to: " + channel.socket().getLocalSocketAddress()).start();
        return channel.socket().getLocalPort();
    }

    /**
     * Start listening on a given local port, returns after starting a acceptor to listen on that port.
     * 
     * @param port port to listen on
     * @throws IOException
     */
    public void startHTTP(final int port, String authAndPrivPassword) throws IOException
    {
        ServerSocket serverSocket = new ServerSocket(port);
        // Recorded so stop can close it, which ends this acceptor's accept loop.
        serverSockets.add(serverSocket);
        Thread t = new Thread(group, new Acceptor(serverSocket, authAndPrivPassword));
        t.setName("SnmpServer.HTTPAcceptor on: Local: " + port);
        t.start();
    }

    /**
     * Stops all acceptors (closing their server sockets ends a blocked accept)
     * 
     */
    public void stop()
    {
        // Interrupts every thread still in the group before the listening sockets are closed one
        // by one.
        group.interrupt();
        for (ServerSocket serverSocket : serverSockets)
        {
            try
            {
                serverSocket.close();
            }
            catch (final IOException ex)
            {
                // A socket that fails to close is only logged, so the remaining sockets are still
                // closed.
                LOGGER.log(Level.FINE, "Cannot close the server socket", ex);
            }
        }
    }

    /**
     * If the model has a usmUserEntry table, each row becomes a User with that row's engine ID,
     * name, and auth and priv protocols. The same password bytes, in the platform default charset,
     * serve as both the auth and the priv secret. Without the table no users are added.
     * authAndPrivPassword must be non-null when rows exist, since getBytes is called on it.
     */
    private void setupUSM(SnmpNativeResponderModel model, final String authAndPrivPassword) throws SnmpException, AttributeNotDefinedException
    {
        ServerTable usmTable = model.getTable("usmUserEntry");
        if (usmTable != null)
        {
            List<MibTableEntry> l = usmTable.getSourceTable().getEntryList(AllCharacteristic.INSTANCE);
            for (MibTableEntry entry : l)
            {
                model.addUser(new SnmpNativeResponderModel.User(entry.getOctetStringValue("usmUserEngineID"), entry.getOctetStringValue("usmUserName"), entry
                        .getObjectIdentifierValue("usmUserAuthProtocol"), authAndPrivPassword.getBytes(), entry.getObjectIdentifierValue("usmUserPrivProtocol"), authAndPrivPassword
                        .getBytes()));
            }
        }
    }
}
