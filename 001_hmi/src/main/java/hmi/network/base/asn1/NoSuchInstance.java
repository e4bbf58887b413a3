/*
 * Shared singleton for the SNMPv2 noSuchInstance exception value; isExceptionClass returns true
 * and toOid always throws, so it never becomes an index.
 */
package hmi.network.base.asn1;

/**
 * SNMPv2 exception value noSuchInstance.
 */
public final class NoSuchInstance extends ASN1Class {

    public static final NoSuchInstance INSTANCE = new NoSuchInstance();

    private NoSuchInstance() {
    }

    @Override
    public boolean isExceptionClass() {
        return true;
    }

    @Override
    public Oid toOid(boolean withLength) {
        throw new UnsupportedOperationException("NoSuchInstance is no index value");
    }

    @Override
    public int compareTo(Object o) {
        // Equal only to itself; any other type goes to the base class comparison.
        return o instanceof NoSuchInstance ? 0 : super.compareTo(o);
    }

    @Override
    public String toString() {
        return "noSuchInstance";
    }
}
