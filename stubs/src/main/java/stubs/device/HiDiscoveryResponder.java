/*
 * Stand-in for HiDiscovery v2 devices: answers the scan, blink and set requests of
 * hmi.network.hidiscovery.v2.AbstractHiDiscoveryService (SNMPv2c PDUs on the multicast group of
 * HiDiscoveryV2Constants) for several simulated devices with the addresses 127.0.0.2, 127.0.0.3, ...
 * Each device keeps its fields, answers from its own address, unicast to the request's source.
 */
package stubs.device;

import static hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants.*;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins the HiDiscovery group on one network interface and answers for its simulated devices.
 */
public class HiDiscoveryResponder implements AutoCloseable {
  private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");
  /** The requester opens its receive socket 100 ms after sending. */
  private static final int REPLY_DELAY_MSEC = 300;
  private static final String[] SOFTWARE_VERSIONS = {"HiOS-2A-09.0.00", "L2P-09.0.00", "HiSecOS-03.3.00"};
  private static final Integer32 TRUE = Integer32.valueOf(1);
  private static final Integer32 FALSE = Integer32.valueOf(2);

  private final MulticastSocket socket;
  private final List<Device> devices = new ArrayList<>();
  private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();

  /**
   * Starts answering.
   *
   * @param networkInterface the interface to join the group on
   * @param count the number of devices, at 127.0.0.2 and up
   * @throws IOException if a socket cannot be opened
   */
  public HiDiscoveryResponder(NetworkInterface networkInterface, int count) throws IOException {
    for (int i = 1; i <= count; i++) {
      devices.add(new Device(i));
    }
    socket = new MulticastSocket(PORT);
    socket.joinGroup(MULTICAST_SOCKET_ADDRESS, networkInterface);
    new Thread(this::receive, "HiDiscoveryResponder").start();
    LOGGER.log(Level.INFO, "HiDiscovery responder with {0} devices on {1}", new Object[] {count, networkInterface.getName()});
  }

  private void receive() {
    while (!socket.isClosed()) {
      DatagramPacket request = new DatagramPacket(new byte[8192], 8192);
      try {
        socket.receive(request);
        Message message = Message.parseCodedData(request.getData(), request.getLength());
        if (!(message instanceof MessageV2c) || !COMMUNITY.equals(((MessageV2c) message).getCommunity())) {
          continue;
        }
        for (Device device : devices) {
          NonTrapPDU answer = device.answer(message.getNonTrapPDU());
          if (answer != null) {
            MessageV2c reply = new MessageV2c(answer);
            reply.setCommunity(COMMUNITY);
            byte[] data = reply.toCodedByteBuffer();
            SocketAddress to = request.getSocketAddress();
            replies.schedule(() -> device.send(data, to), REPLY_DELAY_MSEC, TimeUnit.MILLISECONDS);
          }
        }
      } catch (SnmpException ex) {
        LOGGER.log(Level.INFO, "cannot decode a request", ex);
      } catch (IOException ex) {
        LOGGER.log(Level.FINE, "receive ended", ex);
      }
    }
  }

  @Override
  public void close() {
    socket.close();
    replies.shutdownNow();
    devices.forEach(device -> device.socket.close());
  }

  /** One simulated device: its fields and the socket it answers from. */
  private static final class Device {
    private final Map<Oid, ASN1Class> fields = new HashMap<>();
    private final DatagramSocket socket;

    Device(int no) throws IOException {
      byte[] address = {127, 0, 0, (byte) (no + 1)};
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(address), 0));
      java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("device stand-in " + no).getBytes(StandardCharsets.UTF_8));
      fields.put(UUID, new OctetString(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
          .putLong(uuid.getLeastSignificantBits()).array()));
      fields.put(MAC_ADDRESS, new OctetString(new byte[] {2, 0, 0, 0, 0, (byte) no}));
      fields.put(IP_ADDRESS_TYPE, Integer32.valueOf(1));
      fields.put(IP_ADDRESS, new OctetString(address));
      fields.put(IP_ADDRESS_PREFIX_LENGTH, Gauge.valueOf(8));
      fields.put(GW_IP_ADDRESS_TYPE, Integer32.valueOf(1));
      fields.put(GW_IP_ADDRESS, new OctetString(new byte[] {127, 0, 0, 1}));
      fields.put(IPV6_LINK_LOCAL_ADDRESS, new OctetString(new byte[] {(byte) 0xfe, (byte) 0x80, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, (byte) 0xff, (byte) 0xfe, 0, 0, (byte) no}));
      fields.put(NETWORK_CONFIGURATION_PROTOCOL, Integer32.valueOf(1));
      fields.put(DESCRIPTION, OctetString.valueOf("Device stand-in " + no));
      fields.put(SOFTWARE_VERSION, OctetString.valueOf(SOFTWARE_VERSIONS[(no - 1) % SOFTWARE_VERSIONS.length]));
      fields.put(SYS_NAME, OctetString.valueOf("stand-in-" + no));
      fields.put(RW_MODE, TRUE);
      fields.put(BLINKING, FALSE);
      fields.put(INTF_TYPE, Integer32.valueOf(3));
      fields.put(FPC, TRUE);
    }

    /**
     * @return the response, or {@code null} if this device does not answer the request
     */
    NonTrapPDU answer(NonTrapPDU request) {
      NonTrapPDU response = new NonTrapPDU(162);
      response.setRequestId(request.getRequestId());
      if (request.getType() == 163) {
        // a set is for the device whose uuid it carries
        if (request.getVarBindList().stream().noneMatch(vb -> vb.getName().equals(UUID) && vb.getValue().equals(fields.get(UUID)))) {
          return null;
        }
        request.getVarBindList().forEach(vb -> fields.put(vb.getName(), vb.getValue()));
      } else if (request.getType() != 160) {
        return null;
      }
      for (VarBind vb : request.getVarBindList()) {
        VarBind answer = new VarBind(vb.getName());
        answer.setValue(fields.getOrDefault(vb.getName(), NoSuchObject.INSTANCE));
        response.addVarBind(answer);
      }
      return response;
    }

    void send(byte[] data, SocketAddress to) {
      try {
        socket.send(new DatagramPacket(data, data.length, to));
      } catch (IOException ex) {
        LOGGER.log(Level.WARNING, "cannot answer " + to, ex);
      }
    }
  }
}
