package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.net.DatagramPacket;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * HiDiscovery v2 over SNMPv2c: a request is one PDU sent to the group
 * {@link HiDiscoveryV2Constants#MULTICAST_SOCKET_ADDRESS} with the community {@link HiDiscoveryV2Constants#COMMUNITY};
 * a scan is a get of {@link HiDiscoveryV2Constants#DEVICE_FIELDS}, blink and set are a set request holding the
 * uuid of the device. Every device answers with a response PDU of the same request id, one varbind per field.
 * How the packet travels is left to {@link #sendPacket(DatagramPacket, Optional)}.
 *
 */
public abstract class AbstractHiDiscoveryService implements HiDiscoveryService {
  private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

  private static final int GET = 160;
  private static final int RESPONSE = 162;
  private static final int SET = 163;
  private static final Random REQUEST_IDS = new SecureRandom();

  /**
   * Sends a request and collects the replies.
   *
   * @param packet the request, addressed to the group
   * @param responseHandler called once for each source address that replies
   * @return the last reply of each source address
   */
  protected abstract CompletableFuture<Collection<DatagramPacket>> sendPacket(DatagramPacket packet, Optional<Consumer<DatagramPacket>> responseHandler);

  @Override
  public CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Consumer<HiDiscoveryDevice>> deviceHandler) {
    NonTrapPDU pdu = new NonTrapPDU(GET);
    HiDiscoveryV2Constants.DEVICE_FIELDS.forEach(oid -> pdu.addVarBind(new VarBind(oid)));
    return request(pdu, deviceHandler.map(handler -> reply -> handler.accept(new HiDiscoveryDevice(reply))))
        .thenApply(replies -> replies.stream().map(HiDiscoveryDevice::new).collect(Collectors.toList()));
  }

  @Override
  public CompletableFuture<Boolean> blink(HiDiscoveryDevice device, boolean blink) {
    HiDiscoveryDevice request = new HiDiscoveryDevice();
    request.setUuid(device.getUuid());
    request.setBlinking(blink);
    return set(request);
  }

  @Override
  public CompletableFuture<Boolean> set(HiDiscoveryDevice device) {
    NonTrapPDU pdu = new NonTrapPDU(SET);
    device.toVarBinds().forEach(pdu::addVarBind);
    return request(pdu, Optional.empty()).thenApply(replies -> replies.stream()
        .anyMatch(reply -> reply.getErrorStatus() == 0 && device.getUuid().equals(new HiDiscoveryDevice(reply).getUuid())));
  }

  private CompletableFuture<Collection<NonTrapPDU>> request(NonTrapPDU pdu, Optional<Consumer<NonTrapPDU>> replyHandler) {
    int requestId = REQUEST_IDS.nextInt(Integer.MAX_VALUE);
    pdu.setRequestId(requestId);
    MessageV2c message = new MessageV2c(pdu);
    message.setCommunity(HiDiscoveryV2Constants.COMMUNITY);
    byte[] data;
    try {
      data = message.toCodedByteBuffer();
    } catch (SnmpException ex) {
      return CompletableFuture.failedFuture(new HiDiscoveryV2Exception("cannot encode the request", ex));
    }
    DatagramPacket packet = new DatagramPacket(data, data.length, HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS);
    return sendPacket(packet, replyHandler.map(handler -> reply -> decode(reply, requestId).ifPresent(handler)))
        .thenApply(replies -> replies.stream().map(reply -> decode(reply, requestId)).flatMap(Optional::stream)
            .collect(Collectors.toList()));
  }

  private static Optional<NonTrapPDU> decode(DatagramPacket packet, int requestId) {
    try {
      Message message = Message.parseCodedData(packet.getData(), packet.getLength());
      NonTrapPDU pdu = message.getNonTrapPDU();
      if (message instanceof MessageV2c && HiDiscoveryV2Constants.COMMUNITY.equals(((MessageV2c) message).getCommunity())
          && pdu.getType() == RESPONSE && pdu.getRequestId() == requestId) {
        return Optional.of(pdu);
      }
      LOGGER.log(Level.FINE, "ignoring a reply from {0}", packet.getSocketAddress());
    } catch (SnmpException ex) {
      LOGGER.log(Level.INFO, "cannot decode the reply from " + packet.getSocketAddress(), ex);
    }
    return Optional.empty();
  }
}
