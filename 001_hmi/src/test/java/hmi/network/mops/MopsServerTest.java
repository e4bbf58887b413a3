/*
 * Starts one MopsServer on the loopback address for the whole class and drives it through the
 * project's HTTP client channel, through raw sockets, and in some tests through a
 * MopsResponderModel called directly. The server serves a single VACM group table that holds one
 * row. The SQL test adds a row, changes it and deletes it again, so the table ends with only its
 * starting row. Extra servers run on their own ports for the forced password change, TLS and stop
 * checks, and each is stopped in a finally block or right after use. Helpers build get-config and
 * edit-config RPC bodies, write one HTTP message per call over a socket and read one answer back.
 */
package hmi.network.mops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.sql_lite.BasicClientAuthenticator;
import hmi.network.sql_lite.LoginException;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.MopsClientAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The project's MOPS server and client on 127.0.0.1: login, SQL over MOPS (get-config, edit-config), logout, /mibs.xml,
 * the forced password change, TLS and the error answers.
 */
class MopsServerTest {

    /**
     * MIB module name, used both to load the MIB and as the prefix of qualified names such as
     * VACM::vacmGroupName.
     */
    private static final String VACM = "SNMP-VIEW-BASED-ACM-MIB";

    /**
     * One XML helper is shared by the servers, the MOPS connections and the login build and parse
     * calls.
     */
    private static final XmlJavaDocHelper XML = new XmlJavaDocHelper();

