package hmi.network.base.asn1;

/**
 * SNMP TimeTicks (hundredths of a second); {@code toString()} is the plain tick count.
 */
public final class TimeTicks extends Unsigned32 {

    private TimeTicks(long value) {
        super(value);
    }

    public static TimeTicks valueOf(long value) {
        return new TimeTicks(value);
    }

    public static TimeTicks parseTimeTicks(String s) {
        return valueOf(Long.parseLong(s.trim()));
    }
}
