/*
 * Shared singleton for the SNMPv2 endOfMibView exception value; it marks itself as an exception
 * class and cannot be turned into an index.
 */
package hmi.network.base.asn1;

/**
 * SNMPv2 exception value endOfMibView.
 */
public final class EndOfMibView extends ASN1Class {

    public static final EndOfMibView INSTANCE = new EndOfMibView();

    private EndOfMibView() {
    }

    @Override
    public boolean isExceptionClass() {
        return true;
    }

    @Override
    public Oid toOid(boolean withLength) {
        throw new UnsupportedOperationException("EndOfMibView is no index value");
    }

    @Override
    public int compareTo(Object o) {
        // Equal only to itself; other types are left to the base class ordering.
        return o instanceof EndOfMibView ? 0 : super.compareTo(o);
    }

    @Override
    public String toString() {
        return "endOfMibView";
    }
}
