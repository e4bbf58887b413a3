/*
 * Converts the project's SNMP PDUs and ASN.1 values to snmp4j objects and back, and builds raw BER
 * bytes. toSnmp4j and fromSnmp4j copy the PDU header fields and map each variable binding through
 * toOID, toVariable and fromVariable, which raise SnmpException for a value type they do not
 * handle. encode serializes any snmp4j object. tlv, concat, integer and string build the message
 * wrapper by hand, as CommunityMessage does when it combines version, community and the encoded
 * PDU in one SEQUENCE.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.EndOfMibView;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERSerializable;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * BER encoding and decoding of PDUs and values, handed on to snmp4j; converts between the project's SNMP classes
 * and snmp4j's.
 */
public final class BerCodec {

    private BerCodec() {
    }

    /**
     * Fills the given snmp4j PDU rather than creating one, so the caller picks the PDU class; the
     * bindings are appended in list order, which keeps the 1-based error index pointing at the
     * same binding.
     */
    static PDU toSnmp4j(NonTrapPDU pdu, PDU target) throws SnmpException {
        target.setType(pdu.getType());
        target.setRequestID(new org.snmp4j.smi.Integer32(pdu.getRequestId()));
        target.setErrorStatus(pdu.getErrorStatus());
        target.setErrorIndex(pdu.getErrorIndex());
        for (VarBind vb : pdu.getVarBindList()) {
            target.add(new VariableBinding(toOID(vb.getName()), toVariable(vb.getValue())));
        }
        return target;
    }

    static NonTrapPDU fromSnmp4j(PDU pdu) throws SnmpException {
        // Masks to 0..255 so that a sign-extended type byte such as -96 becomes 160, the unsigned
        // form NonTrapPDU uses.
        NonTrapPDU p = new NonTrapPDU(pdu.getType() & 0xFF);
        p.setRequestId(pdu.getRequestID().getValue());
        p.setErrorStatus(pdu.getErrorStatus());
        p.setErrorIndex(pdu.getErrorIndex());
        for (VariableBinding vb : pdu.getVariableBindings()) {
            p.addVarBind(new VarBind(new Oid(vb.getOid().toDottedString()), fromVariable(vb.getVariable())));
        }
        return p;
    }

    /**
     * Copies the sub-identifiers one by one into the int array snmp4j expects.
     */
    private static OID toOID(Oid oid) {
        int[] nodes = new int[oid.getSize()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = oid.getNodeAt(i);
        }
        return new OID(nodes);
    }

    /**
     * Maps each project value class to its snmp4j counterpart; the three exception values map to
     * snmp4j's shared Null constants.
     */
    public static Variable toVariable(ASN1Class v) throws SnmpException {
        // A missing value is sent as NULL, as in a GET request binding.
        if (v == null || v instanceof ASN1Null) {
            return new Null();
        } else if (v instanceof Integer32) {
            return new org.snmp4j.smi.Integer32(((Integer32) v).getValue());
        } else if (v instanceof OctetString) {
            return new org.snmp4j.smi.OctetString(((OctetString) v).getBytes());
        } else if (v instanceof Oid) {
            return toOID((Oid) v);
        } else if (v instanceof IpAddress) {
            return new org.snmp4j.smi.IpAddress(((IpAddress) v).getBytes());
        } else if (v instanceof Counter) {
            return new Counter32(((Counter) v).longValue());
        } else if (v instanceof Gauge) {
            return new Gauge32(((Gauge) v).longValue());
        } else if (v instanceof TimeTicks) {
            return new org.snmp4j.smi.TimeTicks(((TimeTicks) v).longValue());
        } else if (v instanceof Counter64) {
            return new org.snmp4j.smi.Counter64(((Counter64) v).longValue());
        } else if (v instanceof NoSuchObject) {
            return Null.noSuchObject;
        } else if (v instanceof NoSuchInstance) {
            return Null.noSuchInstance;
        } else if (v instanceof EndOfMibView) {
            return Null.endOfMibView;
        }
        // Any other ASN1Class subtype cannot be encoded; v is never null here, because null was
        // handled first.
        throw new SnmpException("Cannot encode " + v.getClass().getName());
    }

    /**
     * Dispatches on the snmp4j syntax tag; OPAQUE shares the octet-string branch, so its bytes
     * come back as a plain OctetString.
     */
    public static ASN1Class fromVariable(Variable v) throws SnmpException {
        switch (v.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
                return Integer32.valueOf(v.toInt());
            case SMIConstants.SYNTAX_OCTET_STRING:
            case SMIConstants.SYNTAX_OPAQUE:
                return new OctetString(((org.snmp4j.smi.OctetString) v).getValue());
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                return new Oid(((OID) v).toDottedString());
            case SMIConstants.SYNTAX_IPADDRESS:
                try {
                    // The four address bytes are turned into an IpAddress; a byte array of the
                    // wrong length surfaces as SnmpException.
                    return IpAddress.getByAddress(((org.snmp4j.smi.IpAddress) v).toByteArray());
                } catch (UnknownHostException ex) {
                    throw new SnmpException("Invalid IpAddress", ex);
                }
            case SMIConstants.SYNTAX_COUNTER32:
                return Counter.valueOf(v.toLong());
            case SMIConstants.SYNTAX_GAUGE32:
                return Gauge.valueOf(v.toLong());
            case SMIConstants.SYNTAX_TIMETICKS:
                return TimeTicks.valueOf(v.toLong());
            case SMIConstants.SYNTAX_COUNTER64:
                // The 64-bit counter is unsigned while a Java long is signed, so it goes through
                // an unsigned string: toLong() of -1 gives "18446744073709551615".
                return Counter64.valueOf(Long.toUnsignedString(v.toLong()));
            case SMIConstants.SYNTAX_NULL:
                return ASN1Null.INSTANCE;
            case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
                return NoSuchObject.INSTANCE;
            case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
                return NoSuchInstance.INSTANCE;
            case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
                return EndOfMibView.INSTANCE;
            default:
                throw new SnmpException("Unknown value syntax " + v.getSyntax());
        }
    }

    /**
     * @return the BER encoding of the object
     */
    static byte[] encode(BERSerializable o) throws SnmpException {
        try {
            // getBERLength sizes the buffer up front, so it should not need to grow while writing.
            ByteArrayOutputStream out = new ByteArrayOutputStream(o.getBERLength());
            o.encodeBER(out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new SnmpException("BER encoding failed", ex);
        }
    }

    /**
     * @return type, length and the concatenated contents
     */
    static byte[] tlv(int type, byte[]... contents) {
        // The contents are joined first because the header needs their total length: two parts of
        // 3 and 5 bytes under BER.SEQUENCE give the header 0x30 0x08, followed by the 8 bytes.
        byte[] c = concat(contents);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BER.encodeHeader(out, type, c.length);
        } catch (IOException ex) {
            // Writes to a ByteArrayOutputStream do not fail, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
        out.writeBytes(c);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        for (byte[] b : parts) {
            c.writeBytes(b);
        }
        return c.toByteArray();
    }

    /**
     * Returns the complete INTEGER TLV, not just the content bytes: 1 gives 02 01 01.
     */
    static byte[] integer(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BER.encodeInteger(out, BER.INTEGER, value);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }

    /**
     * Wraps raw bytes as an OCTET STRING TLV, as used for the community.
     */
    static byte[] string(byte[] value) {
        return tlv(BER.OCTETSTRING, value);
    }

}
