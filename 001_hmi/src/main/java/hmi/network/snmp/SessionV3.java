/*
 * Runs an SNMPv3 session to one address, where a discovery handshake must finish before ordinary
 * requests are sent. When a message is queued in INIT or HANDSHAKE_TIMED_OUT state, a handshake
 * message is queued ahead of it, and ordinary messages wait in WAIT_FOR_REPORT status. A report
 * PDU answering the handshake supplies the engine ID, boots and time, which are then copied into
 * each later outgoing message. Handshake timeouts or parse failures fail the waiting messages
 * through the listener, and the next queued message starts a new handshake.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.OctetString;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.logging.Level;

@GwtIncompatible
class SessionV3 extends Session {
  private final AsyncListener cb;

  /**
   * Handshake progress; HANDSHAKE_TIMED_OUT acts like INIT in that the next addToQueue restarts
   * discovery.
   */
  enum State {
    INIT,
    HANDSHAKE_IN_PROGRESS,
    HANDSHAKE_FINISHED,
    HANDSHAKE_TIMED_OUT
  };

  State state;

  private final String authentication;
  private final byte[] authenticationPassword;
  private final byte[] privacyPassword;
  private OctetString contextEngineID;
  private OctetString msgAuthorativeEngineID;
  private int engineTime;
  private int engineBoots;

  /**
   * A value of -1 means the engine time has not been advanced yet.
   */
  private long lastAccess = -1;


  SessionV3(InetSocketAddress address, String authentication, byte[] authenticationPassword,byte[] privacyPassword, AsyncListener cb) {
    super(address);
    this.state = State.INIT;
    this.authentication = authentication;
    this.authenticationPassword = authenticationPassword;
    this.privacyPassword = privacyPassword;
    this.cb = cb;
  }

  /**
   * check if a msg must be retryed or deleted.
   * 
   * @param currentTimeMillis
   */
  @Override
  synchronized void checkTimeout(long currentTimeMillis) {
    // Retries is decremented before hasRetries is checked, so each expiry uses up one retry.
    Iterator<Msg> it = msgList.iterator();
    Msg msg;
    while (it.hasNext()) {
      msg = it.next();
      if (msg.isTimeExceeded(currentTimeMillis)) {
        msg.retries--;
        if (msg.hasRetries()) {
          msg.status = Msg.Status.QUEUED;
          msg.setNewTimeout();
        } else {
          msg.setTimeout(Msg.Reason.NORMAL);
          // An expired handshake message stays in the list; it only flips the state so that the
          // loop below fails everything waiting on it.
          if (msg.handshakeMessage) {
            state = State.HANDSHAKE_TIMED_OUT;
          } else {
            cb.msgTimedOut(new AsyncEvent(this, msg));
            it.remove();
          }
        }
      }
    }
    if (state == State.HANDSHAKE_TIMED_OUT) {
      // Every message still held behind the handshake is reported with reason HANDSHAKE_TIMED_OUT
      // and removed from the list.
      Iterator<Msg> it1 = msgList.iterator();
      while (it1.hasNext()) {
        Msg m = it1.next();
        if (m.status == Msg.Status.WAIT_FOR_REPORT) {
          m.setTimeout(Msg.Reason.HANDSHAKE_TIMED_OUT);
          cb.msgTimedOut(new AsyncEvent(this, m));
          it1.remove();
        }
      }
    }
  }

  @Override
  synchronized void addToQueue(Msg msg) {
    // doHandshake re-enters this method on the same lock with the state already
    // HANDSHAKE_IN_PROGRESS. This queues the handshake message before msg without recursing again.
    if (state == State.HANDSHAKE_TIMED_OUT || state == State.INIT) {
      doHandshake();
    }
    // Handshake messages are never held, otherwise nothing could ever complete the handshake.
    if (!msg.handshakeMessage) {
      if (state == State.HANDSHAKE_IN_PROGRESS) {
        msg.status = Msg.Status.WAIT_FOR_REPORT;
      }
    }
    super.addToQueue(msg);
  }


  private synchronized void receiveReportPDU(Msg m, MessageV3 reportMsg) {
    LOGGER.finest("");
    // A report for an ordinary request means the agent rejected it. It is reported as timed out
    // with reason REPORT_PDU_RECEIVED and removed, matched by identity.
    if (!m.handshakeMessage) {
      Iterator<Msg> it = msgList.iterator();
      while (it.hasNext()) {
        Msg msg = it.next();
        if (msg == m) {
          m.setTimeout(Msg.Reason.REPORT_PDU_RECEIVED);
          cb.msgTimedOut(new AsyncEvent(this, m));
          it.remove();
        }
      }
    } else {
      m.setReceived();
      if (reportMsg.getNonTrapPDU().getVarBindList().size() > 0) {
        LOGGER.log(Level.INFO, "VarBind-Elements: {0}", reportMsg.getNonTrapPDU().getVarBindList().size());
      }

      // Stores the engine parameters from the report, then releases held messages by setting them
      // back to QUEUED.
      contextEngineID = reportMsg.getContextEngineID();
      msgAuthorativeEngineID = reportMsg.getUSM().getMsgAuthoritativeEngineID();
      engineTime = reportMsg.getUSM().getMsgAuthoritativeEngineTime();
      engineBoots = reportMsg.getUSM().getMsgAuthoritativeEngineBoots();
      state = State.HANDSHAKE_FINISHED;
      for (Msg msg : msgList) {
        if (msg.status == Msg.Status.WAIT_FOR_REPORT) {
          msg.status = Msg.Status.QUEUED;
        }
      }
    }
  }

  private void setSecurityParameter(MessageV3 msg) {
    msg.setContextEngineID(contextEngineID);// TODO: verify if I need it
    msg.getUSM().setMsgAuthoritativeEngineID(msgAuthorativeEngineID);
    msg.getUSM().setMsgAuthoritativeEngineTime(engineTime);
    msg.getUSM().setMsgAuthoritativeEngineBoots(engineBoots);
  }

  /*
   * Advances the local notion of the engine time by the whole seconds passed since the last access.
   */
  private void updateEngineTime() {
    // On the first call lastAccess is set to now, so nothing is added.
    if (lastAccess == -1) {
      lastAccess = System.currentTimeMillis();
    }
    long currentTime = System.currentTimeMillis();
    // Sub-second remainders are dropped at each call, e.g. two calls 1500 ms apart add 1 second
    // each.
    engineTime += (currentTime - lastAccess) / 1000;
    lastAccess = currentTime;
  }

  /*
   * Takes over the received engine boots and time if they are newer than the local ones.
   */
  private void updateEngineBootsAndTime(int recEngineBoots, int recEngineTime) {
    // Compares (boots, time) in order. With a local value of (3, 100), a received (3, 90) is
    // ignored, while (3, 120) or (4, 5) is taken.
    if ((recEngineBoots > engineBoots) || ((recEngineBoots == engineBoots) && (recEngineTime > engineTime))) {
      engineBoots = recEngineBoots;
      engineTime = recEngineTime;
    }
  }

  private void doHandshake() {
    // create message 1:
    MessageV3 getReportMsg = new MessageV3(new NonTrapPDU(160));
    Msg m = new Msg(getReportMsg, getAddress());
    m.handshakeMessage = true;
    // The state must be set before addToQueue, or addToQueue would start another handshake.
    state = State.HANDSHAKE_IN_PROGRESS;
    addToQueue(m);
  }


  private void send(Msg msg, DatagramChannel channel) throws IOException, SnmpException {
    if (msg.getSendMessage() instanceof MessageV3) {
      // Time is advanced even for handshake messages, but only ordinary messages receive the
      // learned parameters.
      updateEngineTime();
      if (!msg.handshakeMessage) {
        // use the engine parameters learned from the handshake
        setSecurityParameter((MessageV3) msg.getSendMessage());
      }
    }
    sendIntern(msg, channel);
  }

  @Override
  synchronized void receive(byte data[]) throws SnmpException {
    LOGGER.finest("receive");
    MessageV3 responseMsg;
    try {
      // Parsing uses the session credentials; any failure goes to the catch block below.
      responseMsg = new MessageV3(data, data.length, authentication, authenticationPassword, privacyPassword);
      int id = responseMsg.getNonTrapPDU().getRequestId();
      Msg m = getMsg(id);
      if (m != null) {
        if (responseMsg.getNonTrapPDU().getType() == 168) { // ReportPDU
          receiveReportPDU(m, responseMsg);
        } else {
          m.setReceived();
          m.setReceivedMsg(responseMsg);
          cb.msgReceived(new AsyncEvent(this, m));
          removeMsg(id);
          // Engine boots and time from each normal response keep the local clock in step with the
          // agent.
          updateEngineBootsAndTime(responseMsg.getUSM().getMsgAuthoritativeEngineBoots(), responseMsg.getUSM().getMsgAuthoritativeEngineTime());
        }
      } else {
        if (LOGGER.isLoggable(Level.WARNING)) {
          LOGGER.log(Level.WARNING, "Received unexpected message with id: {0}, entries in msgList: {1}", new Object[] {id, msgList.size()});
          msgList.forEach(msg -> LOGGER.log(Level.WARNING, "outstanding id: {0})", new Object[] {msg.getSendMessage().getNonTrapPDU().getRequestId()}));
        }
      }
    } catch (Exception ex) {
      // A receive failure during the handshake is treated like a handshake timeout. Held messages
      // are reported with the exception attached, and the exception is rethrown to the caller.
      if (state == State.HANDSHAKE_IN_PROGRESS) {
        state = State.HANDSHAKE_TIMED_OUT;
        for (Msg m : msgList) {
          if (m.status == Msg.Status.WAIT_FOR_REPORT) {
            m.setTimeout(Msg.Reason.EXCEPTION_ON_RECEIVING_HANDSHAKE_MESSAGE);
            m.possibleException = ex;
            cb.msgTimedOut(new AsyncEvent(this, m));
          }
        }
      }
      throw ex;
    }
  }

  @Override
  synchronized void send(DatagramChannel channel) throws SnmpException, IOException {
    // check if we can send message.
    // if id a Msg in queue -> get first msg and send;
    Msg msg = null;
    // Takes the first QUEUED message and gives it a fresh request id, so a retried message is sent
    // under a new id.
    for (Msg m : msgList) {
      if (m.status == Msg.Status.QUEUED) {
        msg = m;
        msg.setId(getNextId());
        break;
      }
    }
    send(msg, channel);
  }

}
