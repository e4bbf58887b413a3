/*
 * Command-line demo that sends one SNMP get request to each address from a prefix plus 1 through a
 * count, on one port, through a MultiChannelHandler. It then sleeps and exits. Settings come from
 * hmi.snmp.demo.* system properties, and version 1 is used unless the version is "3". Listener
 * callbacks tally the outcomes by reason, and the elapsed time is printed once the tallies add up
 * to the number of addresses.
 */
package hmi.network.snmp.demo;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.snmp.AsyncEvent;
import hmi.network.snmp.AsyncListener;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV1;
import hmi.network.snmp.MessageV3;
import hmi.network.snmp.Msg;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.VarBind;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.LogManager;

public class MultiAsyncDemo implements AsyncListener {

  /**
   * MessageFormat pattern that prints a millisecond timestamp as clock time with milliseconds.
   */
  private static final String FORMAT = "{0,time,HH:mm:ss.SSS}";
  private MessageFormat formatter;

  // settings (system properties hmi.snmp.demo.*), defaulting to the snmpd agents of stubs/snmpd/start-snmpd.sh on this machine
  private static final int SUBNET_MAX = Integer.getInteger("hmi.snmp.demo.count", 10);

  private static final int PORT = Integer.getInteger("hmi.snmp.demo.port", 16161);

  private static final int RUNS = 1;

  /**
   * The host number is appended as text, e.g. "127.0.0." plus 3 gives 127.0.0.3.
   */
  private static final String START_ADDRESS = System.getProperty("hmi.snmp.demo.prefix", "127.0.0.");

  /**
   * After this sleep the process exits, even if answers are still outstanding.
   */
  private final int WAIT_TIME = Integer.getInteger("hmi.snmp.demo.wait", 20000); // [ms] wait time after the messages have been queued

  private final boolean PRINT_CALLBACKS = true;

  /**
   * Set in main from the version property before run starts.
   */
  private boolean v1 = false;

  public static void main(String[] args) throws Exception {
    // Sets the network.snmp logger to WARNING, while the console handler passes everything down to
    // FINEST.
    String s = "network.snmp.level=WARNING\njava.util.logging.ConsoleHandler.level=FINEST\nhandlers= java.util.logging.ConsoleHandler";
    LogManager lm = LogManager.getLogManager();
    lm.readConfiguration(new ByteArrayInputStream(s.getBytes()));
    MultiAsyncDemo demo = new MultiAsyncDemo();
    demo.init();
    // Any value other than "3" selects version 1, e.g. "2" still sends version 1 messages.
    demo.v1 = !"3".equals(System.getProperty("hmi.snmp.demo.version", "1"));
    demo.run();
  }


  private int recMessages = 0;
  private int timeoutMessages = 0;
  private int errorParsingPDU = 0;
  private int handshakeTimedOut = 0;
  private int reportPDUReceived = 0;
  private long started;

  private final MultiChannelHandler ah = new MultiChannelHandler(15, 2000);


  public MultiAsyncDemo() throws Exception {}


  /**
   * Registers this object as the listener, so results of queued messages arrive in msgReceived and
   * msgTimedOut.
   */
  void init() {
    ah.addAsyncListener(this);
  }

  /**
   * Converts the millisecond value l to a Date and formats it with a new MessageFormat on each
   * call.
   */
  public void print(String text, long l) {
    StringBuffer sb = new StringBuffer();
    Date date = new Date();
    Object[] args = new Object[1];
    date.setTime(l);
    args[0] = date;
    formatter = new MessageFormat(FORMAT);
    formatter.format(args, sb, null);
    System.out.println(text + " " + sb.toString());
  }

  private void run() throws Exception {
    for (int i = 0; i < RUNS; i++) {
      // Counters are reset per run, so check compares only the current run's outcomes against
      // SUBNET_MAX.
      started = System.currentTimeMillis();
      print("started at", started);
      recMessages = 0;
      timeoutMessages = 0;
      errorParsingPDU = 0;
      handshakeTimedOut = 0;
      reportPDUReceived = 0;

      pingSubnet();
      Thread.sleep(WAIT_TIME);
    }
    System.exit(0);
  }

