package hmi.network.hidiscovery.v2;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.OctetString;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.HiDiscoveryResponder;

/**
 * Scan, blink and set through {@link NetworkServiceDatagram} against the device stand-in, on a veth pair the test
 * creates (needs root).
 */
class HiDiscoveryV2Test {
  private static final String INTERFACE = "hdt0";
  private static NetworkInterface networkInterface;

  @BeforeAll
  static void createInterface() throws Exception {
    // Removes a pair left over from an aborted run; it goes through ProcessBuilder directly
    // because the exit code is non-zero when no such link exists.
    new ProcessBuilder("ip", "link", "del", INTERFACE).start().waitFor();
    // A veth end only gets carrier when its peer is also up, so hdt1 is brought up below even
    // though the tests use only hdt0.
    ip("link", "add", INTERFACE, "type", "veth", "peer", "name", "hdt1");
    // "brd +" makes ip derive the broadcast address from the /24 prefix.
    ip("addr", "add", "198.19.9.1/24", "brd", "+", "dev", INTERFACE);
    ip("link", "set", INTERFACE, "multicast", "on");
    ip("link", "set", INTERFACE, "up");
    ip("link", "set", "hdt1", "up");
    // Looked up only after the link exists; earlier the lookup would find nothing.
    networkInterface = NetworkInterface.getByName(INTERFACE);
  }

  @AfterAll
  static void deleteInterface() throws Exception {
    ip("link", "del", INTERFACE);
  }

  @Test
  void scanReturnsAllDevicesWithTheirFields() throws Exception {
    // The responder answers as three devices; closing it at the end of the block keeps later tests
    // from seeing them.
    try (HiDiscoveryResponder responder = new HiDiscoveryResponder(networkInterface, 3)) {
      List<HiDiscoveryDevice> devices = scan();
      assertEquals(3, devices.size());
      HiDiscoveryDevice device = devices.get(0);
      assertFalse(device.checkError());
      // Compared in lower case so the hex digit case of the formatted MAC does not matter.
      assertEquals("02:00:00:00:00:01", device.getMacAddress().toFormattedString().toLowerCase());
      assertEquals("127.0.0.2", address(device.getIpAddress()));
      assertEquals(8, device.getIpAddressPrefixLength().longValue());
      assertEquals("127.0.0.1", address(device.getGwIpAddress()));
      assertEquals(16, device.getIpv6LinkLocalAddress().getLength());
      assertEquals("Device stand-in 1", device.getDescription().toDisplayString());
      assertEquals("HiOS-2A-09.0.00", device.getSoftwareVersion().toDisplayString());
      assertEquals("stand-in-1", device.getSysName().toDisplayString());
      assertTrue(device.isRwMode());
      assertFalse(device.isBlinking());
      assertEquals(3, device.getIntfType().getValue());
      assertTrue(device.isFPC());
      assertEquals(16, device.getUuid().getLength());
    }
  }

  @Test
  void blinkChangesTheDeviceState() throws Exception {
    try (HiDiscoveryResponder responder = new HiDiscoveryResponder(networkInterface, 2)) {
      // Blinks only the second device; the next scan must show exactly that one blinking.
      assertTrue(service().blink(scan().get(1), true).get());
      List<HiDiscoveryDevice> devices = scan();
      assertFalse(devices.get(0).isBlinking());
      assertTrue(devices.get(1).isBlinking());
    }
  }

  @Test
  void setIsConfirmedAndSeenInTheNextScan() throws Exception {
    try (HiDiscoveryResponder responder = new HiDiscoveryResponder(networkInterface, 2)) {
      // A fresh device object carrying only the UUID of a scanned one; the UUID picks the target,
      // the other fields are the new values.
      HiDiscoveryDevice device = new HiDiscoveryDevice();
      device.setUuid(scan().get(0).getUuid());
      // The address type must be set before the address, because the address length is checked
      // against it.
      device.setIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
      device.setIpAddress(new OctetString(new byte[] {127, 0, 0, 9}));
      device.setGwIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
      device.setGwIpAddress(new OctetString(new byte[] {127, 0, 0, 8}));
      device.setIpAddressPrefixLength(Gauge.valueOf(16));
      device.setNetworkConfigurationProtocol(HiDiscoveryDevice.PROTOCOL_NONE);
      device.setSysName(OctetString.valueOf("renamed"));
      assertTrue(service().set(device).get());
      HiDiscoveryDevice changed = scan().get(0);
      assertEquals("127.0.0.9", address(changed.getIpAddress()));
      assertEquals("127.0.0.8", address(changed.getGwIpAddress()));
      assertEquals(16, changed.getIpAddressPrefixLength().longValue());
      assertEquals("renamed", changed.getSysName().toDisplayString());
    }
  }

  @Test
  void setForAnUnknownUuidIsNotConfirmed() throws Exception {
    try (HiDiscoveryResponder responder = new HiDiscoveryResponder(networkInterface, 2)) {
      HiDiscoveryDevice device = new HiDiscoveryDevice();
      device.setUuid(new OctetString(new byte[16]));
      device.setSysName(OctetString.valueOf("nobody"));
      // An unconfirmed set completes with false rather than failing the future.
      assertFalse(service().set(device).get());
    }
  }

  @Test
  void scanWithoutDevicesIsEmpty() throws Exception {
    // No responder is open here, so the scan runs out its time and yields an empty list.
    assertTrue(scan().isEmpty());
  }

  @Test
  void ipv4AddressOfWrongLengthIsRejected() {
    HiDiscoveryDevice device = new HiDiscoveryDevice();
    device.setIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
    // An IPv4 address must be 4 bytes; 16 bytes are refused as soon as they are set.
    assertThrows(HiDiscoveryV2Exception.class, () -> device.setIpAddress(new OctetString(new byte[16])));
  }

  private static HiDiscoveryService service() throws Exception {
    return new NetworkServiceDatagram(networkInterface, 800);
  }

  /** @return the devices sorted by MAC address */
  private static List<HiDiscoveryDevice> scan() throws Exception {
    // Copied into a list so it can be sorted whatever collection the future yields.
    List<HiDiscoveryDevice> devices = new ArrayList<>(service().scan(Optional.empty()).get());
    // Devices answer in any order; sorting by MAC makes index 0 the device ending in :01.
    devices.sort(Comparator.comparing(device -> device.getMacAddress().toLong()));
    return devices;
  }

  private static String address(OctetString address) throws Exception {
    // getByAddress accepts 4 or 16 bytes and throws for other lengths.
    return InetAddress.getByAddress(address.getBytes()).getHostAddress();
  }

  /**
   * Runs the ip tool; a non-zero exit fails the test with the full command line as message.
   */
  private static void ip(String... arguments) throws Exception {
    List<String> command = new ArrayList<>(List.of("ip"));
    command.addAll(List.of(arguments));
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
  }
}
