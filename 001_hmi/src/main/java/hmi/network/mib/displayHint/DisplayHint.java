/*
 * Parses display-hint format strings into spec objects and uses those specs to convert values
 * between their ASN.1 form and display text. Both static entry points reset one shared parser
 * under a lock. They return either a Number spec (a radix plus optional implied decimal places) or
 * an OctetString spec (a sequence of count, format and separator entries). Number converts integer
 * ASN.1 values to and from text. OctetString walks bytes or characters through its entries in
 * order, then reuses the last entry until the input runs out.
 */
package hmi.network.mib.displayHint;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.NotConvertableException;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DisplayHint {

    /**
     * Created on first use and reset with each new hint after that; its parse and ReInit methods
     * are called statically, so all callers share its state.
     */
    private static DisplayHintParser parser;

    /**
     * Must run under LOCK, since it swaps the input that the following parse call reads from the
     * shared parser.
     */
    private static void initParser(String format) {
        Reader stream = new StringReader(format);
        if (parser == null) {
            parser = new DisplayHintParser(stream);
        } else {
            DisplayHintParser.ReInit(stream);
        }
    }

    /**
     * Serializes hint parsing, so no other thread can reset the parser between initParser and the
     * parse call.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns the parsed octet-string spec; a malformed hint surfaces as ParseException from the
     * parser.
     */
    public static OctetString parseOctetStringFormat(
            String displayOctetStringHint) throws ParseException {
        // create or reset the parser
        synchronized (LOCK) {
            initParser(displayOctetStringHint);

            // parse expression
            return DisplayHintParser.parseOctetStringFormat();
        }
    }

    public static Number parseNumberFormat(String displayNumberHint) throws ParseException {

        // create or reset the parser
        synchronized (LOCK) {
            initParser(displayNumberHint);

            // parse expression
            return DisplayHintParser.parseNumberFormat();
        }
    }

    /**
     * Spec for integer-valued types: a radix and, for decimal, an optional count of implied
     * decimal places.
     */
    public static class Number {

        private Integer decimalPlaces;
        private Format format;

        enum Format {
            HEX('x'), DECIMAL('d'), OCTAL('o'), BINARY('b');

            /**
             * Maps a hint character to its format; any other character throws
             * IllegalArgumentException.
             */
            public static Format fromValue(int value) {
                switch (value) {
                    case 'd':
                        return DECIMAL;
                    case 'x':
                        return HEX;
                    case 'o':
                        return OCTAL;
                    case 'b':
                        return BINARY;
                    default:
                        throw new IllegalArgumentException();
                }
            }

            private final char value;

            private Format(char value) {
                this.value = value;
            }

            /**
             * Radix used for BigInteger text conversion, e.g. HEX gives 16.
             */
            public int getRadix() {
                switch (this) {
                    case BINARY:
                        return 2;
                    case DECIMAL:
                        return 10;
                    case HEX:
                        return 16;
                    case OCTAL:
                        return 8;
                }
                return 0;
            }

            @Override
            public String toString() {
                return String.valueOf(value);
            }

        }

        void setFormat(Number.Format format) {
            this.format = format;
        }

        void setDecimalPlaces(int decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }

        /**
         * Rebuilds the hint text, e.g. DECIMAL with 2 places gives "d-2" and HEX gives "x"; format
         * must be set first.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(format.toString());
            if (decimalPlaces != null) {
                sb.append("-").append(decimalPlaces);
            }

            return sb.toString();
        }

        public String convert2String(ASN1Class asn1Value) {

            // Goes through the value's text form, so the ASN.1 class's toString is expected to
            // yield a plain decimal integer.
            BigInteger decimalNumber = new BigInteger(asn1Value.toString());

            // Decimal places apply only to DECIMAL; with any other format they are ignored.
            if (Format.DECIMAL == format && decimalPlaces != null) {
                // The value 1234 with 2 places becomes unscaled value 1234 with scale 2, i.e.
                // 12.34; toPlainString avoids exponent notation.
                BigDecimal bg = new BigDecimal(decimalNumber, decimalPlaces);
                return bg.toPlainString();
            } else {
                // e.g. 255 with HEX gives "FF"; a negative value keeps its leading minus sign.
                return decimalNumber.toString(format.getRadix()).toUpperCase();
            }
        }

        /**
         * Reverse of convert2String: parses display text in this radix and builds an instance of
         * the requested integer type.
         */
        public ASN1Class convert2ASN1Object(Class<? extends ASN1Class> asn1clazz,
                String displayString) {

            // Removes the implied decimal point first: "12.34" with 2 places is multiplied by 100
            // to give 1234.00, and toBigInteger drops any remaining fraction. This step is outside
            // the try, so its NumberFormatException is not wrapped.
            if (Format.DECIMAL == format && decimalPlaces != null) {
                BigDecimal bg = new BigDecimal(displayString);
                displayString = bg.multiply(new BigDecimal(Math.pow(10, decimalPlaces)))
                        .toBigInteger().toString();
            }
            try {

                BigInteger bi = new BigInteger(displayString, format.getRadix());

                // Each supported type is built from the decimal text of the parsed value;
                // Counter64 takes the BigInteger directly.
                if (asn1clazz.equals(Integer32.class)) {
                    return Integer32.decode(bi.toString());
                } else if (asn1clazz.equals(Gauge.class)) {
                    return Gauge.parseGauge(bi.toString());
                } else if (asn1clazz.equals(TimeTicks.class)) {
                    return TimeTicks.parseTimeTicks(bi.toString());
                } else if (asn1clazz.equals(Counter.class)) {
                    return Counter.parseCounter(bi.toString());
                } else if (asn1clazz.equals(Counter64.class)) {
                    return Counter64.valueOf(bi);
                } else {
                    throw new IllegalArgumentException();
                }

            } catch (Exception ex) {
                // Any failure, including digits invalid for the radix, an unsupported class or an
                // exception from the type's factory, is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Spec for byte strings: parallel lists hold, for each entry position, a count, a format and
     * an optional separator.
     */
    public static class OctetString {

        /**
         * numberList and formatList are expected to have equal length; sepCharList may be shorter
         * or hold nulls where an entry has no separator.
         */
        private final List<Integer> numberList = new ArrayList<Integer>();
        private final List<String> sepCharList = new ArrayList<String>();
        private final List<Format> formatList = new ArrayList<Format>();

        /**
         * e.g. byte -1 (0xFF) becomes 255.
         */
        private int getUnsignedByte(byte b) {
            return b < 0 ? b + 256 : b;
        }

        enum Format {

            ASCII('a'), TEXT('t'), DECIMAL('d'), BINARY('b'), OCTAL('o'), HEX('x');
            private final char value;

            private Format(char value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return String.valueOf(value);
            }

        }

        /**
         * Inserts at pos and shifts later entries, so entries are expected to be added in position
         * order.
         */
        void setFormat(int pos, OctetString.Format format) {
            formatList.add(pos, format);
        }

        void setNumber(int pos, int number) {
            numberList.add(pos, number);
        }

        /**
         * Pads with nulls so the separator lands at index pos even when earlier entries had none;
         * e.g. with size 0 and pos 2, two nulls are added first.
         */
        void setSepChar(int pos, String sepChar) {
            for (int i = sepCharList.size(); i < pos; i++) {
                sepCharList.add(i, null);
            }
            sepCharList.add(pos, sepChar);
        }

        /**
         * Rebuilds the hint, e.g. entries (1, DECIMAL, ".") and (2, HEX, none) give "1d.2x".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < formatList.size(); i++) {
                if (numberList.get(i) != null) {
                    sb.append(numberList.get(i));
                }
                sb.append(formatList.get(i).toString());
                String sepCharactor = getSepChar(i);
                if (sepCharactor != null) {
                    sb.append(sepCharactor);
                }
            }
            return sb.toString();
        }

        /**
         * BINARY and OCTAL entries work only for output; converting text back to bytes is allowed
         * only when neither occurs.
         */
        public boolean canConvertToASN1Object() {
            return !formatList.stream().anyMatch(f -> {
                return f == Format.BINARY || f == Format.OCTAL;
            });
        }

        public hmi.network.base.asn1.OctetString convert2ASN1Object(String displayString) throws
                NotConvertableException {

            if (!canConvertToASN1Object()) {
                throw new NotConvertableException();
            }

            // convert to bytes by format
            List<Byte> byteList = new ArrayList<Byte>();
            // sourcePos is the next character index in displayString.
            int pos, sourcePos = 0;
            // Applies entries in order while input remains; each call returns the new position,
            // which may be one past the end after a trailing separator is consumed.
            for (pos = 0; pos < numberList.size() && sourcePos < displayString.length(); pos++) {
                sourcePos = convert2Asn1Object(numberList.get(pos), formatList.get(pos),
                        getSepChar(pos), displayString, byteList, sourcePos);
            }

            // repeat the last format for the remaining input
            pos--;
            // The preceding decrement makes pos the last entry applied. With empty input neither
            // loop runs and an empty string results; non-empty input needs at least one entry.
            while (sourcePos < displayString.length()) {
                sourcePos = convert2Asn1Object(numberList.get(pos), formatList.get(pos),
                        getSepChar(pos), displayString, byteList, sourcePos);
            }

            // Unboxes the collected bytes for the OctetString constructor.
            byte[] bytes = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                bytes[i] = byteList.get(i);
            }
            return new hmi.network.base.asn1.OctetString(bytes);
        }

        public String convert2String(hmi.network.base.asn1.OctetString asn1Value) {
            StringBuilder sb = new StringBuilder();

            // convert bytes by format
            int pos, sourcePos = 0;
            for (pos = 0; pos < numberList.size() && sourcePos < asn1Value.getLength(); pos++) {
                sourcePos = convert2String(numberList.get(pos), formatList.get(pos),
                        getSepChar(pos), asn1Value, sb, sourcePos);
            }

            // repeat the last format for the remaining bytes
            pos--;
            while (sourcePos < asn1Value.getLength()) {
                sourcePos = convert2String(numberList.get(pos), formatList.get(pos),
                        getSepChar(pos), asn1Value, sb, sourcePos);
            }

            return sb.toString();
        }

        /**
         * Yields null for entries without a stored separator or beyond the end of the list.
         */
        private String getSepChar(int pos) {
            return sepCharList.size() > pos ? sepCharList.get(pos) : null;
        }

        /**
         * Renders up to number bytes from sourcePos with one format and returns the position after
         * them; fewer bytes are taken when the value ends early.
         */
        private int convert2String(int number, OctetString.Format format, String sepChar,
                hmi.network.base.asn1.OctetString source, StringBuilder sb, int sourcePos) {

            List<Byte> byteList = new ArrayList<Byte>();
            for (int j = 0; j < number && sourcePos < source.getLength(); sourcePos++, j++) {
                byteList.add(source.getBytes()[sourcePos]);
            }

            // ASCII and TEXT both decode the slice as UTF-8.
            if (format == OctetString.Format.ASCII || format == OctetString.Format.TEXT) {
                byte[] d = new byte[byteList.size()];
                for (int i = 0; i < byteList.size(); i++) {
                    d[i] = byteList.get(i);
                }
                try {
                    sb.append(new String(d, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    sb.append(String.valueOf('\uFFFD'));
                }
            } else if (format == OctetString.Format.DECIMAL) {

                byte[] primitiveByteArray = new byte[byteList.size()];
                for (int i = 0; i < byteList.size(); i++) {
                    primitiveByteArray[i] = byteList.get(i);
                }
                // The whole slice forms one unsigned big-endian number, e.g. bytes 0x01 0x00 give
                // "256".
                sb.append(new BigInteger(1, primitiveByteArray).toString());
            } else if (format == OctetString.Format.OCTAL) {
                // Each byte is written separately without padding, e.g. 8 gives "10".
                byteList.forEach(b -> {
                    sb.append(Integer.toString(getUnsignedByte(b), 8));
                });
            } else if (format == OctetString.Format.HEX) {
                // Each byte becomes two lowercase digits, e.g. 10 gives "0a".
                for (byte b : byteList) {
                    String s = Integer.toString(getUnsignedByte(b), 16);
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    sb.append(s);
                }
            } else if (format == OctetString.Format.BINARY) {
                // Each byte becomes exactly eight digits.
                byteList.forEach(b -> {
                    sb.append(toBinaryString(b));
                });
            }

            // The separator is written only while bytes remain, so the output never ends with one.
            if (sepChar != null && sourcePos < source.getLength()) {
                sb.append(sepChar);
            }
            return sourcePos;
        }

        /**
         * Parses one entry's worth of the source from sourcePos, appends the bytes to byteList and
         * returns where the next entry starts.
         */
        private int convert2Asn1Object(int number, OctetString.Format format, String sepChar,
                String source, List<Byte> byteList, int sourcePos) throws NotConvertableException {

            // DECIMAL reads a whole number up to the separator, or to the end when there is no
            // separator or it is not found, rather than reading character by character.
            if (format == OctetString.Format.DECIMAL) {
                Integer endIndex = null;
                if (sepChar != null) {
                    endIndex = source.indexOf(sepChar, sourcePos);
                }
                if (endIndex == null || endIndex == -1) {
                    endIndex = source.length();
                }
                // An empty or non-numeric slice throws NumberFormatException, which is not
                // converted.
                BigInteger b = new BigInteger(source.substring(sourcePos, endIndex));

                // Writes the number as exactly number big-endian bytes and keeps only its
                // low-order bytes: with number 2, "258" gives 0x01 0x02, and with number 1, "256"
                // gives 0x00.
                for (int i = number - 1; i >= 0; i--) {
                    byteList.add((byte) (b.shiftRight(8 * i).intValue() & 0xFF));
                }
                // Skips the separator; at the end of input this gives length + 1, which still ends
                // the callers' loops.
                sourcePos = endIndex + 1;

            } else {
                // Here number counts input characters for ASCII and TEXT, or hex digit pairs, not
                // output bytes.
                for (int j = 0; j < number && sourcePos < source.length(); j++) {
                    String sourceToParse;
                    // Takes one char at a time; a non-ASCII char such as 'é' adds two UTF-8 bytes.
                    if (format == OctetString.Format.ASCII || format == OctetString.Format.TEXT) {
                        for (byte b : source.substring(sourcePos, sourcePos + 1).getBytes(
                                StandardCharsets.UTF_8)) {
                            byteList.add(b);
                        }
                    } else if (format == OctetString.Format.HEX) {
                        // An odd trailing digit leaves fewer than two characters, which is
                        // reported as an invalid length.
                        try {
                            sourceToParse = source.substring(sourcePos, sourcePos + 2);
                        } catch (IndexOutOfBoundsException ex) {
                            throw new NotConvertableException("Invalid length", ex,
                                    source);
                        }
                        // Non-hex characters throw NumberFormatException here.
                        byteList.add((byte) Integer.parseInt(sourceToParse, 16));
                        // two hex digits per byte
                        sourcePos++;
                    } else {
                        // BINARY and OCTAL reach this point only when the canConvertToASN1Object
                        // check is bypassed.
                        throw new NotConvertableException();
                    }
                    sourcePos++;
                }

                // After the characters, the next one must be the separator unless the input has
                // ended; it is then skipped, which may move one past the end.
                if (sepChar != null) {
                    if (source.length() > sourcePos
                            && !source.substring(sourcePos, sourcePos + 1).equals(sepChar)) {
                        throw new NotConvertableException("Invalid format, " +
                                "missing separator character", source);
                    }
                    sourcePos++;
                }
            }

            return sourcePos;
        }

        /**
         * Only the low eight bits are examined, so a sign-extended byte such as -1 gives
         * "11111111".
         */
        private static String toBinaryString(int i) {
            StringBuilder sb = new StringBuilder();
            sb.append((i & 0x80) == 0 ? "0" : "1");
            sb.append((i & 0x40) == 0 ? "0" : "1");
            sb.append((i & 0x20) == 0 ? "0" : "1");
            sb.append((i & 0x10) == 0 ? "0" : "1");
            sb.append((i & 0x08) == 0 ? "0" : "1");
            sb.append((i & 0x04) == 0 ? "0" : "1");
            sb.append((i & 0x02) == 0 ? "0" : "1");
            sb.append((i & 0x01) == 0 ? "0" : "1");

            return sb.toString();
        }

    }

}
