/*
 * Runs the project's SNMP client against a local snmpd agent that a shell script starts once for
 * the class. It checks replies to SNMPv1, v2c and v3 requests, timeouts, and the handling of
 * unauthenticated and report messages. Each test gets a new MultiChannelHandler whose listener
 * copies received and timed-out messages into two queues. Tests send through addToQueue and then
 * poll those queues with a bound, so a missing reply fails instead of hanging. After its start
 * line, the agent's output is drained on a daemon thread so the process does not block on a full
 * pipe.
 */
package hmi.network.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The asynchronous SNMP client against Debian's snmpd (started by stubs/snmpd/start-snmpd.sh on 127.0.0.1).
 */
class SnmpClientTest {

    /**
     * Passed to the start script and used for AGENT, so the agent and the client agree on the
     * port.
     */
    private static final int PORT = 16261;
    private static final InetSocketAddress AGENT = new InetSocketAddress("127.0.0.1", PORT);
    /**
     * Left without a .0 instance, so the first request in the v2c test returns the next name,
     * checked to be this value plus 0.
     */
    private static final Oid SYS_CONTACT = new Oid("1.3.6.1.2.1.1.4");
    private static final Oid SYS_NAME_0 = new Oid("1.3.6.1.2.1.1.5.0");
    private static final Oid SYS_SERVICES_0 = new Oid("1.3.6.1.2.1.1.7.0");

    private static Process snmpd;

