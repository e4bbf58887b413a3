package hmi.network.base.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/**
 * SNMP OCTET STRING; {@code toString()} is the hex text of the bytes ("c0 a8 01 01").
 */
public final class OctetString extends ASN1Class {

    public static final OctetString EMPTY = new OctetString();

    private final byte[] value;

    public OctetString() {
        this(new byte[0]);
    }

    public OctetString(byte[] value) {
        // Cloned so that later writes to the caller's array cannot change this value, which equals
        // and hashCode read.
        this.value = value.clone();
    }

    /**
     * Copies the first len bytes of src, padded with zeros if src is shorter.
     */
    public OctetString(byte[] src, int len) {
        // A shorter len truncates and a longer one pads with zero bytes; a negative len throws.
        this.value = Arrays.copyOf(src, len);
    }

    /**
     * @return the UTF-8 bytes of the text
     */
    public static OctetString valueOf(String text) {
        return new OctetString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses hex digits, with or without spaces or colons between the bytes ("c0a80101", "c0 a8 01 01").
     */
    public static OctetString create(String hex) {
        // Spaces and colons are dropped first, so "c0:a8" and "c0 a8" both give two bytes.
        String s = hex.replaceAll("[\\s:]", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // The byte cast wraps values above 7f; "c0" (192) is stored as -64.
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return new OctetString(b);
    }

    /**
     * Parses the text of {@link #toHexString()}: bytes in hex separated by spaces.
     */
    public static OctetString decode(String hex) {
        String s = hex.trim();
        // Blank text gives the shared EMPTY value; without this check it would be split into one
        // empty token and fail to parse.
        if (s.isEmpty()) {
            return EMPTY;
        }
        String[] parts = s.split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return new OctetString(b);
    }

    public byte[] getBytes() {
        return value.clone();
    }

    /**
     * @return len bytes starting at offset
     */
    public byte[] getBytes(int offset, int len) {
        // If offset + len runs past the end, the missing bytes are zeros; an offset past the end
        // throws.
        return Arrays.copyOfRange(value, offset, offset + len);
    }

    public int getLength() {
        return value.length;
    }

    /**
     * @return the bytes as unsigned values
     */
    public short[] getShorts() {
        short[] s = new short[value.length];
        for (int i = 0; i < value.length; i++) {
            // The mask undoes sign extension; byte -64 becomes 192.
            s[i] = (short) (value[i] & 0xFF);
        }
        return s;
    }

    /**
     * @return the SNMP BITS of the string: bit 0 is the most significant bit of the first octet
     */
    public BitSet toBitSet() {
        BitSet bs = new BitSet();
        for (int i = 0; i < value.length * 8; i++) {
            // Bit i reads byte i / 8 from the top down. With bytes 80 01, bits 0 and 15 are set.
            if ((value[i / 8] & (0x80 >> (i % 8))) != 0) {
                bs.set(i);
            }
        }
        return bs;
    }

    public OctetString concat(OctetString os) {
        // Neither source array is changed; the result holds this value followed by os.
        byte[] b = Arrays.copyOf(value, value.length + os.value.length);
        System.arraycopy(os.value, 0, b, value.length, os.value.length);
        return new OctetString(b);
    }

    public String toUTF8String() {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * @return the text if the bytes are printable UTF-8, otherwise the hex text
     */
    public String toDisplayString() {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A control character that is not whitespace switches the output to hex. The one
                // exception is a NUL as the last character.
                if (Character.isISOControl(c) && !Character.isWhitespace(c) && !(c == 0 && i == s.length() - 1)) {
                    return toHexString();
                }
            }
            // The trailing NUL allowed above is dropped, so the bytes 61 62 00 display as "ab".
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        } catch (CharacterCodingException ex) {
            return toHexString();
        }
    }

    /**
     * @return the bytes in hex separated by spaces ("c0 a8 01 01")
     */
    public String toHexString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Every byte gives two lower case digits, so 0x0a is written "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    @Override
    public String toRpnStringValue() {
        // The display text is quoted so that tryParse reads it back as an OctetString.
        return "\"" + toDisplayString() + "\"";
    }

    @Override
    public Oid toOid(boolean withLength) {
        // With the length, the bytes c0 a8 give the nodes 2.192.168; without it, 192.168.
        int off = withLength ? 1 : 0;
        int[] nodes = new int[value.length + off];
        if (withLength) {
            nodes[0] = value.length;
        }
        for (int i = 0; i < value.length; i++) {
            nodes[i + off] = value[i] & 0xFF;
        }
        return new Oid(nodes);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof OctetString) {
            // Bytes compare unsigned, so ff sorts after 01. When one string is a prefix of the
            // other, the shorter one comes first.
            return Arrays.compareUnsigned(value, ((OctetString) o).value);
        }
        return super.compareTo(o);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OctetString && Arrays.equals(value, ((OctetString) obj).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
