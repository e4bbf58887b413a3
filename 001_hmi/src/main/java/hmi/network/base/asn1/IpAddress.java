package hmi.network.base.asn1;

import hmi.network.base.utils.InetAddressUtils;

import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * SNMP IpAddress (4 octets, IPv4); {@code toString()} is the dotted address.
 */
public final class IpAddress extends ASN1Class {

    public static final IpAddress NULL_ADDRESS = new IpAddress(new byte[4]);

    private final byte[] address;

    private IpAddress(byte[] address) {
        this.address = address;
    }

    /**
     * @throws UnknownHostException if the array does not hold 4 bytes
     */
    public static IpAddress getByAddress(byte[] address) throws UnknownHostException {
        if (address == null || address.length != 4) {
            throw new UnknownHostException("IpAddress needs 4 bytes");
        }
        return new IpAddress(address.clone());
    }

    /**
     * Parses a dotted IPv4 address ("192.168.1.1"); host names are not resolved.
     */
    public static IpAddress parse(String s) throws UnknownHostException {
        return new IpAddress(InetAddressUtils.getFromHostAddress(s).getAddress());
    }

    /**
     * @return the address, or null if s is no dotted IPv4 address
     */
    public static IpAddress tryParse(String s) {
        try {
            return parse(s);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    public byte[] getBytes() {
        return address.clone();
    }

    public String getHostAddress() {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    /**
     * @return the quoted text: SQL and RPN take such values as OctetStrings and convert them by the column's syntax
     */
    @Override
    public String toRpnStringValue() {
        return "\"" + toString() + "\"";
    }

    @Override
    public Oid toOid(boolean withLength) {
        return new OctetString(address).toOid(false);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof IpAddress) {
            return Arrays.compareUnsigned(address, ((IpAddress) o).address);
        }
        return super.compareTo(o);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IpAddress && Arrays.equals(address, ((IpAddress) obj).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return getHostAddress();
    }
}
