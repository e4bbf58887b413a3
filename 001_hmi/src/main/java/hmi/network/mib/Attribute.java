package hmi.network.mib;

/**
 * A named definition of a MIB module: an OID tree node or a textual convention.
 */
public abstract class Attribute {

    private final MibDefinition mibDefinition;
    /**
     * The name can change through setName; the qualified name is built on each call, so it always
     * follows the current name.
     */
    private String name;
    private String description;

    public Attribute(MibDefinition mibDefinition, String name) {
        this.mibDefinition = mibDefinition;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the module that defines this attribute, null for the root nodes
     */
    public MibDefinition getMIBDefintion() {
        return mibDefinition;
    }

    /**
     * @return the name of the defining module, null for the root nodes
     */
    public String getNamespace() {
        // Root nodes have no defining module, so their namespace is null.
        return mibDefinition == null ? null : mibDefinition.getName();
    }

    public String getFullyQualifiedName() {
        return getFullyQualifiedObjectName().toString();
    }

    public ObjectName getFullyQualifiedObjectName() {
        // A new ObjectName is made on each call from the current name and namespace.
        return new ObjectName(name, getNamespace());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
