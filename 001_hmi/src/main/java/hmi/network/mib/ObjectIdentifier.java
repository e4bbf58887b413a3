package hmi.network.mib;

/**
 * An OID tree node without syntax (OBJECT IDENTIFIER value, OBJECT-IDENTITY, MODULE-IDENTITY, NOTIFICATION-TYPE).
 */
public class ObjectIdentifier extends MibAttribute {

    public ObjectIdentifier(MibDefinition mibDefinition, String name) {
        super(mibDefinition, name);
    }
}
