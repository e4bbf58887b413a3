package hmi.network.base.asn1;

/**
 * A named SNMP value (e.g. a column value of a statement).
 */
public interface HasASN1ValueAndName {

    String getName();

    ASN1Class getValue();
}