    private MultiChannelHandler handler;
    private final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<Msg> timedOut = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startAgent() throws Exception {
        // The script gets the port and two further arguments; stderr is merged so one reader sees
        // all output.
        snmpd = new ProcessBuilder("stubs/snmpd/start-snmpd.sh", String.valueOf(PORT), "1", "1")
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(snmpd.getInputStream()));
        String line;
        // Reads until the agent's version line. If the stream ends first, line is null and the
        // assertion below stops the class.
        while ((line = r.readLine()) != null && !line.startsWith("NET-SNMP version")) {
            // wait until snmpd listens
        }
        assertNotNull(line, "snmpd did not start");
        // The remaining output is discarded on a daemon thread, which does not keep the JVM alive
        // after the tests.
        Thread t = new Thread(() -> {
            try {
                r.transferTo(Writer.nullWriter());
            } catch (IOException ex) {
                // snmpd stopped
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        snmpd.destroy();
        snmpd.waitFor(5, TimeUnit.SECONDS);
    }

    @BeforeEach
    void createHandler() throws Exception {
        handler = new MultiChannelHandler(1, -1);
        handler.addAsyncListener(new AsyncListener() {
            @Override
            public void msgReceived(AsyncEvent e) {
                // An event can carry several messages, so all of them are queued.
                received.addAll(e.msgList);
            }

            @Override
            public void msgTimedOut(AsyncEvent e) {
                timedOut.addAll(e.msgList);
            }
        });
    }

    @AfterEach
    void shutdown() throws Exception {
        handler.shutdown();
    }

    private static NonTrapPDU pdu(int type, VarBind vb) {
        NonTrapPDU pdu = new NonTrapPDU(type);
        pdu.addVarBind(vb);
        return pdu;
    }

    private static <T extends CommunityMessage> T community(T msg, String community) {
        msg.setCommunity(OctetString.valueOf(community));
        return msg;
    }

    /**
     * Sends and waits up to 10 seconds for a reply. The last argument is the number of sends, as
     * the timeout test shows. Every reply must have type 162 before its PDU is returned.
     */
    private NonTrapPDU request(Message msg, InetSocketAddress address) throws Exception {
        handler.addToQueue(msg, address, 1000, 2);
        Msg m = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(m, "no reply; timed out: " + timedOut);
        assertEquals(162, m.getReceivedMsg().getNonTrapPDU().getType());
        return m.getReceivedMsg().getNonTrapPDU();
    }

    @Test
    void v1GetSysServices() throws Exception {
        NonTrapPDU reply = request(community(new MessageV1(pdu(160, new VarBind(SYS_SERVICES_0))), "public"), AGENT);
        // A positive request id shows the client assigned one.
        assertTrue(reply.getRequestId() > 0);
        assertEquals(Integer32.valueOf(72), reply.getVarBindList().get(0).getValue());
    }

    @Test
    void v2cGetNextAndSetSysContact() throws Exception {
        NonTrapPDU next = request(community(new MessageV2c(pdu(161, new VarBind(SYS_CONTACT))), "public"), AGENT);
        assertEquals(SYS_CONTACT.concat(new Oid(0)), next.getVarBindList().get(0).getName());

        // nanoTime makes the value differ on each run, so the read-back cannot pass by seeing a
        // value left by an earlier run.
        OctetString contact = OctetString.valueOf("admin@loopback " + System.nanoTime());
        // The write uses the private community and the read-back uses public, and the set must
        // report error status 0.
        NonTrapPDU set = request(community(new MessageV2c(pdu(163, new VarBind(SYS_CONTACT.concat(new Oid(0)), contact))),
                "private"), AGENT);
        assertEquals(0, set.getErrorStatus());
        NonTrapPDU get = request(community(new MessageV2c(pdu(160, new VarBind(SYS_CONTACT.concat(new Oid(0))))), "public"),
                AGENT);
        assertEquals(contact, get.getVarBindList().get(0).getValue());
    }

    /**
     * Builds a v3 request for SYS_NAME_0 with per-user settings. The CSV rows cover one user
     * without privacy and two with different privacy algorithms.
     */
    private static MessageV3 v3(String user, String auth, String authPw, String priv, String privPw) {
        MessageV3 msg = new MessageV3(pdu(160, new VarBind(SYS_NAME_0)));
        msg.getUSM().setMsgUserName(OctetString.valueOf(user));
        msg.getUSM().setAuthentication(auth);
        msg.getUSM().setAuthenticationPassword(authPw.getBytes());
        msg.getUSM().setPrivacy(priv);
        msg.getUSM().setPrivacyPassword(privPw.getBytes());
        return msg;
    }

    @ParameterizedTest
    @CsvSource({"md5user,MD5,md5password,'',''", "shaaes,SHA,shapassword,AES,aesprivpass",
        "md5des,MD5,md5password,DES,desprivpass"})
    void v3Get(String user, String auth, String authPw, String priv, String privPw) throws Exception {
        NonTrapPDU reply = request(v3(user, auth, authPw, priv, privPw), AGENT);
        assertEquals(OctetString.valueOf("hmi-loopback"), reply.getVarBindList().get(0).getValue());
    }

    @Test
    void noAgentAndWrongCommunityTimeOut() throws Exception {
        // One request goes to an address with no agent and one carries a community the agent does
        // not answer. Both must time out with reason NORMAL.
        handler.addToQueue(community(new MessageV1(pdu(160, new VarBind(SYS_SERVICES_0))), "public"),
                new InetSocketAddress("127.0.0.2", PORT), 200, 2);
        handler.addToQueue(community(new MessageV1(pdu(160, new VarBind(SYS_SERVICES_0))), "wrong"), AGENT, 200, 2);
        for (int i = 0; i < 2; i++) {
            Msg m = timedOut.poll(5, TimeUnit.SECONDS);
            assertNotNull(m);
            assertEquals(Msg.Reason.NORMAL, m.getReason());
            // Counting spaces in the timer info: a string like "t a b" splits into three parts,
            // minus one gives 2, so each request was sent twice.
            assertEquals(2, m.getTimerInfo().split(" ").length - 1, "sent twice: " + m.getTimerInfo());
        }
        assertTrue(received.isEmpty());
    }

    @Test
    void v3UnauthenticatedResponseIsRefusedForAnAuthenticatingUser() throws Exception {
        // A response encoded without authentication is refused when decoded with the MD5 user's
        // settings, but decodes when no authentication is given.
        MessageV3 response = new MessageV3(pdu(162, new VarBind(SYS_NAME_0, OctetString.valueOf("hmi-loopback"))));
        response.getUSM().setMsgAuthoritativeEngineID(OctetString.create("8000000001020304"));
        response.getUSM().setMsgUserName(OctetString.valueOf("md5user"));
        byte[] noAuth = response.toCodedByteBuffer();
        assertThrows(SnmpException.class, () -> new MessageV3(noAuth, noAuth.length, "MD5", "md5password".getBytes(), null));
        assertEquals(162, new MessageV3(noAuth, noAuth.length, "", null, null).getNonTrapPDU().getType());

        // the engine discovery's report comes unauthenticated
        MessageV3 report = new MessageV3(pdu(168, new VarBind(new Oid("1.3.6.1.6.3.15.1.1.4.0"), Integer32.valueOf(1))));
        byte[] noAuthReport = report.toCodedByteBuffer();
        assertEquals(168, new MessageV3(noAuthReport, noAuthReport.length, "MD5", "md5password".getBytes(), null)
                .getNonTrapPDU().getType());
    }

    @Test
    void v3WrongPasswordGivesReport() throws Exception {
        // With a wrong password the agent answers with a report. The message lands in the
        // timed-out queue with REPORT_PDU_RECEIVED, and nothing is received.
        handler.addToQueue(v3("md5user", "MD5", "wrongpassword", "", ""), AGENT, 1000, 2);
        Msg m = timedOut.poll(10, TimeUnit.SECONDS);
        assertNotNull(m);
        assertEquals(Msg.Reason.REPORT_PDU_RECEIVED, m.getReason());
        assertTrue(received.isEmpty());
    }
}
