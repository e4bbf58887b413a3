/*
 * Builds a MibConnection over empty in-memory copies of the four VACM tables and fills them
 * through one multi-statement execute, so tests start from known rows. The group table gets four
 * members: public in ro, private and idle in rw, with idle inserted inactive, and nobody in none
 * under security model 3. Only ro and rw get access rows, with the write views empty and system,
 * and the view tree table defines the views all and system.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.MibXmlResource;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The four VACM tables of SNMP-VIEW-BASED-ACM-MIB in memory, filled through SQL inserts.
 */
public final class VacmTables {

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private VacmTables() {
    }

    public static MibConnection connect() throws Exception {
        Mib mib = MibLoader.load("SNMP-VIEW-BASED-ACM-MIB");
        List<MibTable> tables = new ArrayList<>();
        // The order fixes the positions in the list; position 0 is the context table used below.
        for (String name : new String[]{"vacmContextEntry", "vacmSecurityToGroupEntry", "vacmAccessEntry", "vacmViewTreeFamilyEntry"}) {
            tables.add(new MibTable(mib, new ObjectName("SNMP-VIEW-BASED-ACM-MIB::" + name)));
        }
        // the context table has no RowStatus, so no insert
        tables.get(0).addEntry(OctetString.valueOf(""));
        // Every insert below goes through this connection into the tables of the list.
        MibConnection connection = MibConnection.createTableConnection(mib, new MibXmlResource(null), tables);
        // Plain inserts store createAndGo, while idle is inserted inactive and keeps
        // createAndWait.
        connection.createStatement().execute(
                "insert into vacmSecurityToGroupEntry (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (2, \"public\", \"ro\");"
                + "insert into vacmSecurityToGroupEntry (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (2, \"private\", \"rw\");"
                + "insert into vacmSecurityToGroupEntry inactive (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (2, \"idle\", \"rw\");"
                + "insert into vacmSecurityToGroupEntry (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (3, \"nobody\", \"none\");"
                + "insert into vacmAccessEntry (vacmGroupName, vacmAccessContextPrefix, vacmAccessSecurityModel, vacmAccessSecurityLevel, vacmAccessReadViewName, vacmAccessWriteViewName)"
                + " values (\"ro\", \"\", 2, 1, \"all\", \"\");"
                + "insert into vacmAccessEntry (vacmGroupName, vacmAccessContextPrefix, vacmAccessSecurityModel, vacmAccessSecurityLevel, vacmAccessReadViewName, vacmAccessWriteViewName)"
                + " values (\"rw\", \"\", 2, 1, \"all\", \"system\");"
                + "insert into vacmViewTreeFamilyEntry (vacmViewTreeFamilyViewName, vacmViewTreeFamilySubtree, vacmViewTreeFamilyMask, vacmViewTreeFamilyType) values (\"all\", \"1.3.6.1\", \"\", 1);"
                + "insert into vacmViewTreeFamilyEntry (vacmViewTreeFamilyViewName, vacmViewTreeFamilySubtree, vacmViewTreeFamilyMask, vacmViewTreeFamilyType) values (\"all\", \"1.3.6.1.6.3\", \"\", 2);"
                + "insert into vacmViewTreeFamilyEntry (vacmViewTreeFamilyViewName, vacmViewTreeFamilySubtree, vacmViewTreeFamilyMask, vacmViewTreeFamilyType) values (\"system\", \"1.3.6.1.2.1.1\", \"\", 1)");
        // The returned connection still serves the filled tables, so callers query and change the
        // same rows.
        return connection;
    }
}
