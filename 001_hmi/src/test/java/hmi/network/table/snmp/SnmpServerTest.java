/*
 * Runs one SnmpServer for the class over in-memory tables and asks it from outside the JVM with
 * the Net-SNMP command line tools, and from inside with the project's own clients over UDP and
 * HTTP. The agent holds one group row (2, public) in group ro, one USM user user8 and an empty
 * access table, and listens on a UDP port the system picks. Tests read the group row by its
 * instance OID, create and destroy rows with snmpset, and write through SQL, then check the shared
 * groups table directly. Changes are undone, so later tests see the same row.
 */
package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.MessageV3;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.VarBind;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.SnmpOverHttpClientAuthenticator;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The project's SNMP agent on 127.0.0.1, over UDP (asked by Debian's snmpget/snmpwalk and by the project's own client) and over
 * HTTP.
 */
class SnmpServerTest {

    private static final String VACM = "SNMP-VIEW-BASED-ACM-MIB";

    /** vacmGroupName of the row (2, "public") */
    private static final String GROUP_OF_PUBLIC = "1.3.6.1.6.3.16.1.2.1.3.2.6.112.117.98.108.105.99";

    /**
     * Passed to startUDP and startHTTP, and used by the clients as user8's authentication and
     * privacy passphrase.
     */
    private static final String PASSWORD = "authpass1";

    /**
     * The group table the agent serves; tests read and change its rows directly to see what
     * requests did.
     */
    private static MibTable groups;
    private static SnmpServer server;
    /**
     * The UDP port that startUDP returns.
     */
    private static int port;

    @BeforeAll
    static void startAgent() throws Exception {
        Mib mib = MibLoader.load(VACM, "SNMP-USER-BASED-SM-MIB");
        groups = new MibTable(mib, new ObjectName(VACM + "::vacmSecurityToGroupEntry"));
        // The row (2, public) gets status 1, active.
        MibTableEntry group = groups.addEntry(Integer32.valueOf(2), OctetString.valueOf("public"));
        group.setValue("vacmGroupName", OctetString.valueOf("ro"));
        group.setValue("vacmSecurityToGroupStatus", Integer32.valueOf(1));
        MibTable users = new MibTable(mib, new ObjectName("SNMP-USER-BASED-SM-MIB::usmUserEntry"));
        // The user row is indexed by an engine id and the name user8.
        MibTableEntry user = users.addEntry(OctetString.create("8000000001020304"), OctetString.valueOf("user8"));
        user.setValue("usmUserAuthProtocol", new Oid("1.3.6.1.6.3.10.1.1.3"));
        user.setValue("usmUserPrivProtocol", new Oid("1.3.6.1.6.3.10.1.2.4"));
        user.setValue("usmUserStatus", Integer32.valueOf(1));
        MibTable access = new MibTable(mib, new ObjectName(VACM + "::vacmAccessEntry"));
        // The access table stays empty; the last snmpset of createsAndDestroysARowWithNetSnmp aims
        // at a row of it.
        server = new SnmpServer(mib, List.of(groups, users, access));
        // Port 0 lets startUDP bind a free port and return its number.
        port = server.startUDP(0, PASSWORD);
    }

    @AfterAll
    static void stopAgent() {
        server.stop();
    }

    @Test
    void answersNetSnmpV2cAndV3() throws Exception {
        String target = "127.0.0.1:" + port;
        // -Oqv prints only the value, so the string comes back in quotes.
        assertEquals("\"ro\"", netSnmp(0, "snmpget", "-v2c", "-c", "public", "-Oqv", target, GROUP_OF_PUBLIC));
        // The same read over SNMPv3 as user8 at authPriv, with SHA and AES keyed from PASSWORD.
        assertEquals("\"ro\"", netSnmp(0, "snmpget", "-v3", "-l", "authPriv", "-u", "user8", "-a", "SHA", "-A", PASSWORD, "-x", "AES",
                "-X", PASSWORD, "-Oqv", target, GROUP_OF_PUBLIC));
        // GETNEXT through the whole agent (snmpwalk sends get-next)
        String walk = netSnmp(0, "snmpwalk", "-v2c", "-c", "public", "-On", target, "1.3.6.1.6.3");
        assertTrue(walk.contains("." + GROUP_OF_PUBLIC + " = STRING: \"ro\""), walk);
        // GETBULK with max-repetitions 0 answers the non-repeater alone
        String bulk = netSnmp(0, "snmpbulkget", "-v2c", "-c", "public", "-Cn1", "-Cr0", "-On", target, GROUP_OF_PUBLIC, GROUP_OF_PUBLIC);
        assertFalse(bulk.contains("\n"), bulk);

        // A wrong authentication passphrase makes snmpget exit with 1, and the failure text comes
        // from standard error.
        String refused = netSnmp(1, "snmpget", "-v3", "-l", "authPriv", "-u", "user8", "-a", "SHA", "-A", "wrong" + PASSWORD, "-x", "AES",
                "-X", PASSWORD, "-Oqv", target, GROUP_OF_PUBLIC);
        assertTrue(refused.contains("Authentication failure"), refused);
    }

