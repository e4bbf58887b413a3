/*
 * Holds the version number and the community of a v1 or v2c message, and encodes both with the PDU
 * as one BER SEQUENCE: the version INTEGER, the community OCTET STRING, then the encoded PDU.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;

/**
 * Community based message (SNMPv1, SNMPv2c).
 */
abstract class CommunityMessage extends Message {

    private final int version;
    /**
     * Messages built without setCommunity are sent with "public".
     */
    private OctetString community = OctetString.valueOf("public");

    CommunityMessage(int version, NonTrapPDU pdu) {
        super(pdu);
        this.version = version;
    }

    public OctetString getCommunity() {
        return community;
    }

    public void setCommunity(OctetString community) {
        this.community = community;
    }

    @Override
    public byte[] toCodedByteBuffer() throws SnmpException {
        // The PDU is encoded by snmp4j and then wrapped by hand, because the outer header is built
        // from the version and community fields.
        byte[] pdu = BerCodec.encode(BerCodec.toSnmp4j(getNonTrapPDU(), new PDU()));
        return BerCodec.tlv(BER.SEQUENCE, BerCodec.integer(version), BerCodec.string(community.getBytes()), pdu);
    }
}
