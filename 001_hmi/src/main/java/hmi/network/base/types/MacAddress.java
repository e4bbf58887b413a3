package hmi.network.base.types;

/**
 * A 6 byte MAC address.
 */
public class MacAddress {

    private final byte[] address = new byte[6];

    /**
     * @param s the 6 bytes in hex, separated by colons, dashes or spaces ("00:80:63:01:02:03", "00 80 63 01 02 03")
     * @throws IllegalArgumentException if s is no MAC address
     */
    public MacAddress(String s) {
        String[] parts = s.trim().split("[:\\-\\s]+");
        if (parts.length != 6) {
            throw new IllegalArgumentException("No MAC address: " + s);
        }
        for (int i = 0; i < 6; i++) {
            int v = Integer.parseInt(parts[i], 16);
            if (v < 0 || v > 255) {
                throw new IllegalArgumentException("No MAC address: " + s);
            }
            address[i] = (byte) v;
        }
    }

    public static MacAddress create(String s) {
        return new MacAddress(s);
    }

    /**
     * @return the address as a number (the first byte is the most significant)
     */
    public long toLong() {
        long l = 0;
        for (byte b : address) {
            l = (l << 8) | (b & 0xFF);
        }
        return l;
    }

    /**
     * @return the address as "00:80:63:01:02:03"
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toFormattedString();
    }
}