    @Test
    void createsAndDestroysARowWithNetSnmp() throws Exception {
        String target = "127.0.0.1:" + port;
        // vacmSecurityToGroupStorageType (DEFVAL nonVolatile) and vacmSecurityToGroupStatus of the row (2, "x")
        String storage = "1.3.6.1.6.3.16.1.2.1.4.2.1.120";
        String status = "1.3.6.1.6.3.16.1.2.1.5.2.1.120";
        // Status 4, createAndGo, creates the row (2, x) from nothing.
        netSnmp(0, "snmpset", "-v2c", "-c", "private", target, status, "i", "4");
        // The new row has storage type 3, the DEFVAL nonVolatile, and status 1: the agent turned
        // createAndGo into active.
        assertEquals("3\n1", netSnmp(0, "snmpget", "-v2c", "-c", "public", "-Oqv", target, storage, status));
        // Status 6, destroy, removes the row, so the next get finds no instance.
        netSnmp(0, "snmpset", "-v2c", "-c", "private", target, status, "i", "6");
        assertEquals("No Such Instance currently exists at this OID", netSnmp(0, "snmpget", "-v2c", "-c", "public", "-Oqv", target, status));

        // a destroy that the row refuses leaves the row
        netSnmp(0, "snmpset", "-v2c", "-c", "private", target, status, "i", "4");
        // The row is looked up in the table the agent serves, so a controller set on it takes part
        // in the next set request.
        MibTableEntry row = groups.getFirstEntry("vacmSecurityName", OctetString.valueOf("x"));
        // The controller is given the written values and refuses only 6, destroy, with
        // inconsistentValue.
        row.setValueController((name, value) -> {
            if (value.equals(Integer32.valueOf(6))) {
                throw new MibTableEntry.InvalidValueException(MibTable.SnmpErrorTag.inconsistentValue, "in use");
            }
        });
        // snmpset exits with 2 and reports the error name.
        assertTrue(netSnmp(2, "snmpset", "-v2c", "-c", "private", target, status, "i", "6").contains("inconsistentValue"));
        // The refused destroy leaves the row active.
        assertEquals("1", netSnmp(0, "snmpget", "-v2c", "-c", "public", "-Oqv", target, status));
        // Without the controller the destroy goes through, and the row is gone for later tests.
        row.setValueController(null);
        netSnmp(0, "snmpset", "-v2c", "-c", "private", target, status, "i", "6");

        // vacmAccessReadViewName of a row ("ro", "", 2, 1) of the empty access table
        assertTrue(netSnmp(2, "snmpset", "-v2c", "-c", "private", target, "1.3.6.1.6.3.16.1.4.1.5.2.114.111.0.2.1", "s", "all")
                .contains("noCreation"));
    }

    @Test
    void answersTheProjectsClient() throws Exception {
        // The project's SQL client talks to the agent on the loopback address with the community
        // private.
        MibConnection connection = MibConnection.createSnmpConnection(
                new CommandRequesterChannel(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000, 1),
                Map.of(SnmpDataProvider.PROP_COMMUNITY, "private"), MibLoader.load(VACM), null);
        MibStatement statement = connection.createStatement();
        // The table has the one row (2, public).
        assertEquals(1, statement.executeQuery("select vacmGroupName from vacmSecurityToGroupEntry").getEntryList().size());
        // The update goes to the agent, and the change shows in the served table itself.
        assertEquals(1, statement.execute("update vacmSecurityToGroupEntry set vacmGroupName = \"rw\" where vacmSecurityModel = 2"));
        assertEquals(OctetString.valueOf("rw"), groups.getEntryList().get(0).getValue("vacmGroupName", null));
        // Sets the group back to ro so other tests read the value they expect.
        statement.execute("update vacmSecurityToGroupEntry set vacmGroupName = \"ro\" where vacmSecurityModel = 2");
        SyncCallback<Object> closed = new SyncCallback<>();
        connection.close(closed);
        closed.run();
    }

