package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Number;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;

import java.util.ArrayList;
import java.util.List;

/**
 * The allowed sizes (OCTET STRING) or values (numbers) of a syntax: one or more ranges {@code min..max}.
 */
public class Ranges {

    private final List<long[]> ranges = new ArrayList<>();

    public void addRange(long min, long max) {
        ranges.add(new long[] {min, max});
    }

    public List<long[]> getRanges() {
        return ranges;
    }

    /**
     * Checks the length of an octet string or the value of a number against the ranges; other values pass.
     */
    public void check(ASN1Class value) throws ValueOutOfRangeException {
        long v;
        if (value instanceof OctetString) {
            v = ((OctetString) value).getLength();
        } else if (value instanceof ASN1Number) {
            v = ((ASN1Number) value).longValue();
        } else {
            return;
        }
        if (!contains(v)) {
            throw new ValueOutOfRangeException("Value <" + value + "> is out of range " + this);
        }
    }

    private boolean contains(long v) {
        for (long[] r : ranges) {
            if (v >= r[0] && v <= r[1]) {
                return true;
            }
        }
        return ranges.isEmpty();
    }

    /**
     * Adapts a sample value to the first range: pads a too short octet string, moves a number to the minimum.
     */
    public ASN1Class adaptSize(ASN1Class value) {
        if (ranges.isEmpty()) {
            return value;
        }
        long min = ranges.get(0)[0];
        if (value instanceof OctetString) {
            OctetString os = (OctetString) value;
            return os.getLength() < min ? new OctetString(os.getBytes(), (int) min) : os;
        }
        if (value instanceof ASN1Number && !contains(((ASN1Number) value).longValue())) {
            if (value instanceof Integer32) {
                return Integer32.valueOf(min);
            }
            if (value instanceof Gauge) {
                return Gauge.valueOf(min);
            }
        }
        return value;
    }

    public Long getMax() {
        Long max = null;
        for (long[] r : ranges) {
            if (max == null || r[1] > max) {
                max = r[1];
            }
        }
        return max;
    }

    public boolean hasFixedSize() {
        return ranges.size() == 1 && ranges.get(0)[0] == ranges.get(0)[1];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (long[] r : ranges) {
            if (sb.length() > 1) {
                sb.append(" | ");
            }
            sb.append(r[0]);
            if (r[0] != r[1]) {
                sb.append("..").append(r[1]);
            }
        }
        return sb.append(')').toString();
    }
}
