package hmi.network.base.asn1;

/**
 * SNMP INTEGER / Integer32.
 */
public final class Integer32 extends ASN1Number {

    private final int value;

    private Integer32(int value) {
        this.value = value;
    }

    public static Integer32 valueOf(long value) {
        return new Integer32(checkedCast(value));
    }

    /**
     * Decodes like {@link Integer#decode(String)} (decimal, 0x hex, # hex, 0 octal).
     */
    public static Integer32 decode(String s) {
        return valueOf(Long.decode(s.trim()));
    }

    /**
     * @throws IllegalArgumentException if the value does not fit into 32 bits
     */
    public static int checkedCast(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Value out of Integer32 range: " + value);
        }
        return (int) value;
    }

    /**
     * @return the 4 bytes of the value, big-endian
     */
    public static byte[] toByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public int getValue() {
        return value;
    }

    public Integer32 add(long l) {
        return valueOf(value + l);
    }

    @Override
    public long longValue() {
        return value;
    }
}
