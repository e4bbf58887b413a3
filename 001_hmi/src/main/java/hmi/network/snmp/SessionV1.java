/*
 * Manages SNMP v1 and v2c request messages queued for one destination address. addToQueue rejects
 * other versions or addresses, while send takes the first QUEUED message, gives it a fresh id and
 * transmits it. receive matches a parsed reply to its message by request id and reports it through
 * the listener. checkTimeout requeues expired messages while retries remain, otherwise reports and
 * drops them. These methods are synchronized because they share msgList.
 */
package hmi.network.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;

@GwtIncompatible
class SessionV1 extends Session {
  private final AsyncListener cb;

  SessionV1(InetSocketAddress address, AsyncListener cb) {
    super(address);
    this.cb = cb;
  }

  /**
   * Rejects a message whose payload is not v1 or v2c, or whose destination differs from this
   * session's address.
   */
  private void check(Msg m) {
    check(m.getSendMessage());
    if (!m.getDestinationAddress().equals(getAddress())) {
      throw new IllegalArgumentException();
    }
  }

  private void check(Message m) {
    if (!((m instanceof MessageV1) || (m instanceof MessageV2c))) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  synchronized void addToQueue(Msg msg) {
    check(msg);
    super.addToQueue(msg);
  }

  /**
   * check if a msg must be retryed or deleted.
   * 
   * @param currentTimeMillis
   */
  @Override
  synchronized void checkTimeout(long currentTimeMillis) {
    Iterator<Msg> it = msgList.iterator();
    while (it.hasNext()) {
      Msg msg = it.next();
      if (msg.isTimeExceeded(currentTimeMillis)) {
        // Each expiry uses up one retry before deciding whether to resend.
        msg.retries--;
        if (msg.hasRetries()) {
          msg.status = Msg.Status.QUEUED;
          msg.setNewTimeout();
        } else {
          msg.setTimeout(Msg.Reason.NORMAL);
          cb.msgTimedOut(new AsyncEvent(this, msg));
          // Removing through the iterator keeps the loop over msgList valid.
          it.remove();
        }
      }
    }
  }

  private void send(Msg msg, DatagramChannel channel) throws SnmpException, IOException {
    check(msg);
    sendIntern(msg, channel);
  }

  @Override
  synchronized void receive(byte[] data) throws SnmpException {
    LOGGER.finest("receive");
    Message responseMessage = Message.parseCodedData(data, data.length);
    check(responseMessage);
    int id = responseMessage.getNonTrapPDU().getRequestId();
    Msg msg = getMsg(id);
    if (msg != null) {
      msg.setReceived();
      msg.setReceivedMsg(responseMessage);
      cb.msgReceived(new AsyncEvent(this, msg));
      removeMsg(id);
    } else {
      LOGGER.warning("msg == null");
    }
  }

  @Override
  synchronized void send(DatagramChannel channel) throws SnmpException, IOException {
    Msg msg = null;
    for (Msg m : msgList) {
      if (m.status == Msg.Status.QUEUED) {
        msg = m;
        // The id is reassigned on every transmission, so receive finds the message by the id of
        // its latest send.
        msg.setId(getNextId());
        break;
      }
    }
    send(msg, channel);
  }
}
