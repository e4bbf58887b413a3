/*
 * Gauge32 value in 0..4294967295, checked by Unsigned32; parseGauge trims the text before parsing
 * it as a long.
 */
package hmi.network.base.asn1;

/**
 * SNMP Gauge32 / Unsigned32.
 */
public final class Gauge extends Unsigned32 {

    private Gauge(long value) {
        super(value);
    }

    public static Gauge valueOf(long value) {
        return new Gauge(value);
    }

    public static Gauge parseGauge(String s) {
        return valueOf(Long.parseLong(s.trim()));
    }
}
