package hmi.network.base.utils;

import java.util.BitSet;

/**
 * Conversions between BitSets and SNMP BITS octets.
 */
public final class BitSetUtils {

    private BitSetUtils() {
    }

    /**
     * @return the SNMP BITS encoding: bit 0 is the most significant bit of the first octet
     */
    public static byte[] toByteArray(BitSet bs) {
        byte[] b = new byte[(bs.length() + 7) / 8];
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            b[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return b;
    }
}
