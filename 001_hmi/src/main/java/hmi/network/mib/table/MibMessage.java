package hmi.network.mib.table;

import java.io.IOException;

/**
 * A request or response message carried by a channel.
 */
public interface MibMessage {

    byte[] getData() throws IOException;
}
