/*
 * Unsigned 64-bit counter held as a BigInteger, so values above Long.MAX_VALUE stay exact; every
 * factory goes through the constructor that checks the range 0..2^64-1.
 */
package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * SNMP Counter64 (unsigned 64 bit).
 */
public final class Counter64 extends ASN1Number {

    /**
     * 2^64, the exclusive upper bound and the modulus used for wrap-around.
     */
    private static final BigInteger MODULO = BigInteger.ONE.shiftLeft(64);

    private final BigInteger value;

    private Counter64(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MODULO) >= 0) {
            throw new IllegalArgumentException("Value out of Counter64 range: " + value);
        }
        this.value = value;
    }

    public static Counter64 valueOf(long value) {
        return new Counter64(BigInteger.valueOf(value));
    }

    public static Counter64 valueOf(BigInteger value) {
        return new Counter64(value);
    }

    public static Counter64 valueOf(String value) {
        // Trims the text first; non-numeric text throws NumberFormatException from BigInteger.
        return new Counter64(new BigInteger(value.trim()));
    }

    public BigInteger getValue() {
        return value;
    }

    public Counter64 add(Counter64 c) {
        // Taking the sum mod 2^64 wraps it: (2^64 - 1) + 2 yields 1.
        return new Counter64(value.add(c.value).mod(MODULO));
    }

    /**
     * @return the lower 64 bits (negative above Long.MAX_VALUE)
     */
    @Override
    public long longValue() {
        // For 2^64 - 1, BigInteger.longValue returns -1.
        return value.longValue();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Counter64 && ((Counter64) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
