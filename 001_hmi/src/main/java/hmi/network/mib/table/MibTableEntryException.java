package hmi.network.mib.table;

/**
 * No table entry has the requested characteristic.
 */
public class MibTableEntryException extends RuntimeException {

    public MibTableEntryException() {
        super("No matching table entry");
    }
}
