package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.displayHint.DisplayHint;
import hmi.network.mib.displayHint.ParseException;
import hmi.network.mib.table.MibTable;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MibModelTest {

    private static final Syntax.Format HINT = Syntax.Format.displayHintAndEnumFormat;

    @Test
    void loadsByModuleNameAndLooksUp() throws Exception {
        Mib mib = MibLoader.load("IF-MIB");
        // Loading one module also loads the modules it imports, listed here in name order.
        assertEquals(Arrays.asList("IANAifType-MIB", "IF-MIB", "SNMPv2-MIB", "SNMPv2-SMI", "SNMPv2-TC"), mib.getMibList());

        MibAttribute ifEntry = mib.getMibAttribute("IF-MIB::ifEntry");
        assertTrue(ifEntry.isEntry());
        assertEquals(new Oid("1.3.6.1.2.1.2.2.1"), ifEntry.getObjectId());
        // An instance OID, column OID plus index 7, resolves to its column ifType.
        assertEquals("ifType", mib.getMibAttribute(new Oid("1.3.6.1.2.1.2.2.1.3.7")).getName());
        assertEquals("ifType.7", MibUtils.getPathNameFromOid(mib, new Oid("1.3.6.1.2.1.2.2.1.3.7")));
        assertEquals("ifDescr", mib.getMibAttribute(ifEntry.getObjectId().concat(new Oid("2")), true).getName());
        // ifType is column 3 of ifEntry; its following sibling is column 4, ifMtu.
        assertEquals("ifMtu", ((ObjectType) mib.getMibAttribute("IF-MIB::ifType")).getFollowingSibling().getName());
        assertEquals("255a", mib.getTextualConvention("IF-MIB", "DisplayString").getDisplayHint());

        MibTable ifXTable = new MibTable(mib, new ObjectName("IF-MIB::ifXEntry"));
        assertEquals("ifName", ifXTable.getAttributes()[0].getName());
        // ifIndex counts as an index of ifXTable although it is defined in ifEntry, because
        // ifXEntry augments ifEntry.
        assertTrue(ifXTable.isIndexAttribute("ifIndex"));
    }

    @Test
    void convertsEnumsAndDisplayHintsBothWays() throws Exception {
        Mib mib = MibLoader.load("IF-MIB", "INET-ADDRESS-MIB");
        Syntax ifType = mib.getObjectType("IF-MIB::ifType").getSyntax();
        // Enum labels of IANAifType convert both ways: 6 is ethernetCsmacd, 135 is l2vlan.
        assertEquals("ethernetCsmacd", ifType.convertAsn1Object2String(Integer32.valueOf(6), HINT, null));
        assertEquals(Integer32.valueOf(135), ifType.convertString2ASN1Object("l2vlan", HINT, null));

        Syntax physAddress = mib.getObjectType("IF-MIB::ifPhysAddress").getSyntax();
        // Hex bytes separated by spaces; the PhysAddress hint shows them colon-separated.
        OctetString mac = OctetString.create("00 80 63 0a 0b ff");
        assertEquals("00:80:63:0a:0b:ff", physAddress.convertAsn1Object2String(mac, HINT, null));
        assertEquals(mac, physAddress.convertString2ASN1Object("00:80:63:0a:0b:ff", HINT, null));

        Syntax ipv4 = mib.getTextualConvention("INET-ADDRESS-MIB", "InetAddressIPv4").getSyntax();
        // Each byte as decimal joined by dots: c0 a8 01 0a gives 192.168.1.10.
        assertEquals("192.168.1.10", ipv4.convertAsn1Object2String(OctetString.create("c0a8010a"), HINT, null));
        assertEquals(OctetString.create("c0a8010a"), ipv4.convertString2ASN1Object("192.168.1.10", HINT, null));

        // a value shorter than its hint ends where the data ends, both ways
        Syntax dateAndTime = mib.getTextualConvention("SNMPv2-TC", "DateAndTime").getSyntax();
        // Eight of the hint's eleven bytes: 07e8=2024, 0c=12, 0a=10, 0d=13, 2d=45, 07=7, 03=3
        // tenths; output stops before the zone part.
        OctetString date = OctetString.create("07e80c0a0d2d0703");
        // One-byte decimal fields are not zero-padded, so seconds show as 7.
        assertEquals("2024-12-10,13:45:7.3", dateAndTime.convertAsn1Object2String(date, HINT, null));
        assertEquals(date, dateAndTime.convertString2ASN1Object("2024-12-10,13:45:7.3", HINT, null));

        // "d-2" places a decimal point two digits from the right: 1234 gives 12.34, and 1200 keeps
        // its zeros as 12.00.
        Syntax hundredths = Syntax.create(Integer32.class, "d-2");
        assertEquals("12.34", hundredths.convertAsn1Object2String(Integer32.valueOf(1234), HINT, null));
        assertEquals("12.00", hundredths.convertAsn1Object2String(Integer32.valueOf(1200), HINT, null));
        assertEquals(Integer32.valueOf(1234), hundredths.convertString2ASN1Object("12.34", HINT, null));
        // "x" writes the number in upper-case hex: 1234 gives 4D2.
        assertEquals("4D2", Syntax.create(Integer32.class, "x").convertAsn1Object2String(Integer32.valueOf(1234), HINT, null));
        // "1o." writes each byte in octal joined by dots: 08 gives 10, ff gives 377.
        assertEquals("10.377", Syntax.create(OctetString.class, "1o.").convertAsn1Object2String(OctetString.create("08 ff"), HINT, null));

        // the IPv4 converter's stored form reads back
        assertEquals("192.168.1.10", Converter.IPV4_CONVERTER.toDisplayString(Converter.IPV4_CONVERTER.toAsn1String("192.168.1.10")));
    }

    @Test
    void serializerOutputReadsBackToTheSameModel(@TempDir Path dir) throws Exception {
        Mib mib = MibLoader.load("SNMPv2-MIB", "IF-MIB", "INET-ADDRESS-MIB", "SNMP-USER-BASED-SM-MIB",
                "SNMP-VIEW-BASED-ACM-MIB", "SNMPv2-CONF");
        // The XML written here is loaded back and written again; both texts must be equal.
        String xml = write(mib);

        Files.writeString(dir.resolve("all.xml"), xml);
        Mib copy = new Mib();
        // The argument is a path with a file name pattern, not a single file.
        new MibLoader(copy).loadXMLFromPath(dir + "/*.xml");
        assertEquals(mib.getMibList(), copy.getMibList());
        assertEquals(xml, write(copy));
        // a pattern without a directory looks in the working directory
        Mib none = new Mib();
        // A pattern that matches nothing loads no module and does not throw.
        new MibLoader(none).loadXMLFromPath("no-such-mibs-*.xml");
        assertTrue(none.getMibList().isEmpty());
        assertEquals(new Oid("1.3.6.1.6.3.15.1.2.2.1"), copy.getMibAttribute("SNMP-USER-BASED-SM-MIB::usmUserEntry")
                .getObjectId());
        // An OID default value also survives the XML round trip.
        assertEquals(new Oid("1.3.6.1.6.3.10.1.1.1"),
                copy.getObjectType("SNMP-USER-BASED-SM-MIB::usmUserAuthProtocol").getDefaultValue());
    }

    private static String write(Mib mib) throws Exception {
        StringWriter out = new StringWriter();
        MibSerializer.writeSingleFile(new StreamResult(out), mib);
        return out.toString();
    }

    @Test
    void missingImportsAreReported() throws Exception {
        // An unknown module name is reported as a missing import.
        MibException notFound = assertThrows(MibException.class, () -> MibLoader.load("NO-SUCH-MIB"));
        assertEquals(MibException.Type.IMPORT_NOT_FOUND, notFound.getType());

        MibLoader loader = new MibLoader(new Mib());
        // A module whose import cannot be resolved fails with its own name in the message.
        MibException notLoaded = assertThrows(MibException.class, () -> loader.loadXML("<mibs><module name=\"X-MIB\">"
                + "<import from=\"Y-MIB\" names=\"y\"/><node name=\"x\" parent=\"y\" subid=\"1\"/></module></mibs>"));
        assertEquals("Mib cannot be loaded: X-MIB", notLoaded.getMessage());
    }

    @Test
    void unknownNamesAreRejected() throws Exception {
        Mib mib = MibLoader.load("IF-MIB");
        // An unknown object in a known module gives null, while a name without module prefix
        // throws.
        assertNull(mib.getMibAttribute("IF-MIB::noSuchObject"));
        assertThrows(MissingNamespaceException.class, () -> mib.getMibAttribute("ifEntry"));
        assertThrows(IllegalArgumentException.class, () -> new MibTable(mib, new ObjectName("IF-MIB::noSuchEntry")));
        assertThrows(NotConvertableException.class,
                () -> mib.getObjectType("IF-MIB::ifType").getSyntax().convertString2ASN1Object("token-ring", HINT, null));
    }

    @Test
    void valuesOutOfRangeAreRejected() throws Exception {
        Mib mib = MibLoader.load("SNMPv2-MIB");
        Syntax sysServices = mib.getObjectType("SNMPv2-MIB::sysServices").getSyntax();
        // sysServices allows 0..127, so 72 passes and 128 is out of range.
        sysServices.checkValue(Integer32.valueOf(72));
        assertThrows(ValueOutOfRangeException.class, () -> sysServices.checkValue(Integer32.valueOf(128)));
        // sysName allows at most 255 octets; 256 is out of range.
        assertThrows(ValueOutOfRangeException.class, () -> mib.getObjectType("SNMPv2-MIB::sysName").getSyntax()
                .checkValue(OctetString.valueOf("x".repeat(256))));
    }

    @Test
    void badDisplayHintsAreRejected() {
        assertThrows(ParseException.class, () -> DisplayHint.parseOctetStringFormat("*1x:"));
        // Decimal places only follow "d", so "x-2" is refused.
        assertThrows(ParseException.class, () -> DisplayHint.parseNumberFormat("x-2"));
        // An unparsable hint still displays the plain number, but parsing a string with it throws.
        Syntax bad = Syntax.create(Integer32.class, "1q");
        assertEquals("5", bad.convertAsn1Object2String(Integer32.valueOf(5), HINT, null));
        assertThrows(NotConvertableException.class, () -> bad.convertString2ASN1Object("5", HINT, null));
    }
}