  private void pingSubnet() throws Exception {
    // The loop is inclusive, so the default count of 10 targets hosts .1 through .10, each with
    // its own freshly built message.
    for (int i = 1; i <= SUBNET_MAX; i++) {
      ah.addToQueue(v1 ? buildV1Message() : buildV3Message(), new InetSocketAddress(InetAddress.getByName(START_ADDRESS + i), PORT));
    }
  }

  private static Message buildV1Message() {
    NonTrapPDU pdu = new NonTrapPDU(160);
    pdu.addVarBind(new VarBind(new Oid("1.3.6.1.2.1.1.7.0")));
    MessageV1 msg = new MessageV1(pdu);
    msg.setCommunity(OctetString.valueOf(System.getProperty("hmi.snmp.demo.community", "public")));
    return msg;
  }


  private static Message buildV3Message() {
    NonTrapPDU pdu = new NonTrapPDU(160);
    pdu.addVarBind(new VarBind(new Oid("1.3.6.1.2.1.1.7.0")));
    MessageV3 msg = new MessageV3(pdu);
    msg.getUSM().setAuthentication(System.getProperty("hmi.snmp.demo.auth", "MD5"));
    // The default privacy and privacy password are empty strings, with authentication only.
    msg.getUSM().setPrivacy(System.getProperty("hmi.snmp.demo.priv", ""));
    msg.getUSM().setAuthenticationPassword(System.getProperty("hmi.snmp.demo.authPassword", "md5password").getBytes());
    msg.getUSM().setPrivacyPassword(System.getProperty("hmi.snmp.demo.privPassword", "").getBytes());
    msg.getUSM().setMsgUserName(OctetString.valueOf(System.getProperty("hmi.snmp.demo.user", "md5user")));
    return msg;
  }

  private void printMsgCount() {
    System.out.println("Rec: " + recMessages + ",timeout: " + timeoutMessages + ", ErrorParsingPDU: " + errorParsingPDU + ", HandshakeTimeout: " + handshakeTimedOut + ", ReportPDU received: " + reportPDUReceived);
  }

  private void check() {
    printMsgCount();
    // Each address should end in exactly one counter, so the timing line is printed once all
    // results have come in.
    if (recMessages + timeoutMessages + errorParsingPDU + handshakeTimedOut + reportPDUReceived == SUBNET_MAX) {
      print("check", System.currentTimeMillis());
      System.out.println("used time: " + (System.currentTimeMillis() - started));
      printMsgCount();
    }
  }

  @Override
  public void msgReceived(AsyncEvent e) {
    if (PRINT_CALLBACKS) {
      print("callback (msgReceived) at", System.currentTimeMillis());
      for (Msg msg : e.msgList) {
        System.out.println(msg.getDestinationAddress().getAddress().getHostAddress() + " " + msg.getTimerInfo());
      }
    }
    // One event may carry several messages, so the count goes up by the list size, not by one.
    recMessages += e.msgList.size();
    check();
  }

  @Override
  public void msgTimedOut(AsyncEvent e) {
    for (Msg msg : e.msgList) {
      // Each message is tallied by reason. An unexpected reason ends the process at once.
      if (msg.getReason() == Msg.Reason.NORMAL) {
        timeoutMessages++;
      } else if (msg.getReason() == Msg.Reason.EXCEPTION_ON_RECEIVING_HANDSHAKE_MESSAGE) {
        errorParsingPDU++;
      } else if (msg.getReason() == Msg.Reason.HANDSHAKE_TIMED_OUT) {
        handshakeTimedOut++;
      } else if (msg.getReason() == Msg.Reason.REPORT_PDU_RECEIVED) {
        reportPDUReceived++;
      }
      else {
        System.out.println("unknown msg.Reason: " + msg.getReason());
        System.exit(0);
      }
    }
    if (PRINT_CALLBACKS) {
      print("callback(timeout) at", System.currentTimeMillis());
      for (Msg m : e.msgList) {
        System.out.println(m.getDestinationAddress().getAddress().getHostAddress() + " " + m.getTimerInfo());
      }
    }
    check();
  }

}
