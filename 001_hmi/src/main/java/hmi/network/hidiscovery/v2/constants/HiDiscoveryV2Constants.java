package hmi.network.hidiscovery.v2.constants;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Constants of HiDiscovery v2: the multicast group and port the devices listen on, the community of the
 * SNMPv2c messages and the object identifiers of the device fields (one varbind per field).
 *
 */
public final class HiDiscoveryV2Constants {
  /** UDP port the devices listen on. */
  public static final int PORT = 55902;
  /** The multicast group and port requests are sent to. */
  public static final InetSocketAddress MULTICAST_SOCKET_ADDRESS = new InetSocketAddress("239.255.90.2", PORT);
  /** The community of requests and replies. */
  public static final OctetString COMMUNITY = OctetString.valueOf("hidiscovery");

  private static final String BASE = "1.3.6.1.3.1953.2.";
  /** OctetString, identifies the device in set requests. */
  public static final Oid UUID = new Oid(BASE + "1.0");
  /** OctetString of 6 bytes. */
  public static final Oid MAC_ADDRESS = new Oid(BASE + "2.0");
  /** Integer32, InetAddressType of {@link #IP_ADDRESS}. */
  public static final Oid IP_ADDRESS_TYPE = new Oid(BASE + "3.0");
  /** OctetString. */
  public static final Oid IP_ADDRESS = new Oid(BASE + "4.0");
  /** Gauge. */
  public static final Oid IP_ADDRESS_PREFIX_LENGTH = new Oid(BASE + "5.0");
  /** Integer32, InetAddressType of {@link #GW_IP_ADDRESS}. */
  public static final Oid GW_IP_ADDRESS_TYPE = new Oid(BASE + "6.0");
  /** OctetString. */
  public static final Oid GW_IP_ADDRESS = new Oid(BASE + "7.0");
  /** OctetString of 16 bytes. */
  public static final Oid IPV6_LINK_LOCAL_ADDRESS = new Oid(BASE + "8.0");
  /** Integer32: 1 none, 2 bootp, 3 dhcp. */
  public static final Oid NETWORK_CONFIGURATION_PROTOCOL = new Oid(BASE + "9.0");
  /** OctetString, the product description. */
  public static final Oid DESCRIPTION = new Oid(BASE + "10.0");
  /** OctetString. */
  public static final Oid SOFTWARE_VERSION = new Oid(BASE + "11.0");
  /** OctetString. */
  public static final Oid SYS_NAME = new Oid(BASE + "12.0");
  /** Integer32 TruthValue: 1 the device accepts set requests. */
  public static final Oid RW_MODE = new Oid(BASE + "13.0");
  /** Integer32 TruthValue. */
  public static final Oid BLINKING = new Oid(BASE + "14.0");
  /** Integer32: 1 loopback, 2 router, 3 mgmt. */
  public static final Oid INTF_TYPE = new Oid(BASE + "15.0");
  /** Integer32 TruthValue: 1 the factory default password is still set. */
  public static final Oid FPC = new Oid(BASE + "16.0");

  /** The fields a scan asks for. */
  public static final List<Oid> DEVICE_FIELDS = List.of(UUID, MAC_ADDRESS, IP_ADDRESS_TYPE, IP_ADDRESS,
      IP_ADDRESS_PREFIX_LENGTH, GW_IP_ADDRESS_TYPE, GW_IP_ADDRESS, IPV6_LINK_LOCAL_ADDRESS,
      NETWORK_CONFIGURATION_PROTOCOL, DESCRIPTION, SOFTWARE_VERSION, SYS_NAME, RW_MODE, BLINKING, INTF_TYPE, FPC);

  private HiDiscoveryV2Constants() {
  }
}
