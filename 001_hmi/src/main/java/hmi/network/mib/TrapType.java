/*
 * Holds an SMIv1 trap's enterprise name and specific trap number, both set after construction; the
 * number is 0 until setSpecificNumber is called.
 */
package hmi.network.mib;

/**
 * An SMIv1 TRAP-TYPE: a specific trap number below an enterprise.
 */
public class TrapType extends MibAttribute {

    private String enterprise;
    private int specificNumber;

    public TrapType(MibDefinition mibDefinition, String name) {
        super(mibDefinition, name);
    }

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public int getSpecificNumber() {
        return specificNumber;
    }

    public void setSpecificNumber(int specificNumber) {
        this.specificNumber = specificNumber;
    }
}
