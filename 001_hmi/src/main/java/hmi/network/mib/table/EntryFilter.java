/*
 * Wraps a postfix (RPN) expression over entry attributes and acts as a Characteristic predicate on
 * MibTableEntry. test and isFiltered return true when the expression holds, and include returns
 * the opposite. The no-argument isFiltered evaluates with a null source. The static getters return
 * prebuilt postfix strings that compare the ifType attribute against IANA interface types, and
 * callers hand these strings to the constructor.
 */
package hmi.network.mib.table;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.asn1.RPNExpression.InvalidRPNException;
import hmi.network.mib.constants.IANAifType_MIB.IANAifType;

import java.util.Collection;

public class EntryFilter extends Characteristic<MibTableEntry> {

    private static final String IFTYPE_VALUE = "ifType ";
    /**
     * Postfix order: push ifType, push the ETHERNET_CSMACD constant, then compare with !=, so the
     * result is true when the entry's ifType differs from it.
     */
    private static final String NON_PHYSICAL_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != ";
    private static final String NON_CPU_PORT = IFTYPE_VALUE + IANAifType.OTHER + " != ";
    private static final String CPU_PORT = IFTYPE_VALUE + IANAifType.OTHER
            + " == ";
    /**
     * Two comparisons followed by &&: "ifType A != ifType B != &&" is true only when ifType
     * differs from both types.
     */
    private static final String NON_PHYSICAL_AND_NON_VLAN_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != " + IFTYPE_VALUE
            + IANAifType.L2VLAN + " !=  && ";
    private static final String NON_PHYSICAL_AND_NON_LAG_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != " + IFTYPE_VALUE + IANAifType.IEEE8023_ADLAG
            + " !=  && ";
    /**
     * The first two comparisons are joined by &&, and that result is joined with the third
     * comparison by a second &&. The result is true only when ifType differs from all three types.
     */
    private static final String NON_PHYSICAL_AND_NON_LAG_AND_NON_VLAN_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != " + IFTYPE_VALUE + IANAifType.IEEE8023_ADLAG
            + " !=  && " + IFTYPE_VALUE + IANAifType.L2VLAN + " !=  && ";
    private static final String NON_PHYSICAL_AND_NON_LRE_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != " + IFTYPE_VALUE
            + IANAifType.LINEGROUP + " !=  && ";
    private static final String NON_PHYSICAL_AND_NON_LAG_AND_NON_LRE_PORT = IFTYPE_VALUE
            + IANAifType.ETHERNET_CSMACD + " != " + IFTYPE_VALUE + IANAifType.IEEE8023_ADLAG
            + " !=  && " + IFTYPE_VALUE + IANAifType.LINEGROUP + " !=  && ";

    public static String getNonPhysicalPortFilter() {
        return NON_PHYSICAL_PORT;
    }

    public static String getNonPhysicalAndNonVlanPortFilter() {
        return NON_PHYSICAL_AND_NON_VLAN_PORT;
    }

    public static String getNonPhysicalAndNonLagPortFilter() {
        return NON_PHYSICAL_AND_NON_LAG_PORT;
    }

    public static String getNonPhysicalAndNonLagAndNonVlanPortFilter() {
        return NON_PHYSICAL_AND_NON_LAG_AND_NON_VLAN_PORT;
    }

    public static String getNonPhysicalAndNonLREPortFilter() {
        return NON_PHYSICAL_AND_NON_LRE_PORT;
    }

    public static String getNonPhysicalAndNonLREAndNonLagPortFilter() {
        return NON_PHYSICAL_AND_NON_LAG_AND_NON_LRE_PORT;
    }

    public static String getNonCPUPortFilter() {
        return NON_CPU_PORT;
    }

    public static String getCPUPortFilter() {
        return CPU_PORT;
    }

    /**
     * Built once in the constructor and reused for every evaluation.
     */
    private final RPNExpression upnExpression;

    public EntryFilter(String upnExpression) {
        this.upnExpression = new RPNExpression(upnExpression);
    }

    public Collection<String> getFilterNames() {
        // Returns the attribute names that the expression reads, as reported by RPNExpression.
        return upnExpression.getRequiredVariables();
    }

    public boolean include(RPNExpression.Source entry) throws AttributeNotDefinedException,
            InvalidRPNException {
        // Inverts isFiltered. With getCPUPortFilter, for example, an entry whose ifType equals
        // OTHER makes the expression true, so isFiltered returns true and include returns false.
        return !isFiltered(entry);
    }

    @Override
    public boolean test(MibTableEntry entry) throws AttributeNotDefinedException {
        try {
            return isFiltered(entry);
        } catch (InvalidRPNException ex) {
            // The test signature lets only AttributeNotDefinedException escape, so an expression
            // error is wrapped in an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    public boolean isFiltered(RPNExpression.Source entry) throws AttributeNotDefinedException,
            InvalidRPNException {
        return upnExpression.isTrue(entry);
    }

    public boolean isFiltered() throws AttributeNotDefinedException, InvalidRPNException {
        // Evaluates the expression with no entry by passing null as the source.
        return isFiltered(null);
    }

}
