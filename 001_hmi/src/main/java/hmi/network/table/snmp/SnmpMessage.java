package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.mib.table.MibMessage;
import hmi.network.snmp.Message;
import hmi.network.snmp.SnmpException;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * An SNMP message sent or received by a {@link CommandRequesterChannel}.
 */
@GwtIncompatible
public class SnmpMessage implements MibMessage
{
	final Message msg;

	/**
	 * @param msg the SNMP message
	 * @param address the address of the agent it goes to or comes from
	 */
	public SnmpMessage(Message msg, InetSocketAddress address)
	{
		this.msg = msg;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getData() throws IOException
	{
		try {
			return msg.toCodedByteBuffer();
		}
		catch (SnmpException e) {
			throw new IOException(e);
		}
	}
}
