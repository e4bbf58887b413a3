/*
 * Tests three helpers of SQLUtils: unescape, which resolves only hex escapes of the form
 * backslash, x, two digits; the literal written for a BitSet; and isDifferent, which compares
 * lists of result sets.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.NoSuchInstance;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The helpers of SQLUtils: escaped strings, SQL literals and the comparison of result sets.
 */
class SQLUtilsTest {

    @Test
    void unescapesHexEscapesOnly() {
        assertEquals("box \"x\"!", SQLUtils.unescape("box \\x22x\\x22\\x21"));
        // A backslash not followed by x stays as it is.
        assertEquals("C:\\dir", SQLUtils.unescape("C:\\dir"));
        assertEquals("A", SQLUtils.unescape("\\x41"));
        assertEquals("", SQLUtils.unescape(""));
    }

    @Test
    void bitsLiteralHasOneOctetPerEightBits() {
        BitSet bits = new BitSet();
        bits.set(7);
        // Bit 7 is the last bit of the first octet, so it gives x01: bits count from the
        // high-order end of each octet, as in the SNMP BITS form.
        assertEquals("x01", SQLUtils.convertToSQLparseableValue(bits));
        bits.set(0);
        bits.set(15);
        // Bits 0 and 7 make 81 in the first octet, and bit 15 makes 01 in the second.
        assertEquals("x8101", SQLUtils.convertToSQLparseableValue(bits));
    }

    @Test
    void comparesResultSets() throws Exception {
        MibStatement statement = VacmTables.connect().createStatement();
        String sql = "select vacmSecurityName, vacmGroupName from vacmSecurityToGroupEntry";
        List<NavigableResultSet> before = List.of(statement.executeQuery(sql));
        List<NavigableResultSet> same = List.of(statement.executeQuery(sql));
        assertFalse(SQLUtils.isDifferent(before, same, Collections.emptyList()));

        ((NavigableResultSetImpl.EntryImpl) same.get(0).getFirstEntry()).setValue("vacmGroupName", NoSuchInstance.INSTANCE);
        assertTrue(SQLUtils.isDifferent(same, before, Collections.emptyList()));

        statement.execute("delete from vacmSecurityToGroupEntry where vacmSecurityModel = 3");
        // After the delete the fresh result has one row fewer, which also counts as different.
        assertTrue(SQLUtils.isDifferent(before, List.of(statement.executeQuery(sql)), Collections.emptyList()));
    }
}