    /**
     * Static state is set once in startServer and read by every test that uses the shared server.
     */
    private static Mib mib;
    private static MibTable groups;
    private static MopsServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        mib = MibLoader.load(VACM);
        // The table's index is security model and then security name, which is the order addEntry
        // takes below and the order the edit-config Index lists.
        groups = new MibTable(mib, new ObjectName(VACM + "::vacmSecurityToGroupEntry"));
        // Starting row with index (2, public). The SQL test expects exactly this one row with
        // group "ro" before it inserts.
        MibTableEntry entry = groups.addEntry(Integer32.valueOf(2), OctetString.valueOf("public"));
        entry.setValue("vacmGroupName", OctetString.valueOf("ro"));
        entry.setValue("vacmSecurityToGroupStorageType", Integer32.valueOf(3));
        entry.setValue("vacmSecurityToGroupStatus", Integer32.valueOf(1));
        // The shared server exposes only this table, so SQL and get-config on other tables find
        // nothing.
        server = new MopsServer(List.of(groups), XML, mib);
        // start() returns the port to connect to, and every connection is made on the loopback
        // address.
        port = server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void sqlOverMopsWithTheMibOfTheServer() throws Exception {
        // the client reads its MIB from the server
        Mib clientMib = new Mib();
        // A plain socket GET of /mibs.xml returns the server's MIB as XML. It is loaded into an
        // empty Mib so the client resolves the same object names as the server.
        try (Socket socket = connect(port)) {
            HttpMessage answer = exchange(socket, HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/mibs.xml"));
            new MibLoader(clientMib).loadXML(new ByteArrayInputStream(answer.getContentData()));
        }
        assertNotNull(clientMib.getMibAttribute(new ObjectName(VACM + "::vacmGroupName")));

        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(connect(port));
        channel.setSessionHandler(new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test"));
        SyncCallback<Map<String, String>> login = new SyncCallback<>();
        channel.login(login);
        // run() waits for the callback and throws its failure, which is how later tests catch
        // LoginException; getResult() is read only after it returns.
        login.run();
        assertEquals("Administrator", login.getResult().get("role"));

        // The connection reuses the already logged-in channel and the MIB read from the server.
        MibConnection connection = MibConnection.createMopsConnection(channel, XML, clientMib, null);
        MibStatement statement = connection.createStatement();
        // rows joins the entries with "|", so the single starting row yields just "ro".
        assertEquals("ro", rows(statement.executeQuery("select vacmGroupName from vacmSecurityToGroupEntry")));

        // The insert is checked on the server-side table itself, which shows the SQL reached the
        // table the server holds.
        statement.execute("insert into vacmSecurityToGroupEntry (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (2, \"private\", \"rw\")");
        assertEquals(2, groups.getEntryList().size());
        // execute returns the number of rows it changed: only the inserted row matches the
        // security name, so 1.
        assertEquals(1, statement.execute("update vacmSecurityToGroupEntry set vacmGroupName = \"admin\" where vacmSecurityName = \"private\""));
        assertEquals("admin|ro", rows(statement.executeQuery("select vacmGroupName from vacmSecurityToGroupEntry order by vacmGroupName")));
        statement.execute("delete from vacmSecurityToGroupEntry where vacmSecurityName = \"private\"");
        // Deleting the inserted row brings the shared table back to its one starting row.
        assertEquals(1, groups.getEntryList().size());

        SyncCallback<Object> closed = new SyncCallback<>();
        connection.close(closed);
        closed.run();
    }

    @Test
    void passwordChangeOnlyWithTheFlag() throws Exception {
        // A second server with no tables; only its authenticator matters here.
        MopsServer fpcServer = new MopsServer(Collections.emptyList(), XML, mib);
        // The server builds its authenticators from this supplier. isFPC returning true makes the
        // login answer with PW_CHANGE_REQUESTED, as asserted below.
        fpcServer.setServerAuthenticator(() -> new MopsServerAuthenticator() {
            @Override
            protected boolean isFPC() {
                return true;
            }
        });
        int fpcPort = fpcServer.start();
        try {
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(connect(fpcPort));
            MopsClientAuthenticator authenticator = new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test");
            channel.setSessionHandler(authenticator);
            SyncCallback<Map<String, String>> login = new SyncCallback<>();
            channel.login(login);
            LoginException refused = assertThrows(LoginException.class, login::run);
            assertEquals(LoginException.Type.PW_CHANGE_REQUESTED, refused.getType());

            SyncCallback<Object> changed = new SyncCallback<>();
            // pwChange runs on the same authenticator after the refused login. Finishing without
            // an exception shows the flagged server accepts the change.
            authenticator.pwChange("newPassword1", changed);
            changed.run();
            channel.close();
        } finally {
            fpcServer.stop();
        }

        // without the flag the server does not know the resource
        HttpClientChannel channel = new HttpClientChannel();
        // The shared server has the default authenticator, so a password change there is answered
        // with 404. LoginException's toString gives the type and the HTTP code.
        channel.setSocket(connect(port));
        SyncCallback<Object> changed = new SyncCallback<>();
        new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test").pwChange("newPassword1", changed);
        assertEquals("HTTP_ERROR, code: 404", assertThrows(LoginException.class, changed::run).toString());
        channel.close();
    }

    @Test
    void loginOverTls() throws Exception {
        // The keystore sits under the test classpath root. It is created with the JDK's keytool
        // the first time and reused on later runs.
        File keystore = new File(MopsServerTest.class.getResource("/").getFile(), "cert/mops_private.jks");
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                    keystore.getPath(), "-storetype", "JKS", "-storepass", "mops123", "-keypass", "mops123", "-alias", "mops",
                    "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
            // Exit code 0 means keytool wrote the key pair; anything else fails the test before
            // the server starts.
            assertEquals(0, keytool.waitFor());
        }
        MopsServer tlsServer = new MopsServer(Collections.emptyList(), XML, mib);
        tlsServer.setUsePKI(true);
        // startSecure takes 0 as its first argument, allows only TLSv1.2, and returns the port to
        // connect to.
        int tlsPort = tlsServer.startSecure(0, new String[] {"TLSv1.2"});
        try {
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            // TrustAllManager lets the client accept the self-generated key pair without a trust
            // store.
            context.init(null, new javax.net.ssl.TrustManager[] {new hmi.network.http.trustmanager.TrustAllManager()}, null);
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), tlsPort));
            channel.setSessionHandler(new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test"));
            SyncCallback<Map<String, String>> login = new SyncCallback<>();
            channel.login(login);
            login.run();
            assertEquals("local", login.getResult().get("authType"));
            channel.close();
        } finally {
            tlsServer.stop();
        }
    }

    @Test
    void errorAnswers() throws Exception {
        try (Socket socket = connect(port)) {
            // Login done by hand: the login XML is posted to /mops_login and the session key is
            // parsed from the reply, so later requests can set the authorization header directly.
            HttpMessage login = post("/mops_login", MopsAuthenticatorUtils.buildLogin(XML, "admin", "private", "test", null));
            String key = MopsAuthenticatorUtils.parseLoginOk(XML, new String(exchange(socket, login).getContent())).getSessionKey();

            HttpMessage unknownKey = post("/mops_data", getConfig("IF-MIB", "ifEntry"));
            // Digits put in front of the real key give a key the server never issued, so it
            // answers 401 with a Mops challenge.
            unknownKey.setRequestProperty("authorization", "Mops 999" + key);
            HttpMessage answer = exchange(socket, unknownKey);
            assertEquals(HttpMessage.StatusCode.CT_UNAUTHORIZED, answer.getStatusCode());
            assertEquals("Mops realm=mops", answer.getStringParameterValue("WWW-Authenticate"));

            // An unclosed rpc element is answered with HTTP 400 rather than an XML error reply.
            assertEquals(HttpMessage.StatusCode.CT_BAD_REQUEST, exchange(socket, data(key, "<rpc message-id=\"1\">")).getStatusCode());

            // Unknown names still get HTTP success. The error is an attribute in the body: on the
            // MIB element for an unknown module, and on the Node element for an unknown entry.
            Document reply = XML.parseDocument(new String(exchange(socket, data(key, getConfig("NO-SUCH-MIB", "x"))).getContent()));
            assertEquals("noSuchName", ((Element) reply.getElementsByTagName("MIB").item(0)).getAttribute("error"));
            reply = XML.parseDocument(new String(exchange(socket, data(key, getConfig(VACM, "noSuchEntry"))).getContent()));
            assertEquals("noSuchName", ((Element) reply.getElementsByTagName("Node").item(0)).getAttribute("error"));

            // This message has no authorization header, so the server asks for Basic credentials.
            HttpTunnelMessage basic = new HttpTunnelMessage("/mops_data", getConfig(VACM, "vacmSecurityToGroupEntry").getBytes());
            assertEquals("Basic realm=mops", exchange(socket, basic).getStringParameterValue("WWW-Authenticate"));
            // preRequest adds Basic credentials to the same message. Sending it again returns the
            // group table, with the starting row's attribute value in the spaced hex form checked
            // below.
            new BasicClientAuthenticator(new AuthenticationScheme("admin", "private".getBytes())).preRequest(basic);
            String groupsReply = new String(exchange(socket, basic).getContent());
            assertTrue(groupsReply.contains(">72 6F</Attribute>"), groupsReply);

            // A CORS preflight with an Origin header is answered with any origin allowed and the
            // methods POST,GET.
            HttpMessage preflight = HttpMessage.buildRequestMessage(HttpMessage.Method.OPTIONS, "/mops_data");
            preflight.setRequestProperty("Origin", "http://127.0.0.1");
            answer = exchange(socket, preflight);
            assertEquals("*", answer.getStringParameterValue("Access-Control-Allow-Origin"));
            assertEquals("POST,GET", answer.getStringParameterValue("Access-Control-Allow-Methods"));

            // After logout returns 200, the same key gets 401, so the session ends with logout.
            HttpMessage logout = post("/mops_logout", "");
            logout.setRequestProperty("authorization", "Mops " + key);
            assertEquals(HttpMessage.StatusCode.ST_SUCCESS_OK, exchange(socket, logout).getStatusCode());
            assertEquals(HttpMessage.StatusCode.CT_UNAUTHORIZED, exchange(socket, data(key, getConfig(VACM, "vacmSecurityToGroupEntry"))).getStatusCode());
        }
    }

    @Test
    void tunnelRequestAnsweredWithoutReloginOrWithoutResponse() throws Exception {
        // 401 for a URI that is not re-logged in automatically
        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(connect(port));
        // Auto-relogin is enabled only for a different URI, so the 401 for /mops_data reaches the
        // callback as a RequestException.
        channel.setAutoRelogin(true, "/mops_other");
        assertEquals("RequestException, HTTP Status: 401", String.valueOf(request(channel)));
        channel.close();

        // the peer closes the connection without answering
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            channel = new HttpClientChannel();
            channel.setSocket(connect(peer.getLocalPort()));
            peer.accept().close();
            assertTrue(request(channel) instanceof IOException);
            channel.close();
        }
    }

    /** Sends a get-config through the channel and returns the response or the error given to the callback. */
    private static Object request(HttpClientChannel channel) throws Exception {
        // Either callback completes the future, so the helper returns whichever comes first. The
        // 10 second bound makes a missing callback fail with TimeoutException instead of hanging.
        java.util.concurrent.CompletableFuture<Object> result = new java.util.concurrent.CompletableFuture<>();
        channel.sendRequest(new HttpTunnelMessage("/mops_data", getConfig(VACM, "vacmSecurityToGroupEntry").getBytes()),
                new hmi.network.mib.table.RequestCallback() {
                    @Override
                    public void onResponseReceived(hmi.network.mib.table.Request request, hmi.network.mib.table.Response response) {
                        result.complete(response);
                    }

                    @Override
                    public void onError(hmi.network.mib.table.Request request, Exception exception) {
                        result.complete(exception);
                    }
                });
        return result.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    void editConfigAnswersTheErrorOfAnAttribute() throws Exception {
        // A private table with one row, so this test's changes never touch the shared server.
        MibTable table = new MibTable(mib, new ObjectName(VACM + "::vacmSecurityToGroupEntry"));
        table.addEntry(Integer32.valueOf(2), OctetString.valueOf("public")).setValue("vacmGroupName", OctetString.valueOf("ro"));
        // The controller throws wrongValue only for the value "bad" and lets every other value
        // through.
        table.setValueController((entry, name, value) -> {
            if (value.equals(OctetString.valueOf("bad"))) {
                throw new MibTableEntry.InvalidValueException(MibTable.SnmpErrorTag.wrongValue, null);
            }
        });
        // The model is called directly, with no server, socket or login.
        MopsResponderModel model = new MopsResponderModel(List.of(table), mib, XML);

        // a value that cannot be converted for the attribute's syntax
        String reply = answer(model, editConfig("<Set name=\"vacmSecurityToGroupStorageType\">x</Set>"));
        assertTrue(reply.contains("error=\"invalid-value\"") && !reply.contains("<ok/>"), reply);

        // a value the entry refuses, on an entry addressed by its index
        reply = answer(model, editConfig("<Index><Attribute name=\"vacmSecurityModel\">2</Attribute>"
                + "<Attribute name=\"vacmSecurityName\">70 75 62 6C 69 63</Attribute></Index><Set name=\"vacmGroupName\">62 61 64</Set>"));
        assertTrue(reply.contains("error=\"wrongValue\""), reply);
    }

    @Test
    void editConfigDestroysTheEntriesThroughTheDeleteHook() throws Exception {
        MibTable table = new MibTable(mib, new ObjectName(VACM + "::vacmSecurityToGroupEntry"));
        MibTableEntry entry = table.addEntry(Integer32.valueOf(2), OctetString.valueOf("public"));
        entry.setValue("vacmGroupName", OctetString.valueOf("ro"));
        MopsResponderModel model = new MopsResponderModel(List.of(table), mib, XML);
        List<MibTableEntry> deleted = new java.util.ArrayList<>();
        // The hook collects each entry the model deletes, so the test can check which entry was
        // removed.
        model.setOnDeleteHandler(new MopsResponderModel.OnDeleteHandler() {
            @Override
            public void deleteEntry(MopsResponderModel mode, MibTableEntry deletedEntry) {
                deleted.add(deletedEntry);
            }
        });

        // Status 6 and a group change in one request: the reply is ok, the hook got the entry and
        // the table is empty. The entry still holds "ro", so the Set that follows the status is
        // not applied to the removed entry.
        String reply = answer(model, editConfig("<Set name=\"vacmSecurityToGroupStatus\">6</Set><Set name=\"vacmGroupName\">72 77</Set>"));
        assertTrue(reply.contains("<ok/>"), reply);
        assertEquals(List.of(entry), deleted);
        assertTrue(table.getEntryList().isEmpty());
        assertEquals(OctetString.valueOf("ro"), entry.getValue("vacmGroupName", null));
    }

    @Test
    void stopClosesTheServerSockets() throws Exception {
        // Starting and then stopping must leave the port refusing connections, checked by
        // expecting ConnectException.
        MopsServer stopped = new MopsServer(Collections.emptyList(), XML, mib);
        int stoppedPort = stopped.start();
        stopped.stop();
        assertThrows(ConnectException.class, () -> connect(stoppedPort).close());
    }

    @Test
    void authenticatorsAndLoginsLeaveNoThreadRunning() throws Exception {
        // Constructing authenticators must add no non-daemon thread. containsAll is used because a
        // thread from an earlier test may end meanwhile, which shrinks the second set.
        Set<Thread> before = nonDaemonThreads();
        new MopsServerAuthenticator();
        new MopsServerAuthenticator();
        // no new thread; one of an earlier test may end meanwhile
        Set<Thread> after = nonDaemonThreads();
        assertTrue(before.containsAll(after), after.toString());

        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(connect(port));
        MopsClientAuthenticator authenticator = new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test");
        Thread[] loginThread = new Thread[1];
        // The listener records the thread that reports the login. After a 5 second join that
        // thread must be dead, so login leaves no thread running.
        authenticator.setAuthenticationListener(info -> loginThread[0] = Thread.currentThread());
        channel.setSessionHandler(authenticator);
        SyncCallback<Map<String, String>> login = new SyncCallback<>();
        channel.login(login);
        login.run();
        loginThread[0].join(5000);
        assertFalse(loginThread[0].isAlive());
        channel.close();
    }

    @Test
    void passwordChangeFailsWhenTheConnectionDrops() throws Exception {
        // The fake peer reads one chunk of the request and closes without answering, so pwChange
        // fails with type RECEIVE.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(connect(dropping.getLocalPort()));
            new Thread(() -> {
                try (Socket accepted = dropping.accept()) {
                    accepted.getInputStream().read(new byte[8192]);
                } catch (IOException e) {
                    // the client sees the closed connection
                }
            }).start();
            SyncCallback<Object> changed = new SyncCallback<>();
            new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "test").pwChange("newPassword1", changed);
            assertEquals(LoginException.Type.RECEIVE, assertThrows(LoginException.class, changed::run).getType());
        }
    }

    /**
     * Snapshot of the live threads that would keep the JVM running.
     */
    private static Set<Thread> nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).collect(Collectors.toSet());
    }

    /**
     * Wraps the node content in rpc, mibOperation and edit-config for the VACM group entry, always
     * with message-id 8.
     */
    private static String editConfig(String node) {
        return "<rpc xmlns=\"urn:ietf:params:xml:ns:netconf:base:1.0\" message-id=\"8\"><mibOperation xmlns=\"urn:x-mops:1.0\">"
                + "<edit-config><MIBData><MIB name=\"" + VACM + "\"><Node name=\"vacmSecurityToGroupEntry\">" + node
                + "</Node></MIB></MIBData></edit-config></mibOperation></rpc>";
    }

    /**
     * Calls performRequest directly. Errors come in the body, so HTTP 200 is asserted with the
     * body as the failure message.
     */
    private static String answer(MopsResponderModel model, String request) throws IOException {
        HttpTunnelMessage reply = (HttpTunnelMessage) model.performRequest(new HttpTunnelMessage("/mops_data", request.getBytes()));
        assertEquals(HttpMessage.StatusCode.ST_SUCCESS_OK, reply.getStatusCode(), new String(reply.getContent()));
        return new String(reply.getContent());
    }

    /**
     * Asks for vacmGroupName under the given MIB and node; the error test varies both to reach the
     * MIB and Node errors.
     */
    private static String getConfig(String mibName, String node) {
        return "<rpc xmlns=\"urn:ietf:params:xml:ns:netconf:base:1.0\" message-id=\"7\"><mibOperation xmlns=\"urn:x-mops:1.0\">"
                + "<get-config><source><running-config/></source><MIBData><MIB name=\"" + mibName + "\"><Node name=\"" + node + "\">"
                + "<Get name=\"vacmGroupName\"/></Node></MIB></MIBData></get-config></mibOperation></rpc>";
    }

    /**
     * A POST to /mops_data carrying the session key in the Mops authorization header.
     */
    private static HttpMessage data(String key, String body) {
        HttpMessage msg = post("/mops_data", body);
        msg.setRequestProperty("authorization", "Mops " + key);
        return msg;
    }

    private static HttpMessage post(String uri, String body) {
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, uri);
        msg.setRequestProperty("content-type", "application/xml");
        msg.setContent(body.getBytes());
        return msg;
    }

    /**
     * Writes the complete message and parses one response from the stream. The socket stays open,
     * so several exchanges share a connection and its session.
     */
    private static HttpMessage exchange(Socket socket, HttpMessage request) throws IOException {
        socket.getOutputStream().write(request.getCompleteMsg());
        return new HttpMessage(socket.getInputStream());
    }

    private static Socket connect(int serverPort) throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), serverPort);
    }

    /**
     * Joins each entry's toString(true) with "|", with no separator before the first entry. An
     * empty result gives "".
     */
    private static String rows(hmi.network.sql_lite.NavigableResultSet rs) {
        StringBuilder sb = new StringBuilder();
        for (hmi.network.sql_lite.NavigableResultSet.Entry entry : rs.getEntryList()) {
            sb.append(sb.length() == 0 ? "" : "|").append(entry.toString(true));
        }
        return sb.toString();
    }
}
