/*
 * Sends one request datagram to the discovery multicast group on the given interface and collects
 * the replies, repeating once per retry on a background thread. In each attempt, sendPacket sends
 * from a new multicast socket, notes its local port and closes it. It then binds a plain socket to
 * that port, and a Receiver thread reads replies for the timeout. All attempts share one map keyed
 * by sender address, so each responder is reported once and the handler runs only for its first
 * packet. The future completes with the map's values after the last attempt.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task of {@link NetworkServiceDatagram} is to send a request packet to the multicast group given by
 * {@link HiDiscoveryV2Constants#MULTICAST_SOCKET_ADDRESS} on its local {@link #nf} and having {@link #timeout} as the
 * time the sender should wait for response packets.
 *
 */
public class NetworkServiceDatagram extends AbstractHiDiscoveryService {
  private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

  private static final int DATAGRAM_LENGTH = 8192;
  private final NetworkInterface nf;
  /**
   * With zero or a negative count the loop never runs and the future yields an empty collection.
   */
  private int retries = 1;
  /**
   * Milliseconds; used both as the send socket's read timeout and as how long each attempt
   * listens.
   */
  private final int timeout;

  /**
   * Pause in milliseconds between closing the send socket and binding the receive socket to the
   * same port.
   */
  private static final int SLEEP_SEND_RECEIVE_MSEC = 100;

  /**
   * Constructor.
   *
   * @param nf the {@link NetworkInterface}
   * @param timeout the timeout to wait for a response
   * @throws IOException
   */
  public NetworkServiceDatagram(NetworkInterface nf, int timeout) throws IOException {
    this.nf = nf;
    this.timeout = timeout;
  }

  /**
   * Constructor.
   *
   * @param nf the {@link NetworkInterface}
   * @param timeout the timeout to wait for a response
   * @param retries the number of retries
   * @throws IOException
   */
  public NetworkServiceDatagram(NetworkInterface nf, int timeout, int retries) throws IOException {
    this(nf, timeout);
    this.retries = retries;
  }

  @Override
  protected CompletableFuture<Collection<DatagramPacket>> sendPacket(DatagramPacket packet, Optional<Consumer<DatagramPacket>> responseHandler) {
    return CompletableFuture.supplyAsync(() -> {
      Map<SocketAddress, DatagramPacket> received = new ConcurrentHashMap<>();
      for (int i = 0; i < retries; i++) {
        MulticastSocket sendSocket = null;
        DatagramSocket recSocket = null;
        try {
          sendSocket = new MulticastSocket();
          // Lets the request cross up to 64 router hops.
          sendSocket.setTimeToLive(64);
          sendSocket.setSoTimeout(timeout);
          sendSocket.setNetworkInterface(nf);
          sendSocket.joinGroup(HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS, nf);
          LOGGER.log(Level.INFO,
                     "Creating multicast socket, socket is {0} with local address: {1} resuse address is: {2} receive buffer size is: {3} on interface: {4}",
                     new Object[] {sendSocket.isBound() ? "bound" : "not bound",
                                   sendSocket.getLocalSocketAddress(),
                                   sendSocket.getReuseAddress(),
                                   sendSocket.getReceiveBufferSize(),
                                   sendSocket.getNetworkInterface()});

          sendSocket.send(packet);
          // Read before close, because a closed socket reports -1 and the receive socket must bind
          // to this exact port.
          int localPort = sendSocket.getLocalPort();
          sendSocket.leaveGroup(HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS, nf);
          sendSocket.close();
          Thread.sleep(SLEEP_SEND_RECEIVE_MSEC);
          // responses arrive on the port the request was sent from
          recSocket = new DatagramSocket(localPort);
          LOGGER.log(Level.INFO,
                     "Creating receiver socket, bound to local address: {0} receive buffer size is: {1}",
                     new Object[] {recSocket.getLocalSocketAddress(),
                                   recSocket.getReceiveBufferSize()});

          Thread receiver = new Thread(new Receiver(recSocket, responseHandler, received));
          receiver.start();
          // Each attempt listens for exactly timeout milliseconds, with no early return when
          // replies arrive. The receiver actually ends when finally closes recSocket, which makes
          // its blocked receive throw.
          Thread.sleep(timeout);
          receiver.interrupt();
        } catch (IOException ex) {
          LOGGER.log(Level.WARNING, "caught IOException while receiving", ex);
        } catch (InterruptedException ex) {
          LOGGER.log(Level.SEVERE, null, ex);
        } finally {
          // Closing an already closed socket does nothing; this covers an exception thrown before
          // the close above.
          if (sendSocket != null) {
            sendSocket.close();
          }
          if (recSocket != null) {
            recSocket.close();
          }
        }
      }
      // Holds one packet per sender, the latest one received across all attempts.
      return received.values();
    });
  }

  /**
   * Allocates a fresh 8192-byte buffer per receive so stored packets are not overwritten by later
   * ones.
   */
  static class Receiver implements Runnable {
    private final DatagramSocket recSocket;
    private final Optional<Consumer<DatagramPacket>> responseHandler;
    private final Map<SocketAddress, DatagramPacket> receivedDatagrams;

    public Receiver(DatagramSocket recSocket, Optional<Consumer<DatagramPacket>> responseHandler, Map<SocketAddress, DatagramPacket> receivedDatagrams) {
      this.recSocket = recSocket;
      this.responseHandler = responseHandler;
      this.receivedDatagrams = receivedDatagrams;
    }

    @Override
    public void run() {
      int no = 1;
      // runs until the socket is closed
      while (true) {
        DatagramPacket responseBuffer = new DatagramPacket(new byte[DATAGRAM_LENGTH], DATAGRAM_LENGTH);
        try {
          recSocket.receive(responseBuffer);
          LOGGER.log(Level.FINE, "{0}. Data received from: {1}", new Object[] {no, responseBuffer.getSocketAddress()});
          // A repeat sender replaces its stored packet, but the handler is not called again.
          DatagramPacket previous = receivedDatagrams.put(responseBuffer.getSocketAddress(), responseBuffer);
          if (previous == null) {
            responseHandler.ifPresent(x -> x.accept(responseBuffer));
          }
          no++;
        } catch (IOException ex) {
          // Any IOException, including the one raised when the socket is closed, ends the loop.
          break;
        }
      }
    }
  }

}
