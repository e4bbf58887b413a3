package hmi.network.mib.table;

import java.io.IOException;

/**
 * Response wrapping a received message.
 * 
 */
public class Response {
	
	
	/**
	 * Creates a response for a received message.
	 * @param received The received message
	 */
	public Response(MibMessage received) {
		this.received = received;
	}
	
	/**
	 * Get the raw data of the received message
	 * @return raw data
	 * @throws IOException if the data cannot be read
	 */
	public byte[] getText() throws IOException {
		return received.getData();
	}
	
	public MibMessage getMibMessage() {
		return received;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Response) {
			Response compareObject =(Response) obj;
			return received.equals(compareObject.received);
		}
		return false;
	}
	private final MibMessage received;
}
