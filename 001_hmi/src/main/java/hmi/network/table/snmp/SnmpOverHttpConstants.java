package hmi.network.table.snmp;

/**
 * Constants of SNMP over HTTP.
 */
public final class SnmpOverHttpConstants
{
    /**
     * URI of the requests that carry an SNMP message as body.
     */
    public static final String URI = "/snmp";

    private SnmpOverHttpConstants()
    {
    }
}
