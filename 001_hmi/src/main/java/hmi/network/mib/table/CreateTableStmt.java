package hmi.network.mib.table;

import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;

/**
 * Builds a {@link MibTable} for a parent attribute and its column attributes.
 */
public class CreateTableStmt {

    private final String parent;
    private String[] attributes = new String[0];

    /**
     * @param parent the table's parent attribute, {@code MODULE::name}
     */
    public CreateTableStmt(String parent) {
        this.parent = parent;
    }

    public CreateTableStmt attributes(String... attributes) {
        this.attributes = attributes;
        return this;
    }

    public MibTable buildTable(Mib mib) {
        return new MibTable(mib, new ObjectName(parent), attributes);
    }
}
