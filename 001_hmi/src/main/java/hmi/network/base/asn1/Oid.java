package hmi.network.base.asn1;

import java.util.Arrays;

/**
 * SNMP OBJECT IDENTIFIER; sub-identifiers are unsigned 32 bit values, {@code toString()} is the dotted text.
 */
public final class Oid extends ASN1Class {

    /** The value zeroDotZero's single-node form: also the index of a scalar instance (".0"). */
    public static final Oid ZERO_OID = new Oid(new int[]{0});

    private final int[] nodes;

    /**
     * @param dotted dotted sub-identifiers, a leading dot is allowed
     * @throws OidException if the text is no oid
     */
    public Oid(String dotted) {
        String s = dotted.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (s.isEmpty()) {
            nodes = new int[0];
            return;
        }
        String[] parts = s.split("\\.", -1);
        nodes = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                nodes[i] = Integer.parseUnsignedInt(parts[i]);
            }
        } catch (NumberFormatException ex) {
            throw new OidException("Invalid oid: " + dotted, ex);
        }
    }

    /**
     * @param node a single sub-identifier
     */
    public Oid(long node) {
        if (node < 0 || node > 0xFFFFFFFFL) {
            throw new OidException("Sub-identifier out of range: " + node);
        }
        nodes = new int[]{(int) node};
    }

    /**
     * Concatenates the given oids.
     */
    public Oid(Oid[] oids) {
        int len = 0;
        for (Oid o : oids) {
            len += o.nodes.length;
        }
        nodes = new int[len];
        int pos = 0;
        for (Oid o : oids) {
            System.arraycopy(o.nodes, 0, nodes, pos, o.nodes.length);
            pos += o.nodes.length;
        }
    }

    Oid(int[] nodes) {
        this.nodes = nodes;
    }

    int[] getNodes() {
        return nodes.clone();
    }

    public int getSize() {
        return nodes.length;
    }

    /**
     * @return the sub-identifier at pos (unsigned 32 bit value stored in an int)
     */
    public int getNodeAt(int pos) {
        return nodes[pos];
    }

    /**
     * @return the sub-identifiers from pos to the end
     */
    public Oid subOid(int from) {
        return subOid(from, nodes.length);
    }

    /**
     * @return the sub-identifiers from (inclusive) to toExcl (exclusive)
     */
    public Oid subOid(int from, int toExcl) {
        return new Oid(Arrays.copyOfRange(nodes, from, toExcl));
    }

    /**
     * @return the first n sub-identifiers
     */
    public Oid getOidFromStart(int n) {
        return subOid(0, n);
    }

    public boolean beginsWith(Oid prefix) {
        return prefix.nodes.length <= nodes.length
                && Arrays.equals(nodes, 0, prefix.nodes.length, prefix.nodes, 0, prefix.nodes.length);
    }

    public Oid concat(Oid oid) {
        return new Oid(new Oid[]{this, oid});
    }

    /**
     * Lexicographic order of the unsigned sub-identifiers.
     */
    public int compareTo(Oid oid) {
        return Arrays.compareUnsigned(nodes, oid.nodes);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Oid) {
            return compareTo((Oid) o);
        }
        return super.compareTo(o);
    }

    /**
     * @return true if low &lt;= this &lt;= high
     */
    public boolean isBetween(Oid low, Oid high) {
        return compareTo(low) >= 0 && compareTo(high) <= 0;
    }

    /**
     * @return the quoted text: SQL and RPN take such values as OctetStrings and convert them by the column's syntax
     */
    @Override
    public String toRpnStringValue() {
        return "\"" + toString() + "\"";
    }

    @Override
    public Oid toOid(boolean withLength) {
        return withLength ? new Oid(new Oid[]{new Oid(nodes.length), this}) : this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Oid && Arrays.equals(nodes, ((Oid) obj).nodes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nodes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int n : nodes) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(Integer.toUnsignedString(n));
        }
        return sb.toString();
    }
}
