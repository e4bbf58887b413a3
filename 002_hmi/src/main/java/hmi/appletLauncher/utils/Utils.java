/*
 * Static helpers for comparing byte arrays, writing bytes as hex, taking certificate fingerprints
 * and building a hex dump. For each 16-byte row, toFormattedByteArray calls addBlockNo,
 * addHexBlock and addCharacters in order, then adds a newline.
 */
package hmi.appletLauncher.utils;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public class Utils
{
    private static final String HEXBLOCK_SEP = "  ";

    /**
     * Compares lengths before contents; a null argument throws NullPointerException.
     */
    public static boolean equals( byte[] data1, byte[] data2 )
    {
        if( data1.length != data2.length ) return false;

        for( int i = 0;i < data2.length;i++ )
        {
            if( data1[i] != data2[i] ) return false;
        }

        return true;
    }

    /**
     * Hashes the DER encoding of the certificate. With "MD5" the 16-byte digest becomes 47
     * characters: 32 hex digits and 15 colons.
     */
    public static String getFingerprint( String authAlgorithm, X509Certificate cert )
        throws java.security.cert.CertificateEncodingException, java.security.NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance( authAlgorithm );
        byte[] encoded 		= cert.getEncoded();

        md.update( encoded );

        return toHexString( md.digest(), ":" );
    }

    public static String toHexString( byte b[], String separator )
    {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        StringBuilder result = new StringBuilder();

        for( int l = 0;l < b.length;l++ )
        {
            byte aByte = b[l];
            // Masking before the shift avoids sign extension, e.g. byte -1 (0xFF) gives index 15,
            // 'F', for both digits.
            result.append( hexDigits[(aByte & 0xf0) >> 4] );
            result.append( hexDigits[aByte & 0xf] );

            // Writes the separator only between bytes, never after the last one.
            if( ( l + 1 ) < b.length ) result.append( separator );
        }

        return result.toString();
    }

    /**
     * Each line holds a 4-digit hex offset, up to 16 hex bytes with an extra gap after the eighth,
     * and an ASCII column. An empty array yields an empty builder.
     */
    public static StringBuilder toFormattedByteArray( byte[] byteArray )
    {
        StringBuilder sb = new StringBuilder();

        for( int pos = 0;pos < byteArray.length;pos += 16 )
        {
            addBlockNo( sb, pos );

            addHexBlock( sb, pos, byteArray );

            addCharacters( sb, pos, byteArray );

            sb.append( "\n" );
        }

        return sb;
    }

    private static void addCharacters( StringBuilder sb, int pos, byte[] byteArray )
        throws NumberFormatException
    {
        for( int startPos = pos;startPos < byteArray.length &&startPos < pos + 16;startPos++ )
        {
            final int value = byteArray[startPos];
            // value is signed, so bytes 0x80 and above are negative and print '.'. Only 0x1B to
            // 0x7F print as characters.
            sb.append( ( value >= 0x1B && value <= 0x7F ) ? Character.valueOf( (char) value ) : "." );
        }
    }

    private static void addBlockNo( StringBuilder sb, int pos )
    {
        String s = Integer.toHexString( pos );

        // Pads the offset to at least four hex digits; offsets above 0xFFFF simply get more
        // digits.
        for( int i = s.length();i < 4;i++ ) s = "0" + s;

        sb.append( s );
        sb.append( ": " );
    }

    private static void addHexBlock( StringBuilder sb, int pos, byte[] byteArray )
    {
        // Writes bytes from pos up to the next multiple of 16, which is the end of one row.
        for( int k = pos;k < byteArray.length && (k == pos || (k % 16) != 0);k++ )
        {
            String s = Integer.toHexString( toUnsigned( byteArray[k] ) ).toUpperCase();
            if( s.length() == 1 ) sb.append( "0" );
            sb.append( s ).append( " " );
            if( (k % 16) == 7 ) sb.append( HEXBLOCK_SEP );
        }

        int remaingBytes = 0;

        // Padding applies only to the last row. Example: 20 bytes, pos 16, 4 remaining; fillBytes
        // is 12, so 36 spaces plus HEXBLOCK_SEP are added, because the middle gap was never
        // reached, keeping the ASCII column aligned.
        if( byteArray.length - pos <= 16 ) remaingBytes = byteArray.length - pos;

        if( remaingBytes != 0 )
        {
            int fillBytes = 16 - remaingBytes;

            for( int i = 0;i < fillBytes;i++ ) sb.append( "   " );

            if( fillBytes > 8 ) sb.append( HEXBLOCK_SEP );

            sb.append( "   " );
        }

        sb.append( "\t" );
    }

    private static int toUnsigned( byte b )
    {
        // Maps a signed byte to 0..255, the same as b & 0xFF.
        return (b < 0) ? b + 256 : b;
    }


}
