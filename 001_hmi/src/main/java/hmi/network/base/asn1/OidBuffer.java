/*
 * Holds sub-identifiers in a mutable list so index values can be appended or consumed from the
 * front. Each cut method removes the leading nodes it decodes, so calls must follow the order of
 * the index columns. Failures throw OidException, and nodes consumed before a failure stay
 * removed.
 */
package hmi.network.base.asn1;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of sub-identifiers; builds table indexes and cuts index values from the front of an instance oid
 * (RFC 2578 7.7).
 */
public class OidBuffer {

    /**
     * Sub-identifiers are kept as signed ints; cut reads them back as unsigned.
     */
    private final List<Integer> nodes = new ArrayList<>();

    public OidBuffer() {
    }

    public OidBuffer(Oid oid) {
        add(oid);
    }

    public OidBuffer add(Oid oid) {
        for (int n : oid.getNodes()) {
            nodes.add(n);
        }
        return this;
    }

    public Oid getOid() {
        int[] a = new int[nodes.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = nodes.get(i);
        }
        return new Oid(a);
    }

    public int getSize() {
        return nodes.size();
    }

    public void removeAt(int pos) {
        nodes.remove(pos);
    }

    private long cut() {
        if (nodes.isEmpty()) {
            throw new OidException("Index oid too short");
        }
        // Masking restores the unsigned value, so a stored -1 comes back as 4294967295.
        return nodes.remove(0) & 0xFFFFFFFFL;
    }

    private byte[] cutBytes(int len) {
        // Checking the length first makes a too short buffer fail before any node is removed.
        if (len > nodes.size()) {
            throw new OidException("Index oid too short for " + len + " sub-identifiers");
        }
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            long v = cut();
            if (v > 255) {
                throw new OidException("Sub-identifier is no octet: " + v);
            }
            b[i] = (byte) v;
        }
        return b;
    }

    public Integer32 cutInteger() {
        // The cast keeps the low 32 bits, so 4294967295 becomes Integer32 -1 instead of failing
        // the range check.
        return Integer32.valueOf((int) cut());
    }

    public Gauge cutGauge() {
        return Gauge.valueOf(cut());
    }

    public TimeTicks cutTimeTicks() {
        return TimeTicks.valueOf(cut());
    }

    public IpAddress cutIpAddress() {
        try {
            return IpAddress.getByAddress(cutBytes(4));
        } catch (UnknownHostException ex) {
            throw new OidException("Invalid IpAddress index", ex);
        }
    }

    /**
     * @param implied true: the rest of the oid, false: preceded by its length
     */
    public OctetString cutOctetString(boolean implied) {
        return new OctetString(cutBytes(implied ? nodes.size() : (int) cut()));
    }

    public OctetString cutOctetString(int fixedLen) {
        return new OctetString(cutBytes(fixedLen));
    }

    /**
     * @param implied true: the rest of the oid, false: preceded by its length
     */
    public Oid cutObjectIdentifier(boolean implied) {
        int len = implied ? nodes.size() : (int) cut();
        if (len > nodes.size()) {
            throw new OidException("Index oid too short for " + len + " sub-identifiers");
        }
        // Copies the leading len nodes before clearing them from the list.
        Oid o = getOid().subOid(0, len);
        nodes.subList(0, len).clear();
        return o;
    }

    @Override
    public String toString() {
        return getOid().toString();
    }
}
