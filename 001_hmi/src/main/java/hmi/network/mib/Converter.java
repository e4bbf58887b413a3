package hmi.network.mib;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.BridgeId;
import hmi.network.base.types.MacAddress;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts between Attribute values and actual display values that are used by the UI.
 * For example an ASCIIConverter will convert Java string values to hex strings and vice versa.
 */
public interface Converter {

  /**
   * Shared instances. Every implementation except ScrambledConverter has a private constructor, so
   * for those these are the only instances.
   */
  static final Converter SCRAMBLED_CONVERTER = new Converter.ScrambledConverter();
  static final Converter ASCII_CONVERTER = new Converter.ASCIIConverter();
  static final Converter IPV4_CONVERTER = new Converter.IPv4Converter();
  static final Converter NONE_CONVERTER = new Converter.NoneConverter();
  static final Converter MAC_ADDRESS_CONVERTER = new Converter.MacAddressConverter();
  static final Converter BRIDGEID_CONVERTER = new Converter.BrigedIdConverter();

  /**
   * Converts the passed value to the display value.
   *
   * @param asn1String java object representation of the passed value.
   * @return display value
   */
  public String toDisplayString(String asn1String);

  /**
   * Converts the passed display value to the asn1 value.
   *
   * @param displayString display value
   * @return java object representation of the passed display String.
   */
  public String toAsn1String(String displayString);

  /**
   * Returns the name of the converter implementation.
   *
   * @return the unique name of the implementation.
   */
  public String getName();

  /**
   * the abstract implementation does nothing.
   */
  static abstract class AbstractConverter implements Converter {
    /**
     * Both directions return the value unchanged by default, so subclasses override only the
     * direction they convert.
     */
    @Override
    public String toDisplayString(String asn1String) {
      return asn1String;
    }

    @Override
    public String toAsn1String(String displayString) {
      return displayString;
    }

  }

  /**
   * Converter that does nothing.
   */
  public static class NoneConverter extends AbstractConverter {

    private NoneConverter() {
    }

    @Override
    public String getName() {
      return "none";
    }

  }

  /**
   * Scrambles strings with a simple XOR and displays the result Base64 encoded.
   */
  public static class ScrambledConverter extends AbstractConverter {

    /**
     * Scrambles the string and encodes it as Base64.
     */
    @Override
    public String toDisplayString(String str) {
      // Empty input is returned unchanged, and null throws NullPointerException here.
      if (str.isEmpty()) {
        return super.toDisplayString(str);
      }
      final byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
      final int length = bytes.length;
      final byte[] buffer = new byte[length];
      for (int i = 0; i < length; i++) {
        // Each byte is XORed with its one-based position. The cast keeps only the low eight bits,
        // so position 256 XORs with 0. For example, "ab" (0x61, 0x62) becomes 0x60, 0x60 before
        // Base64 encoding.
        buffer[i] = (byte) (bytes[i] ^ (i + 1));
      }
      return DatatypeConverter.printBase64Binary(buffer);
    }

    @Override
    public String toAsn1String(String displayString) {
      final byte[] asn1StringBuffer = DatatypeConverter.parseBase64Binary(displayString);
      final int len = asn1StringBuffer.length;
      for (int i = 0; i < len; i++) {
        // Applies the same position key as toDisplayString, which restores the bytes because x ^ k
        // ^ k == x.
        asn1StringBuffer[i] ^= (i + 1);
      }
      // Decodes as UTF-8 to match the encoding used in toDisplayString.
      return new String(asn1StringBuffer, StandardCharsets.UTF_8);
    }

    @Override
    public String getName() {
      return "scrambled";
    }

  }



  public static class ASCIIConverter extends AbstractConverter {

    private ASCIIConverter() {
    }

    @Override
    public String toDisplayString(String value) {
      // Empty input is passed through rather than handed to OctetString.decode.
      if (value.isEmpty()) {
        return super.toDisplayString(value);
      }
      return OctetString.decode(value).toDisplayString();
    }

    @Override
    public String toAsn1String(String displayString) {
      return OctetString.valueOf(displayString).toHexString();
    }

    @Override
    public String getName() {
      return "ascii";
    }

  }

  public static class IPv4Converter extends AbstractConverter {

    private IPv4Converter() {
    }

    @Override
    public String toDisplayString(String value) {
      final String[] address = value.split(" ");
      final StringBuilder b = new StringBuilder();
      int i = 0;
      for (final String s : address) {
        // A part that is not valid hex throws NumberFormatException.
        final Integer digit = Integer.valueOf(s, 16);
        b.append(i != 3 ? digit + "." : digit);
        i++;
      }
      return b.toString();
    }

    @Override
    public String toAsn1String(String displayString) {
      final String[] address = displayString.split("\\.");
      final StringBuilder b = new StringBuilder();
      for (final String s : address) {
        final String digit = Integer.toString(Integer.parseInt(s), 16);
        // A space is inserted only between octets, never before the first.
        b.append(b.length() > 0 ? " " : "").append(digit.length() != 2 ? "0" + digit : digit);
      }
      return b.toString();
    }

    @Override
    public String getName() {
      return "ipv4";
    }


  }

  public static class MacAddressConverter extends AbstractConverter {

    private MacAddressConverter() {
    }

    @Override
    public String toDisplayString(String value) {
      return new MacAddress(value).toFormattedString();
    }

    @Override
    public String toAsn1String(String displayString) {
      // Colons become spaces, so "00:1a:2b" gives "00 1a 2b". The trim removes spaces left by
      // leading or trailing colons.
      return displayString.replace(":", " ").trim();
    }

    @Override
    public String getName() {
      return "macAddress";
    }


  }

  public static class BrigedIdConverter extends AbstractConverter {

    private BrigedIdConverter() {
    }

    @Override
    public String toDisplayString(String value) {
      return BridgeId.parseBridgeId(OctetString.decode(value));
    }

    @Override
    public String toAsn1String(String displayString) {
      return BridgeId.decodeBridgeId(displayString).toHexString();
    }

    @Override
    public String getName() {
      return "bridgeId";
    }


  }


}
