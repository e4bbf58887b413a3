/*
 * Gives the qualified name RMON-MIB::EntryStatus.
 */
package hmi.network.mib.constants;

import hmi.network.mib.ObjectName;

/**
 * Names of RMON-MIB (RFC 2819).
 */
public final class RMON_MIB {

    public static final ObjectName ENTRY_STATUS = new ObjectName("EntryStatus", "RMON-MIB");

    private RMON_MIB() {
    }
}
