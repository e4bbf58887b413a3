package hmi.network.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Oid;

/**
 * A variable binding: an object instance name and its value.
 */
public class VarBind {

    private Oid name;
    private ASN1Class value;

    /**
     * @param name the instance; the value is NULL (as in a GET request)
     */
    public VarBind(Oid name) {
        this(name, ASN1Null.INSTANCE);
    }

    public VarBind(Oid name, ASN1Class value) {
        this.name = name;
        this.value = value;
    }

    public Oid getName() {
        return name;
    }

    public void setName(Oid name) {
        this.name = name;
    }

    public ASN1Class getValue() {
        return value;
    }

    public void setValue(ASN1Class value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + " = " + value;
    }
}
