package hmi.network.hidiscovery.v2;

import static hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants.*;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.types.MacAddress;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.VarBind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * A device as seen by HiDiscovery v2: its fields by object identifier. A device built by the caller is sparse,
 * only the fields that were set are sent.
 *
 */
public class HiDiscoveryDevice {
  /** InetAddressType ipv4. */
  public static final Integer32 IPADDR_TYPE_IPV4 = Integer32.valueOf(1);
  /** The device keeps the addresses that were set. */
  public static final Integer32 PROTOCOL_NONE = Integer32.valueOf(1);

  private static final Integer32 TRUE = Integer32.valueOf(1);
  private static final Integer32 FALSE = Integer32.valueOf(2);
  private static final List<Oid> REQUIRED = List.of(UUID, MAC_ADDRESS, IP_ADDRESS, IP_ADDRESS_PREFIX_LENGTH,
      GW_IP_ADDRESS, DESCRIPTION, SOFTWARE_VERSION, SYS_NAME, RW_MODE, BLINKING, INTF_TYPE);

  private final Map<Oid, ASN1Class> fields = new LinkedHashMap<>();
  private final boolean error;

  public HiDiscoveryDevice() {
    error = false;
  }

  /**
   * Decodes the reply of a device.
   *
   * @param pdu the response PDU
   */
  HiDiscoveryDevice(NonTrapPDU pdu) {
    for (VarBind varBind : pdu.getVarBindList()) {
      if (!varBind.getValue().isExceptionClass()) {
        fields.put(varBind.getName(), varBind.getValue());
      }
    }
    error = pdu.getErrorStatus() != 0 || !fields.keySet().containsAll(REQUIRED);
  }

  /**
   * @return the set fields as varbinds
   */
  List<VarBind> toVarBinds() {
    List<VarBind> varBinds = new ArrayList<>();
    fields.forEach((oid, value) -> {
      VarBind varBind = new VarBind(oid);
      varBind.setValue(value);
      varBinds.add(varBind);
    });
    return varBinds;
  }

  /**
   * @return {@code true} if the device answered with an error or without one of its fields
   */
  public boolean checkError() {
    return error;
  }

  public MacAddress getMacAddress() {
    StringJoiner text = new StringJoiner(":");
    for (byte b : ((OctetString) fields.get(MAC_ADDRESS)).getBytes()) {
      text.add(String.format("%02x", b & 0xff));
    }
    return new MacAddress(text.toString());
  }

  public OctetString getUuid() {
    return (OctetString) fields.get(UUID);
  }

  public void setUuid(OctetString uuid) {
    fields.put(UUID, uuid);
  }

  public OctetString getIpAddress() {
    return (OctetString) fields.get(IP_ADDRESS);
  }

  public void setIpAddressType(Integer32 type) {
    fields.put(IP_ADDRESS_TYPE, type);
  }

  /**
   * @param address the address, as long as {@link #setIpAddressType(Integer32)} says
   * @throws HiDiscoveryV2Exception if its length does not fit the address type
   */
  public void setIpAddress(OctetString address) throws HiDiscoveryV2Exception {
    fields.put(IP_ADDRESS, checkLength(IP_ADDRESS_TYPE, address));
  }

  public Gauge getIpAddressPrefixLength() {
    return (Gauge) fields.get(IP_ADDRESS_PREFIX_LENGTH);
  }

  public void setIpAddressPrefixLength(Gauge prefixLength) {
    fields.put(IP_ADDRESS_PREFIX_LENGTH, prefixLength);
  }

  public OctetString getGwIpAddress() {
    return (OctetString) fields.get(GW_IP_ADDRESS);
  }

  public void setGwIpAddressType(Integer32 type) {
    fields.put(GW_IP_ADDRESS_TYPE, type);
  }

  /**
   * @param address the gateway address, as long as {@link #setGwIpAddressType(Integer32)} says
   * @throws HiDiscoveryV2Exception if its length does not fit the address type
   */
  public void setGwIpAddress(OctetString address) throws HiDiscoveryV2Exception {
    fields.put(GW_IP_ADDRESS, checkLength(GW_IP_ADDRESS_TYPE, address));
  }

  /**
   * @return the IPv6 link local address or {@code null} if the device has none
   */
  public OctetString getIpv6LinkLocalAddress() {
    return (OctetString) fields.get(IPV6_LINK_LOCAL_ADDRESS);
  }

  public void setNetworkConfigurationProtocol(Integer32 protocol) {
    fields.put(NETWORK_CONFIGURATION_PROTOCOL, protocol);
  }

  public OctetString getDescription() {
    return (OctetString) fields.get(DESCRIPTION);
  }

  public OctetString getSoftwareVersion() {
    return (OctetString) fields.get(SOFTWARE_VERSION);
  }

  public OctetString getSysName() {
    return (OctetString) fields.get(SYS_NAME);
  }

  public void setSysName(OctetString sysName) {
    fields.put(SYS_NAME, sysName);
  }

  public boolean isRwMode() {
    return TRUE.equals(fields.get(RW_MODE));
  }

  public boolean isBlinking() {
    return TRUE.equals(fields.get(BLINKING));
  }

  void setBlinking(boolean blinking) {
    fields.put(BLINKING, blinking ? TRUE : FALSE);
  }

  /**
   * @return 1 loopback, 2 router, 3 mgmt
   */
  public Integer32 getIntfType() {
    return (Integer32) fields.get(INTF_TYPE);
  }

  /**
   * @return whether the factory default password is still set, {@code null} if the device does not tell
   */
  public Boolean isFPC() {
    return fields.containsKey(FPC) ? TRUE.equals(fields.get(FPC)) : null;
  }

  @Override
  public String toString() {
    return fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
        .collect(Collectors.joining(", ", "HiDiscoveryDevice[", "]"));
  }

  private OctetString checkLength(Oid typeOid, OctetString address) throws HiDiscoveryV2Exception {
    if (IPADDR_TYPE_IPV4.equals(fields.get(typeOid)) && address.getLength() != 4) {
      throw new HiDiscoveryV2Exception("not an IPv4 address: " + address);
    }
    return address;
  }
}
