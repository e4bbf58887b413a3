/*
 * Represents the ASN.1 NULL value as one shared instance, which compares equal only to itself and
 * cannot serve as a table index.
 */
package hmi.network.base.asn1;

/**
 * NULL value.
 */
public final class ASN1Null extends ASN1Class {

    public static final ASN1Null INSTANCE = new ASN1Null();

    private ASN1Null() {
    }

    @Override
    public Oid toOid(boolean withLength) {
        // Any call throws, so NULL never becomes index sub-identifiers.
        throw new UnsupportedOperationException("ASN1Null is no index value");
    }

    @Override
    public int compareTo(Object o) {
        return o instanceof ASN1Null ? 0 : super.compareTo(o);
    }

    @Override
    public String toString() {
        return "Null";
    }
}
