package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;

/**
 * An SNMP message: a PDU with the header of its SNMP version.
 */
public abstract class Message {

    private final NonTrapPDU pdu;

    Message(NonTrapPDU pdu) {
        this.pdu = pdu;
    }

    public NonTrapPDU getNonTrapPDU() {
        return pdu;
    }

    /**
     * @return the BER encoded message
     */
    public abstract byte[] toCodedByteBuffer() throws SnmpException;

    /**
     * Decodes an SNMPv1 or SNMPv2c message.
     *
     * @param data the received datagram
     * @param len the number of bytes to decode
     * @return a MessageV1 (version 0) or MessageV2c (version 1)
     * @throws SnmpException if the data is no v1/v2c message
     */
    public static Message parseCodedData(byte[] data, int len) throws SnmpException {
        try {
            BERInputStream in = new BERInputStream(ByteBuffer.wrap(data, 0, len));
            BER.MutableByte type = new BER.MutableByte();
            BER.decodeHeader(in, type);
            if (type.getValue() != BER.SEQUENCE) {
                throw new SnmpException("No SNMP message");
            }
            int version = BER.decodeInteger(in, type);
            OctetString community = new OctetString(BER.decodeString(in, type));
            PDU p = new PDU();
            p.decodeBER(in);
            CommunityMessage msg;
            if (version == 0) {
                msg = new MessageV1(BerCodec.fromSnmp4j(p));
            } else if (version == 1) {
                msg = new MessageV2c(BerCodec.fromSnmp4j(p));
            } else {
                throw new SnmpException("Not an SNMPv1/v2c message, version: " + version);
            }
            msg.setCommunity(community);
            return msg;
        } catch (IOException | RuntimeException ex) {
            throw new SnmpException("Cannot decode SNMP message", ex);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + pdu;
    }
}
