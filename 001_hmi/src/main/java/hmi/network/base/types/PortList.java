package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;

import java.util.BitSet;

/**
 * A set of ports as in Q-BRIDGE-MIB's PortList: port 1 is the most significant bit of the first octet.
 */
public class PortList {

    private final BitSet ports;

    /**
     * @param ports bit n set for port n (n &gt;= 1)
     */
    public PortList(BitSet ports) {
        this.ports = (BitSet) ports.clone();
    }

    /**
     * @param length the number of octets of the result
     */
    public OctetString toOctetString(int length) {
        byte[] b = new byte[length];
        for (int port = ports.nextSetBit(1); port >= 1 && port <= length * 8; port = ports.nextSetBit(port + 1)) {
            b[(port - 1) / 8] |= (byte) (0x80 >> ((port - 1) % 8));
        }
        return new OctetString(b);
    }
}
