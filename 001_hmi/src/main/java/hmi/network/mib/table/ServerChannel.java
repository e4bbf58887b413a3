/*
 * Runs a blocking request-response loop: a subclass supplies receive and send, each received
 * MibMessage goes to the responder model, and any non-null reply passes through a prepare hook
 * before being sent. The loop ends when receive returns null or an IOException occurs.
 */
package hmi.network.mib.table;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ServerChannel {
	public static final String LOGGER_NAME = "network.http-tunnel.server";
	protected final static Logger LOGGER = Logger.getLogger(LOGGER_NAME);
	protected final CommandResponderModel responderModel;

	public abstract void send(MibMessage m) throws IOException;

	protected abstract MibMessage receive() throws IOException;

	public abstract void destroy() throws IOException;

	/**
	 * Hook run before each reply is sent; it does nothing unless a subclass overrides it.
	 */
	protected void prepareSendPacket(MibMessage receivedPacket,
			MibMessage sentPacket) {
	}

	protected ServerChannel(CommandResponderModel responderModel) {
		this.responderModel = responderModel;
	}

	public void run() {
		try {
			while (true) {
				final MibMessage receivedPacket;
				receivedPacket = receive();
				if (receivedPacket == null) {
					return;
				}

				final MibMessage sendPacket;
				sendPacket = responderModel.performRequest(receivedPacket);
				// A null reply means no answer is sent for that request.
				if (sendPacket != null) {
					prepareSendPacket(receivedPacket, sendPacket);
					send(sendPacket);
				}
			}
		} catch (final IOException se) {
			LOGGER.log(Level.FINE, "Catched IOException, close connection", se);
		}
	}

}
