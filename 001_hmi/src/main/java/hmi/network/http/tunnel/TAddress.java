package hmi.network.http.tunnel;

import hmi.network.base.asn1.OctetString;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Model of SNMP transport configuration parameters. Corresponds to a transport address: an endpoint of communication.
 * Does not include behavioral parameters like timeout and security associations. A SocketAddress is a Java
 * representation of an endpoint.
 * 
 */
public class TAddress
{
    /**
     * Length of the binary representation: four address octets and two port octets.
     **/
    public static final int LENGTH = 6;

    /**
     * The first occurrence splits address and port, so an address part that contains colons is cut
     * at its first colon.
     */
    private static final String SEP = ":";

    private InetAddress transportAddress;

    /**
     * Holds the port number, kept in 0 to 65535 by every constructor through setTransportDomain.
     */
    private int transportDomain;

    /**
     * @param source
     *            source string defined as followed "ipAddress:port"
     * @throws IllegalArgumentException
     *             If parsing fails
     */
    public TAddress(String source) throws IllegalArgumentException
    {
        if (source == null)
        {
            throw new IllegalArgumentException("Source is null");
        }
        int sep = source.indexOf(SEP);
        if (sep == -1)
        {
            throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_FORMAT,
                    "Invalid Format (missing separator)");
        }
        else
        {
            try
            {
                // getByName also accepts host names, which may need a name lookup.
                transportAddress = InetAddress.getByName(source.substring(0, sep));
                // A non-numeric port, or empty text after the separator, raises
                // NumberFormatException, which is mapped to INVALID_TRANSPORT_DOMAIN.
                setTransportDomain(Integer.parseInt(source.substring(sep + 1, source.length())));
            }
            catch (UnknownHostException uhe)
            {
                throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_ADDRESS,
                        "Invalid Format (IPAddress)", uhe);
            }
            catch (NumberFormatException nfe)
            {
                throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_DOMAIN,
                        "Invalid Format (Portno)");
            }
        }
    }

    /**
     * Construct from a binary representation, an OctetString of size 6. The first four octets represent the IPAddress,
     * and the last two octets contain port number in big-endian byte order.
     * 
     * @param source
     *            binary representation of address and port
     * @throws IllegalArgumentException
     *             if source is null
     */
    public TAddress(OctetString source) throws IllegalArgumentException
    {
        if (source == null)
        {
            throw new IllegalArgumentException("Source is NULL");
        }
        // Exactly six octets are required; shorter or longer input is rejected as INVALID_FORMAT.
        if (source.getLength() != LENGTH)
        {
            throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_FORMAT,
                    "Source is != " + LENGTH);
        }
        try
        {
            transportAddress = InetAddress.getByAddress(source.getBytes(0, 4));
        }
        catch (UnknownHostException e)
        {
            // Java checks validity of InetAddress
            throw new RuntimeException("Internal program error");
        }
        short[] data = source.getShorts();
        // Big-endian port: octets 0x1F and 0x90 give 0x1F00 + 0x90 = 8080. The range check still
        // applies to the result.
        setTransportDomain((data[4] << 8) + (data[5] << 0));
    }

    /**
     * @param transportAddress
     *            Ip address
     * @param transportDomain
     *            Port no
     * @throws IllegalArgumentException if illegal
     */
    public TAddress(InetAddress transportAddress, int transportDomain) throws IllegalArgumentException
    {
        // The address is not checked here, unlike in the string constructors, so it may be null.
        this.transportAddress = transportAddress;
        setTransportDomain(transportDomain);
    }

    /**
     * @param transportAddress
     *            ip adress
     * @param transportDomain
     *            port no
     * @throws IllegalArgumentException if illegal
     */
    public TAddress(String transportAddress, int transportDomain) throws IllegalArgumentException
    {
        if (transportAddress == null)
        {
            throw new IllegalArgumentException();
        }
        try
        {
            this.transportAddress = InetAddress.getByName(transportAddress);
        }
        catch (UnknownHostException uhe)
        {
            throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_ADDRESS,
                    "Invalid Format (IPAddress)", uhe);
        }
        setTransportDomain(transportDomain);
    }

    private void setTransportDomain(int transportDomain)
    {
        checkTransportDomain(transportDomain);
        this.transportDomain = transportDomain;
    }

    private static void checkTransportDomain(int transportDomain) throws IllegalArgumentException
    {
        // 0 is accepted; only negative values or values above 16 bits are rejected.
        if (transportDomain < 0 || transportDomain > 0xFFFF)
        {
            throw new TAddress.InvalidTAddressException(TAddress.InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_DOMAIN,
                    "Port should be between 0 and 65535");
        }
    }

    /**
     * @return true of string contains a port information
     * @param source
     *            ioncoming string
     * @throws IllegalArgumentException
     *             if it is not valid
     */
    public static boolean containsPort(String source) throws IllegalArgumentException
    {
        if (source == null)
        {
            throw new IllegalArgumentException("Source is null");
        }
        // Besides testing for a port, this validates the input: a bad address or port throws
        // InvalidTAddressException instead of returning false.
        int sep = source.indexOf(SEP);
        try
        {
            if (sep == -1)// No separator: only the address is validated
            {
                InetAddress.getByName(source);
                return false;
            }
            else
            {
                InetAddress.getByName(source.substring(0, sep));
                checkTransportDomain(Integer.parseInt(source.substring(sep + 1, source.length())));
                return true;
            }
        }
        catch (UnknownHostException uhe)
        {
            throw new InvalidTAddressException(InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_ADDRESS,
                    "Invalid Format (IPAddress)", uhe);
        }
        catch (NumberFormatException nfe)
        {
            throw new InvalidTAddressException(InvalidTAddressException.ErrorCode.INVALID_TRANSPORT_DOMAIN,
                    "Invalid Format (Portno)");
        }
    }

    public InetAddress getTransportAddress()
    {
        return transportAddress;
    }

    public InetSocketAddress getSocketAddress()
    {
        return new InetSocketAddress(getTransportAddress(), getTransportDomain());
    }

    public int getTransportDomain()
    {
        return transportDomain;
    }

    /**
     * @return String independent from toString()
     * @param withPort
     *            false if no port information is requested
     */
    public String toString(boolean withPort)
    {
        StringBuilder s = new StringBuilder(transportAddress.getHostAddress());
        if (withPort)
        {
            s.append(SEP).append(transportDomain);
        }
        return s.toString();
    }

    @Override
    public String toString()
    {
        return toString(true);
    }

    public OctetString toOctetString()
    {
        // Only the first four address bytes are written, so the six-octet form holds an IPv4
        // address. The port is written big-endian: 8080 becomes 0x1F, 0x90.
        byte[] addressBytes = transportAddress.getAddress();
        byte hiByte = (byte) ((transportDomain & 0xff00) >> 8);
        byte loByte = (byte) (transportDomain >> 0);
        return new OctetString(
                new byte[] { addressBytes[0], addressBytes[1], addressBytes[2], addressBytes[3], hiByte, loByte });
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof TAddress)
        {
            TAddress sockAddr = (TAddress) obj;
            // Two null addresses count as equal, and the ports must match as well.
            boolean sameIP = (transportAddress != null)
                    ? transportAddress.equals(sockAddr.transportAddress)
                    : (sockAddr.transportAddress == null);
            return sameIP && (transportDomain == sockAddr.transportDomain);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Built from the same address and port that equals() compares, so equal objects hash
        // alike.
        return toString(true).hashCode();
    }

    public Object toAsn1()
    {
        return toOctetString();
    }

    /**
     * Will thrown on invalid initialization.
     * 
     *
     */
    public static class InvalidTAddressException extends IllegalArgumentException
    {
        /**
         * Distinct exceptions.
         * 
         */
        public enum ErrorCode
        {
            /**
             * Lets callers tell format, port and address failures apart without parsing the
             * message. Because the exception is an IllegalArgumentException, the declared throws
             * clauses cover it.
             */
            INVALID_FORMAT, INVALID_TRANSPORT_DOMAIN, INVALID_TRANSPORT_ADDRESS
        }

        private final ErrorCode errorCode;

        /**
         * @param errorCode
         *            standabized error code
         * @param message
         *            describes the problem
         */
        public InvalidTAddressException(ErrorCode errorCode, String message)
        {
            super(message);
            this.errorCode = errorCode;
        }

        /**
         * Constructor.
         * 
         * @param errorCode
         *            the errorCode.
         * @param message
         *            the message description.
         * @param cause
         *            the exception cause.
         */

        public InvalidTAddressException(ErrorCode errorCode, String message, Throwable cause)
        {
            super(message, cause);
            this.errorCode = errorCode;
        }

        /**
         * @return the errorCode.
         */
        public ErrorCode getErrorCode()
        {
            return errorCode;
        }
    }
}
