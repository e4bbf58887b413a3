/*
 * Runs SQL statements through MibConnection against a real snmpd agent, so each read and write is
 * answered by the agent over SNMP. The agent is started once for the class on a free UDP port of
 * 127.0.0.2. Its output is read until its version banner shows it is listening, and after that a
 * daemon thread keeps draining it. All tests share the one connection, which uses the community
 * "private", and each change is read back to see what the agent stored. The connection is closed
 * and the agent stopped after the last test.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.callback.SyncCallback;
import hmi.network.mib.MibLoader;
import hmi.network.mib.MibXmlResource;
import hmi.network.table.snmp.CommandRequesterChannel;
import hmi.network.table.snmp.SnmpDataProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SELECT and UPDATE over SNMP (SQLSnmpDataProvider, SnmpDataProvider, CommandRequesterChannel)
 * against Debian's snmpd, started by stubs/snmpd/start-snmpd.sh on 127.0.0.2 and a free port.
 */
class SQLSnmpTest {

    private static Process snmpd;
    private static MibConnection connection;

    @BeforeAll
    static void startAgent() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            port = free.getLocalPort();
        }
        // Standard error is merged into standard output, so the single reader below sees the start
        // messages whichever stream they go to.
        snmpd = new ProcessBuilder("stubs/snmpd/start-snmpd.sh", String.valueOf(port), "2", "2")
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(snmpd.getInputStream()));
        String line;
        // Reads until a line starts with the banner; readLine returns null if the process ends
        // first, which leaves line null and fails the assertion below.
        while ((line = r.readLine()) != null && !line.startsWith("NET-SNMP version")) {
            // wait until snmpd listens
        }
        assertNotNull(line, "snmpd did not start");
        // Keeps consuming the agent's output so the agent does not stall writing to a full pipe;
        // as a daemon thread it does not keep the JVM alive after the tests.
        Thread t = new Thread(() -> r.lines().forEach(l -> { }));
        t.setDaemon(true);
        t.start();
        // The three loaded MIBs define the tables the tests name: system, ifEntry and ifXEntry,
        // and vacmAccessEntry.
        connection = MibConnection.createSnmpConnection(
                new CommandRequesterChannel(new InetSocketAddress("127.0.0.2", port), 1000, 2),
                Collections.singletonMap(SnmpDataProvider.PROP_COMMUNITY, "private"),
                MibLoader.load("SNMPv2-MIB", "IF-MIB", "SNMP-VIEW-BASED-ACM-MIB"), new MibXmlResource(null));
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // The connection is closed first and the agent process last; waitFor bounds the wait for
        // its exit to five seconds.
        SyncCallback<Object> closed = new SyncCallback<>();
        connection.close(closed);
        closed.run();
        snmpd.destroy();
        snmpd.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    void selectsScalarsAndTableRows() throws Exception {
        MibStatement statement = connection.createStatement();
        // The scalar group system comes back as one row, and SQLTableTest.rows joins its two
        // columns with a blank.
        assertEquals("hmi-loopback 72", SQLTableTest.rows(statement.executeQuery("select sysName, sysServices from system")));

        NavigableResultSet interfaces = statement.executeQuery("select ifIndex, ifDescr from ifEntry order by ifIndex");
        assertTrue(interfaces.getEntryList().size() >= 1);
        // getFirstEntry with a condition given as SQL text picks the first row whose ifDescr is
        // lo; the loopback interface is expected at index 1.
        assertEquals(1, interfaces.getFirstEntry(connection.getSQLProcessor(), "ifDescr = \"lo\"").getObject("ifIndex"));
        // The natural join matches ifEntry and ifXEntry rows on the columns they share, so ifName,
        // a column of ifXEntry, is read for the same interface.
        assertEquals("lo", statement.executeQuery("select * from ifEntry i natural join ifXEntry x where i.ifIndex = 1")
                .getFirstEntry().getObject("ifName", String.class));
    }

    @Test
    void updatesWritableScalarAndReportsAgentErrors() throws Exception {
        MibStatement statement = connection.createStatement();
        // execute returns the number of rows the statement changed, here the one row of the scalar
        // group.
        assertEquals(1, statement.execute("update system set sysContact = \"sql-test\""));
        assertEquals("sql-test", SQLTableTest.rows(statement.executeQuery("select sysContact from system")));

        // sysName is set in snmpd.conf, so the agent refuses to write it
        SQLException e = assertThrows(SQLException.class, () -> statement.execute("update system set sysName = \"other\""));
        // The agent's refusal reaches the caller as the cause of the SQLException, and the cause's
        // text carries the SNMP error name.
        assertTrue(String.valueOf(e.getCause()).contains("notWritable"), String.valueOf(e.getCause()));
    }

    @Test
    void createsChangesAndDestroysAVacmAccessRow() throws Exception {
        // the row's index includes vacmGroupName, a column of vacmSecurityToGroupEntry
        MibStatement statement = connection.createStatement();
        // Shared tail of the statements below, so each one selects, changes or removes only the
        // rows of the group sqltest.
        String row = " from vacmAccessEntry where vacmGroupName = \"sqltest\"";
        // The insert gives all index columns plus the read view, and creates one row on the agent.
        assertEquals(1, statement.execute("insert into vacmAccessEntry (vacmGroupName, vacmAccessContextPrefix, vacmAccessSecurityModel,"
                + " vacmAccessSecurityLevel, vacmAccessReadViewName) values (\"sqltest\", \"\", 2, 1, \"all\")"));
        assertEquals("all", SQLTableTest.rows(statement.executeQuery("select vacmAccessReadViewName" + row)));
        assertEquals(1, statement.execute("update vacmAccessEntry set vacmAccessReadViewName = \"system\" where vacmGroupName = \"sqltest\""));
        assertEquals("system", SQLTableTest.rows(statement.executeQuery("select vacmAccessReadViewName" + row)));
        assertEquals(1, statement.execute("delete" + row));
        // After the delete the select finds no row, and rows turns an empty result into the empty
        // string.
        assertEquals("", SQLTableTest.rows(statement.executeQuery("select vacmAccessReadViewName" + row)));
        // the row is gone: nothing left to change or destroy
        assertEquals(0, statement.execute("update vacmAccessEntry set vacmAccessReadViewName = \"all\" where vacmGroupName = \"sqltest\""));
        assertEquals(0, statement.execute("delete" + row));
    }
}
