package hmi.network.mib.table;

/**
 * Reads a table's entries from, and writes an entry to, their source (e.g. an SNMP agent).
 */
public interface DataProvider {

    void refresh(TableAsyncCallback callback);

    void write(MibTableEntry entry, TableAsyncCallback callback);
}
