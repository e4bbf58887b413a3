/*
 * Names the SNMPv2-TC module and its RowStatus, StorageType and TruthValue conventions, and maps
 * RowStatus values to and from their integers.
 */
package hmi.network.mib.constants;

import hmi.network.mib.ObjectName;

/**
 * Names and values of SNMPv2-TC (RFC 2579).
 */
public final class SNMPv2_TC {

    public static final String MODULE = "SNMPv2-TC";
    public static final ObjectName ROW_STATUS = new ObjectName("RowStatus", MODULE);
    public static final ObjectName STORAGE_TYPE = new ObjectName("StorageType", MODULE);
    public static final ObjectName TRUTH_VALUE = new ObjectName("TruthValue", MODULE);

    private SNMPv2_TC() {
    }

    /**
     * Values of the RowStatus textual convention.
     */
    public enum RowStatus {
        ACTIVE(1), NOT_IN_SERVICE(2), NOT_READY(3), CREATE_AND_GO(4), CREATE_AND_WAIT(5), DESTROY(6);

        private final Integer value;

        RowStatus(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * @return the status of that value, or null
         */
        public static RowStatus fromValue(Integer value) {
            // Searches the six constants in order; null or a number outside 1..6 gives null,
            // because Integer.equals is false for both.
            for (RowStatus s : values()) {
                if (s.value.equals(value)) {
                    return s;
                }
            }
            return null;
        }
    }
}
