/*
 * Wraps a MibMessage so two requests are equal exactly when their messages are equal.
 */
package hmi.network.mib.table;

public class Request {
	public final MibMessage msg;

	public Request(MibMessage msg) {
		this.msg = msg;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Request) {
			Request compareObject = (Request) obj;
			return msg.equals(compareObject.msg);
		}
		return false;
	}
}
