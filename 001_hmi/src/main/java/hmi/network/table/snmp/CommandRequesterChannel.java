package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.snmp.AsyncEvent;
import hmi.network.snmp.AsyncListener;
import hmi.network.snmp.MultiChannelHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * Class Channel handles communication for a SNMPRequester with a single
 * SNMP Agent, allowing one outstanding request at a time.
 */
@GwtIncompatible
public class CommandRequesterChannel extends ClientChannelAdapter implements AsyncListener
{
	private final MultiChannelHandler channel;
	private final InetSocketAddress address;
	private RequestCallback requestCallback;
	private final int timeout;
	private final int retries;
	private boolean outstanding = false;

	/**
	 * Initializes a new instance of this Channel to communicate with a SNMP Agent.
	 *
	 * @param address the remote address of the SNMP Agent
	 * @param timeout timeout for an outstanding request
	 * @param retries number of retransmissions for an outstanding request
	 * @throws IOException if the underlying channel cannot be created
	 */
	public CommandRequesterChannel(InetSocketAddress address, int timeout, int retries) throws IOException
	{
		this.address = address;
		channel = new MultiChannelHandler(1,-1);
		this.timeout = timeout;
		this.retries = retries;
		channel.addAsyncListener(this);
	}	
	
	/**
	 * Gets the address of the SNMP Agent.
	 *
	 * @return the remote address
	 */
	public InetSocketAddress getAddress()
	{
		return address;
	}	

	/** {@inheritDoc} */
	@Override
	public synchronized void send(MibMessage message, RequestCallback requestCallback)
	{
		if (outstanding) {
			throw new IllegalStateException();
		}
		outstanding = true;

		LOGGER.log(Level.FINE, "sendRequest to: {0}", address);
		this.requestCallback = requestCallback;

		channel.addToQueue(((SnmpMessage)message).msg, address, timeout, retries);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void msgReceived(AsyncEvent event)
	{
		LOGGER.fine("");

		SnmpMessage message = new SnmpMessage(
				event.getFirstMsg().getReceivedMsg(), 
				event.getFirstMsg().getDestinationAddress());
		
		outstanding = false;
		requestCallback.onResponseReceived(null, new Response(message));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void msgTimedOut(AsyncEvent event)
	{
		LOGGER.fine("");

		SnmpMessage message = new SnmpMessage(
				event.getFirstMsg().getSendMessage(), 
				event.getFirstMsg().getDestinationAddress());

		outstanding = false;
		requestCallback.onError(new Request(message), new RequestTimeoutException());
	}

	/** {@inheritDoc} */
	@Override
	public void close(AsyncCallback callback)
	{
		try {
			channel.shutdown();
			
			Scheduler.get().scheduleDeferred(() ->  callback.onSuccess(null));
		} 
		catch (Exception e) {
			Scheduler.get().scheduleDeferred(() ->  callback.onFailure(e));
		}
	}
}
