package hmi.network.base.asn1;

/**
 * Base class of the numeric SNMP values; {@code toString()} is the decimal value.
 */
public abstract class ASN1Number extends ASN1Class {

    public abstract long longValue();

    @Override
    public Oid toOid(boolean withLength) {
        return new Oid(longValue());
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((ASN1Number) obj).longValue() == longValue();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(longValue());
    }

    @Override
    public String toString() {
        return Long.toString(longValue());
    }
}
