/*
 * Counter32 value whose range 0..4294967295 is checked by Unsigned32; instances come only from the
 * static factories.
 */
package hmi.network.base.asn1;

/**
 * SNMP Counter32.
 */
public final class Counter extends Unsigned32 {

    private Counter(long value) {
        super(value);
    }

    public static Counter valueOf(long value) {
        return new Counter(value);
    }

    public static Counter parseCounter(String s) {
        return valueOf(Long.parseLong(s.trim()));
    }

    /**
     * Adds with the wrap-around of a Counter32.
     */
    public Counter add(long l) {
        // Masking keeps the low 32 bits, so 4294967295 + 2 gives 1 instead of failing the range
        // check.
        return valueOf((value + l) & 0xFFFFFFFFL);
    }
}