    @Test
    void snmpOverHttp() throws Exception {
        int httpPort;
        // The port is found by binding port 0 and closing the socket, then handed to startHTTP.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = free.getLocalPort();
        }
        // Adds the HTTP side to the agent whose UDP side was started for the class.
        server.startHTTP(httpPort, PASSWORD);
        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(new Socket(InetAddress.getLoopbackAddress(), httpPort));
        // The session handler logs in with the name admin and the key private; login's result is
        // taken from the callback after run.
        channel.setSessionHandler(new SnmpOverHttpClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes())));
        SyncCallback<Map<String, String>> login = new SyncCallback<>();
        channel.login(login);
        login.run();
        // The login result is a map of fields; access true means the agent accepted the user.
        assertEquals(Map.of("access", "true", "username", "admin"), login.getResult());

        // A request PDU with one varbind that names the group of public and has no value yet.
        NonTrapPDU pdu = new NonTrapPDU(160);
        pdu.addVarBind(new VarBind(new Oid(GROUP_OF_PUBLIC)));
        // The coded v2c message travels as the body of a tunnel message to the SNMP URI, and the
        // answer's text holds the coded response.
        byte[] data = request(channel, new HttpTunnelMessage(SnmpOverHttpConstants.URI, new MessageV2c(pdu).toCodedByteBuffer()))
                .getText();
        // The response bytes are parsed back into a message to read the first varbind's value.
        VarBind value = Message.parseCodedData(data, data.length).getNonTrapPDU().getVarBindList().get(0);
        assertEquals(OctetString.valueOf("ro"), value.getValue());
        channel.close();
    }

    @Test
    void stopClosesTheHttpPort() throws Exception {
        int httpPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = free.getLocalPort();
        }
        // A second agent with no tables, so stopping it does not touch the shared server.
        SnmpServer other = new SnmpServer(MibLoader.load(VACM), List.of());
        other.startHTTP(httpPort, PASSWORD);
        // A connection succeeds, showing the port is open before stop.
        new Socket(InetAddress.getLoopbackAddress(), httpPort).close();
        // The acceptor is found among all live threads by the name it gets for this port;
        // orElseThrow fails the test if it is not there.
        Thread acceptor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SnmpServer.HTTPAcceptor on: Local: " + httpPort)).findFirst().orElseThrow();
        other.stop();
        // stop must end the acceptor within five seconds and close the port, so a new connection
        // is refused.
        acceptor.join(5000);
        assertFalse(acceptor.isAlive());
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), httpPort));
    }

    @Test
    void answersTheProjectsV3Client() throws Exception {
        NonTrapPDU pdu = new NonTrapPDU(160);
        pdu.addVarBind(new VarBind(new Oid(GROUP_OF_PUBLIC)));
        // A v3 get as user8 with SHA authentication and AES privacy, both keyed by the agent's
        // passphrase.
        MessageV3 get = new MessageV3(pdu);
        get.getUSM().setMsgUserName(OctetString.valueOf("user8"));
        get.getUSM().setAuthentication("SHA");
        get.getUSM().setAuthenticationPassword(PASSWORD.getBytes());
        get.getUSM().setPrivacy("AES");
        get.getUSM().setPrivacyPassword(PASSWORD.getBytes());
        // the client takes the agent's engine boots and time from the discovery report
        CommandRequesterChannel channel = new CommandRequesterChannel(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000, 1);
        // request sends the wrapped message and waits up to five seconds for the response.
        Response response = request(channel, new SnmpMessage(get, null));
        // The value is read from the decoded PDU of the response.
        assertEquals(OctetString.valueOf("ro"), ((SnmpMessage) response.getMibMessage()).msg.getNonTrapPDU().getVarBindList().get(0).getValue());
        SyncCallback<Object> closed = new SyncCallback<>();
        channel.close(closed);
        closed.run();
    }

    /**
     * Turns the callback of sendRequest into a blocking call: the future completes with the
     * response or the error, and get gives up after five seconds with a TimeoutException.
     */
    private static Response request(ClientChannel channel, MibMessage message) throws Exception {
        CompletableFuture<Response> answer = new CompletableFuture<>();
        channel.sendRequest(message, new RequestCallback() {
            @Override
            public void onResponseReceived(Request request, Response response) {
                answer.complete(response);
            }

            @Override
            public void onError(Request request, Exception exception) {
                answer.completeExceptionally(exception);
            }
        });
        return answer.get(5, TimeUnit.SECONDS);
    }

    /**
     * Runs a Net-SNMP tool with three options put right after the command name: -r0 for no
     * retries, -t2 for a two second timeout, and -M/dev/null so no MIB files are loaded and OIDs
     * stay numeric. For snmpget -v2c the array becomes snmpget, -r0, -t2, -M/dev/null, -v2c and
     * the rest.
     */
    private static String netSnmp(int expectedExit, String... command) throws Exception {
        // Three more slots than the command, for the three inserted options.
        String[] full = new String[command.length + 3];
        System.arraycopy(command, 0, full, 0, 1);
        full[1] = "-r0";
        full[2] = "-t2";
        full[3] = "-M/dev/null";
        System.arraycopy(command, 1, full, 4, command.length - 1);
        // standard error apart: a fresh machine's first Net-SNMP command reports there the directories it creates
        Process p = new ProcessBuilder(full).start();
        // The output is trimmed, so a single value comes back without its final newline.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The exit status must match, and on failure the message shows both streams.
        assertEquals(expectedExit, p.waitFor(), out + err);
        // A successful run returns standard output, and a failing one its error text, where the
        // tools report errors.
        return expectedExit == 0 ? out : err;
    }
}
