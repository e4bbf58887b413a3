package hmi.network.base.asn1;

/**
 * Base of the unsigned 32 bit values (Counter32, Gauge32, TimeTicks).
 */
abstract class Unsigned32 extends ASN1Number {

    final long value;

    Unsigned32(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Value out of range 0..4294967295: " + value);
        }
        this.value = value;
    }

    @Override
    public long longValue() {
        return value;
    }
}
