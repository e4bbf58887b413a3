package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;

/**
 * Spanning tree bridge identifier (8 octets: 2 octets priority, 6 octets MAC address), shown as
 * "32768/00:80:63:01:02:03".
 */
public final class BridgeId {

    private BridgeId() {
    }

    /**
     * @return the display text of the 8 octet bridge id
     * @throws IllegalArgumentException if the string does not hold 8 octets
     */
    public static String parseBridgeId(OctetString id) {
        if (id.getLength() != 8) {
            throw new IllegalArgumentException("A bridge id has 8 octets: " + id);
        }
        short[] b = id.getShorts();
        return ((b[0] << 8) | b[1]) + "/" + new MacAddress(new OctetString(id.getBytes(2, 6)).toHexString()).toFormattedString();
    }

    /**
     * Inverse of {@link #parseBridgeId(OctetString)}.
     */
    public static OctetString decodeBridgeId(String displayString) {
        String[] parts = displayString.trim().split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("No bridge id: " + displayString);
        }
        int priority = Integer.parseInt(parts[0].trim());
        if (priority < 0 || priority > 0xFFFF) {
            throw new IllegalArgumentException("Bridge priority out of range: " + priority);
        }
        OctetString mac = OctetString.create(new MacAddress(parts[1]).toFormattedString());
        return new OctetString(new byte[]{(byte) (priority >> 8), (byte) priority}).concat(mac);
    }
}
