package hmi.network.ssh;

import hmi.network.telnet.TelnetProtocolInterface;

/**
 * The terminal panel of an SSH session: the same plain terminal as for telnet (output appended on the event dispatch
 * thread, typed keys sent).
 */
public abstract class SSHProtocolInterface extends TelnetProtocolInterface {

}
