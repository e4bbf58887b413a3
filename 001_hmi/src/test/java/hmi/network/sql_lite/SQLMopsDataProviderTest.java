/*
 * Each test gets a fresh server on a loopback port with four group rows. It logs in over MOPS,
 * runs SQL through a MibStatement, and then checks the server's table or the result of a select.
 * An accept hook installs a request handler on each responder model, and that handler passes every
 * outgoing reply body through the reply field. The field returns its input unchanged unless a test
 * replaces it to rewrite the answer. The PROP_SINGLE_REQUEST tests check which statements that
 * mode refuses and how it reports an answer without ok.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mops.MopsResponderModel;
import hmi.network.mops.MopsServer;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SQL DML over MOPS (SQLMopsDataProvider) against the project's MopsServer on 127.0.0.1.
 */
class SQLMopsDataProviderTest {

    private static final String VACM = "SNMP-VIEW-BASED-ACM-MIB";
    private static final String GROUPS = "vacmSecurityToGroupEntry";
    private static final XmlJavaDocHelper XML = new XmlJavaDocHelper();

    private MibTable groups;
    private MopsServer server;
    private MibStatement statement;
    /**
     * Read at send time, so a test that assigns it before execute changes the answers sent
     * afterwards on the same server.
     */
    private UnaryOperator<String> reply = s -> s;

    @BeforeEach
    void setUp() throws Exception {
        Mib mib = MibLoader.load(VACM);
        groups = new MibTable(mib, new ObjectName(VACM + "::" + GROUPS));
        // Rows are (security model, security name, group). Three have model 2 and one has model 3,
        // which the counts below rely on.
        String[][] rows = {{"2", "public", "ro"}, {"2", "private", "rw"}, {"2", "idle", "rw"}, {"3", "nobody", "none"}};
        for (String[] row : rows) {
            MibTableEntry entry = groups.addEntry(Integer32.valueOf(Integer.parseInt(row[0])), OctetString.valueOf(row[1]));
            entry.setValue("vacmGroupName", OctetString.valueOf(row[2]));
            entry.setValue("vacmSecurityToGroupStorageType", Integer32.valueOf(3));
            entry.setValue("vacmSecurityToGroupStatus", Integer32.valueOf(1));
        }
        server = new MopsServer(List.of(groups), XML, mib);
        // The bytes onBeforeSend returns are what the server sends back.
        server.setOnAcceptHandler(model -> model.setOnRequestHandler(new MopsResponderModel.OnRequestHandler() {
            @Override
            public byte[] onBeforeSend(byte[] send) {
                return reply.apply(new String(send)).getBytes();
            }
        }));
        int port = server.start();
        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(new Socket(InetAddress.getLoopbackAddress(), port));
        channel.setSessionHandler(new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test"));
        SyncCallback<Map<String, String>> login = new SyncCallback<>();
        channel.login(login);
        login.run();
        statement = MibConnection.createMopsConnection(channel, XML, MibLoader.load(VACM), null).createStatement();
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void deleteWithoutIndexCountsEveryRow() throws Exception {
        // Only the index column is constrained, so all three model-2 rows go and the model-3 row
        // remains.
        assertEquals(3, statement.execute("delete from " + GROUPS + " where vacmSecurityModel = 2"));
        assertEquals(1, groups.getEntryList().size());
    }

    @Test
    void rangeOnAnIndexColumnFiltersTheRows() throws Exception {
        // "> 2" with the name matches only the model-3 row. The second delete adds a condition on
        // a non-index column and still removes one row, leaving idle and private.
        assertEquals(1, statement.execute("delete from " + GROUPS + " where vacmSecurityModel > 2 and vacmSecurityName = \"nobody\""));
        assertEquals(1, statement.execute("delete from " + GROUPS + " where vacmSecurityModel = 2 and vacmSecurityName = \"public\""
                + " and vacmGroupName = \"ro\""));
        assertEquals("idle|private", SQLTableTest.rows(statement.executeQuery("select vacmSecurityName from " + GROUPS + " order by vacmSecurityName")));
    }

    @Test
    void failedSingleRequestWithoutAttributeErrorIsReported() {
        // Replaces the ok element with an empty mibResponse, so the reply has neither ok nor an
        // attribute error. Two updates joined by ";" then fail with "unexpected response".
        reply = s -> s.replaceFirst("<ok\\s*/>", "<mibResponse xmlns=\"urn:x-mops:1.0\"><MIBData/></mibResponse>");
        Properties single = new Properties();
        single.put(SQLDataProvider.PROP_SINGLE_REQUEST, Boolean.TRUE);
        SQLException e = assertThrows(SQLException.class, () -> statement.execute("update " + GROUPS + " set vacmGroupName = \"x\""
                + " where vacmSecurityModel = 2 and vacmSecurityName = \"public\";update " + GROUPS + " set vacmGroupName = \"y\""
                + " where vacmSecurityModel = 2 and vacmSecurityName = \"idle\"", single));
        assertEquals("unexpected response", e.getMessage());
    }

    @Test
    void singleRequestRefusesAWhereNotOnTheIndex() throws Exception {
        Properties single = new Properties();
        single.put(SQLDataProvider.PROP_SINGLE_REQUEST, Boolean.TRUE);
        // In single-request mode, a range on an index column and a WHERE on a non-index column are
        // both refused. The select then shows all four rows unchanged.
        assertThrows(SQLException.class, () -> statement.execute("delete from " + GROUPS + " where vacmSecurityModel > 2"
                + " and vacmSecurityName = \"nobody\"", single));
        assertThrows(SQLException.class, () -> statement.execute("update " + GROUPS + " set vacmGroupName = \"x\""
                + " where vacmGroupName = \"rw\"", single));
        assertEquals("none|ro|rw|rw", SQLTableTest.rows(statement.executeQuery("select vacmGroupName from " + GROUPS + " order by vacmGroupName")));
    }
}
