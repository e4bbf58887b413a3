package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.table.MibTable;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Loads the invented SMI text modules TEST-MIB (SMIv2) and TEST-V1-MIB (SMIv1) on top of the shipped XML modules.
 */
class SmiParserTest {

    private static final Syntax.Format HINT = Syntax.Format.displayHintAndEnumFormat;

    private static File smiDir() throws Exception {
        // The test module directory is found through the class path location of one of its files.
        return new File(SmiParserTest.class.getResource("/smi/TEST-MIB.mib").toURI()).getParentFile();
    }

    @Test
    void loadsTextModulesFromDirectoryAndClassPath() throws Exception {
        Mib mib = MibLoader.load("IF-MIB");
        // The pattern uses '/', so Windows separators in the path are replaced first.
        new MibLoader(mib).setSingleThreaded(true).loadMibs(smiDir().getPath().replace(File.separatorChar, '/') + "/*.mib");
        check(mib);

        // The same modules loaded from the class path by a regular expression must give the same
        // model.
        check(new MibLoader(MibLoader.load("IF-MIB")).load(Pattern.compile("smi/TEST.*\\.mib")));
    }

    @Test
    void parsesReadersInParallel() throws Exception {
        File dir = smiDir();
        Mib mib = MibLoader.load("IF-MIB");
        Reader[] readers = {new FileReader(new File(dir, "TEST-V1-MIB.mib")), new FileReader(new File(dir, "TEST-MIB.mib"))};
        // Definitions come back in the order of the readers, even when parsed in parallel.
        assertEquals(Arrays.asList("TEST-V1-MIB", "TEST-MIB"),
                Arrays.asList(new MibLoader(mib).parse(readers).stream().map(MibDefinition::getName).toArray()));

        // Fresh readers, because parsing consumed the first ones.
        readers = new Reader[] {new FileReader(new File(dir, "TEST-V1-MIB.mib")), new FileReader(new File(dir, "TEST-MIB.mib"))};
        new MibLoader(mib).load(readers);
        check(mib);
    }

    private static void check(Mib mib) throws Exception {
        assertTrue(mib.getMibList().containsAll(Arrays.asList("TEST-MIB", "TEST-V1-MIB")));

        MibTable table = new MibTable(mib, new ObjectName("TEST-MIB::testEntry"));
        assertEquals(new Oid("1.3.6.1.4.1.99999.1.1.1"), table.getParentAttribute().getObjectId());
        // The columns in definition order, with the index column taken from another table last.
        assertEquals(Arrays.asList("testName", "testColor", "testFlags", "testLevel", "testCount", "testType", "testStatus", "ifIndex"),
                Arrays.asList(Arrays.stream(table.getAttributes()).map(ObjectType::getName).toArray()));
        ObjectType entry = mib.getObjectType("TEST-MIB::testEntry");
        assertEquals(Arrays.asList("ifIndex", "testName"), entry.getIndexList());
        // The second index element, testName, is IMPLIED.
        assertTrue(entry.getIndexElementList().get(1).isImplied());
        assertEquals("testEntry", mib.getObjectType("TEST-MIB::testXEntry").getAugments());
        assertTrue(mib.getObjectType("TEST-MIB::testStatus").getSyntax().isRowStatus());

        ObjectType color = mib.getObjectType("TEST-MIB::testColor");
        assertEquals("blue", color.getSyntax().convertAsn1Object2String(Integer32.valueOf(3), HINT, null));
        assertEquals(Integer32.valueOf(2), color.getDefaultValue());
        assertEquals(MibAttribute.Access.READ_CREATE, color.getAccess());
        assertEquals(OctetString.create("a0"), mib.getObjectType("TEST-MIB::testFlags").getDefaultValue());
        assertEquals(Integer32.valueOf(-1), mib.getObjectType("TEST-MIB::testLevel").getDefaultValue());
        assertEquals("(-5..5 | 10)", mib.getObjectType("TEST-MIB::testLevel").getSyntax().getSize().toString());
        assertEquals("packets", mib.getObjectType("TEST-MIB::testCount").getUnits());
        assertEquals(new Oid("1.3.6.1.4.1.99999"), mib.getObjectType("TEST-MIB::testType").getDefaultValue());
        // An IpAddress default is kept as its four octets.
        assertEquals(OctetString.create("c0a80001"), mib.getObjectType("TEST-MIB::testAddress").getDefaultValue());

        TextualConvention label = mib.getTextualConvention("TEST-MIB", "TestLabel");
        assertEquals("32a", label.getDisplayHint());
        assertEquals("abc", mib.getObjectType("TEST-MIB::testName").getSyntax()
                .convertAsn1Object2String(OctetString.valueOf("abc"), HINT, null));

        // The notification sits under the .0 arc of the module's root.
        assertEquals(new Oid("1.3.6.1.4.1.99999.0.1"), mib.getMibAttribute("TEST-MIB::testEvent").getObjectId());
        assertEquals(new Oid("1.3.6.1.4.1.99999.2.2"), mib.getMibAttribute("TEST-MIB::testCompliance").getObjectId());

        ObjectType v1Name = mib.getObjectType("TEST-V1-MIB::testV1Name");
        assertEquals(OctetString.valueOf("none"), v1Name.getDefaultValue());
        assertEquals("255a", v1Name.getTextualConvention().getDisplayHint());
        // An SMIv1 trap is found by its enterprise OID and specific number 1.
        assertEquals("testV1Alarm", mib.getTrapAttribute(new Oid("1.3.6.1.4.1.99998"), 1).getName());
    }

    @Test
    void reportsLexicalAndParseErrorsWithPosition() throws Exception {
        MibException lexical = assertThrows(MibException.class, () -> new MibLoader(MibLoader.load("IF-MIB")).load(new StringReader(
                "BAD-MIB DEFINITIONS ::= BEGIN\n  bad OBJECT IDENTIFIER ::= { iso @ }\nEND\n")));
        assertEquals(MibException.Type.LEXICAL_ERROR, lexical.getType());
        assertEquals(2, lexical.getReaderPosition());
        assertTrue(lexical.getMessage().contains("line 2, column 35"), lexical.getMessage());

        MibException parse = assertThrows(MibException.class, () -> new MibLoader(MibLoader.load("IF-MIB")).setSingleThreaded(true).load(
                new StringReader("BAD-MIB DEFINITIONS ::= BEGIN\n\n bad OBJECT-TYPE\n  SYNTAX INTEGER\n  ::= 7\nEND\n")));
        assertEquals(MibException.Type.PARSE_ERROR, parse.getType());
        assertEquals(5, parse.getReaderPosition());
        assertTrue(parse.getMessage().contains("line 5, column 7"), parse.getMessage());
    }
}
