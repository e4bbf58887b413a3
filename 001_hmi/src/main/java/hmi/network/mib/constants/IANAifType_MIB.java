package hmi.network.mib.constants;

/**
 * Values of IANAifType-MIB.
 */
public final class IANAifType_MIB {

    private IANAifType_MIB() {
    }

    /**
     * Interface types; {@link #toString()} gives the number (used in RPN filters).
     */
    public enum IANAifType {
        OTHER(1), ETHERNET_CSMACD(6), L2VLAN(135), IEEE8023_ADLAG(161), LINEGROUP(210);

        private final int value;

        IANAifType(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }
}
