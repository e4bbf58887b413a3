package hmi.network.snmp;

/**
 * Constants of the SNMP client.
 */
public final class SNMPConstants {

    /** Name of the java.util.logging logger of the SNMP client. */
    public static final String LOGGER_NAME = "network.snmp";

    private SNMPConstants() {
    }
}
