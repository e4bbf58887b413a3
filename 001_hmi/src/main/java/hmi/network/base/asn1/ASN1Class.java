package hmi.network.base.asn1;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Base class of all SNMP (ASN.1) values.
 * <br/>
 * {@code toString()} gives the asn1 format text of the value.
 */
public abstract class ASN1Class implements Comparable<Object> {

    private static final Pattern DECIMAL = Pattern.compile("^-?[0-9]+$");

    private static final Pattern DOTTED = Pattern.compile("^[0-9]+(\\.[0-9]+)+$");

    /**
     * Parses an RPN literal: a decimal number gives an Integer32 (a Gauge above the Integer32 range),
     * a double quoted text an OctetString, a dotted number an Oid.
     *
     * @return null for everything else (identifiers, true/false/Null, lists, 'strings')
     */
    public static ASN1Class tryParse(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        // The length check keeps a lone quote character from being taken as an opening and closing
        // quote at once.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return OctetString.valueOf(s.substring(1, s.length() - 1));
        }
        if (DECIMAL.matcher(s).matches()) {
            try {
                long l = Long.parseLong(s);
                // Values in the Integer32 range become Integer32 and larger ones become Gauge;
                // "2147483648", one above Integer.MAX_VALUE, gives a Gauge.
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return Integer32.valueOf(l);
                }
                return Gauge.valueOf(l);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        if (DOTTED.matcher(s).matches()) {
            try {
                return new Oid(s);
            } catch (OidException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the text that {@link #tryParse(String)} reads back as this value
     */
    public String toRpnStringValue() {
        return toString();
    }

    /**
     * @return true for the SNMPv2 exception values (noSuchObject, noSuchInstance, endOfMibView)
     */
    public boolean isExceptionClass() {
        return false;
    }

    /**
     * Encodes the value as a table index (RFC 2578 7.7).
     *
     * @param withLength prefix variable length values with their length (not IMPLIED)
     */
    public abstract Oid toOid(boolean withLength);

    /**
     * Numbers compare by value, other values of the same class by their natural order, the rest by text.
     */
    @Override
    public int compareTo(Object o) {
        if (this instanceof ASN1Number && o instanceof ASN1Number) {
            if (this instanceof Counter64 || o instanceof Counter64) {
                // unsigned 64 bit: the decimal values order it, the lower 64 bits do not
                return new BigInteger(toString()).compareTo(new BigInteger(o.toString()));
            }
            // Different number classes compare by longValue, so an Integer32 and a Gauge holding 5
            // compare as equal.
            return Long.compare(((ASN1Number) this).longValue(), ((ASN1Number) o).longValue());
        }
        // Anything else compares as text; a null argument is compared as the text "null".
        return toString().compareTo(String.valueOf(o));
    }
}
