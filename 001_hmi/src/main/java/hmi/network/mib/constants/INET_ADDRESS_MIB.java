/*
 * Names the INET-ADDRESS-MIB module and three of its textual conventions as qualified names, and
 * lists the InetAddressType values with their numbers.
 */
package hmi.network.mib.constants;

import hmi.network.mib.ObjectName;

/**
 * Names and values of INET-ADDRESS-MIB (RFC 4001).
 */
public final class INET_ADDRESS_MIB {

    public static final String MODULE = "INET-ADDRESS-MIB";
    /**
     * Each of these prints as INET-ADDRESS-MIB::<name>.
     */
    public static final ObjectName INET_ADDRESS = new ObjectName("InetAddress", MODULE);
    public static final ObjectName INET_ADDRESS_TYPE = new ObjectName("InetAddressType", MODULE);
    public static final ObjectName INET_ADDRESS_PEFIX_LENGTH = new ObjectName("InetAddressPrefixLength", MODULE);

    private INET_ADDRESS_MIB() {
    }

    /**
     * Values of the InetAddressType textual convention.
     */
    public enum InetAddressType {
        /**
         * The numbers are not consecutive: DNS is 16, not 5.
         */
        UNKNOWN(0), IPv4(1), IPv6(2), IPv4z(3), IPv6z(4), DNS(16);

        private final Integer value;

        InetAddressType(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
