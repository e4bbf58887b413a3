package hmi.network.base.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.utils.BitSetUtils;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * Rules of the value encodings that table indexes, value conversion and RPN literals rest on.
 */
class Asn1EncodingTest {

    @Test
    void tableIndexEncodesAndCutsBack() throws Exception {
        OctetString name = OctetString.valueOf("ab");
        IpAddress ip = IpAddress.parse("192.168.1.255");
        OidBuffer index = new OidBuffer();
        index.add(Integer32.valueOf(7).toOid(true)).add(name.toOid(true)).add(ip.toOid(true))
                .add(new Oid("1.3.6").toOid(true)).add(name.toOid(false));
        assertEquals("7.2.97.98.192.168.1.255.3.1.3.6.97.98", index.toString());

        OidBuffer cut = new OidBuffer(index.getOid());
        assertEquals(Integer32.valueOf(7), cut.cutInteger());
        assertEquals(name, cut.cutOctetString(false));
        assertEquals(ip, cut.cutIpAddress());
        assertEquals(new Oid("1.3.6"), cut.cutObjectIdentifier(false));
        assertEquals(name, cut.cutOctetString(true));
        assertEquals(0, cut.getSize());
    }

    @Test
    void octetStringTextForms() {
        OctetString os = OctetString.create("c0a801ff");
        assertEquals(os, OctetString.create("C0 A8 01 FF"));
        assertEquals(os, OctetString.create(os.toString().toUpperCase()));
        assertEquals(os, OctetString.decode(os.toHexString()));
        assertEquals("hmi", OctetString.valueOf("hmi").toDisplayString());
        assertEquals("\"hmi\"", OctetString.valueOf("hmi").toRpnStringValue());
    }

    @Test
    void bitsStartAtTheMostSignificantBit() {
        OctetString bits = new OctetString(new byte[]{(byte) 0x80, 0x01});
        BitSet bs = bits.toBitSet();
        assertEquals("{0, 15}", bs.toString());
        assertEquals(bits, new OctetString(BitSetUtils.toByteArray(bs)));
    }

    @Test
    void oidOrderIsUnsignedAndLiteralsParse() {
        assertTrue(new Oid("1.3.4294967295").compareTo(new Oid("1.3.2")) > 0);
        assertTrue(new Oid("1.3.6").compareTo(new Oid("1.3.6.0")) < 0);
        assertEquals(Integer32.valueOf(42), ASN1Class.tryParse("42"));
        assertEquals(OctetString.valueOf("a b"), ASN1Class.tryParse("\"a b\""));
        assertEquals(new Oid("1.3.6.1"), ASN1Class.tryParse("1.3.6.1"));
        assertNull(ASN1Class.tryParse("ifType"));
        assertNull(ASN1Class.tryParse("'x'"));
        assertEquals("4294967295", TimeTicks.valueOf(4294967295L).toString());
    }
}
