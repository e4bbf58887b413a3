/*
 * Shared singleton for the SNMPv2 noSuchObject exception value, marked as an exception class and
 * not usable as an index value.
 */
package hmi.network.base.asn1;

/**
 * SNMPv2 exception value noSuchObject.
 */
public final class NoSuchObject extends ASN1Class {

    public static final NoSuchObject INSTANCE = new NoSuchObject();

    private NoSuchObject() {
    }

    /**
     * Overrides the base answer so this value counts as an SNMP exception value.
     */
    @Override
    public boolean isExceptionClass() {
        return true;
    }

    @Override
    public Oid toOid(boolean withLength) {
        throw new UnsupportedOperationException("NoSuchObject is no index value");
    }

    @Override
    public int compareTo(Object o) {
        return o instanceof NoSuchObject ? 0 : super.compareTo(o);
    }

    @Override
    public String toString() {
        return "noSuchObject";
    }
}
