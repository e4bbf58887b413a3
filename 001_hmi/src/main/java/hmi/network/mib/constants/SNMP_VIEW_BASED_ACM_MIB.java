package hmi.network.mib.constants;

/**
 * Values of SNMP-VIEW-BASED-ACM-MIB (RFC 3415).
 */
public final class SNMP_VIEW_BASED_ACM_MIB {

    private SNMP_VIEW_BASED_ACM_MIB() {
    }

    /**
     * Values of vacmViewTreeFamilyType.
     */
    public enum VACM_VIEW_TREE_FAMILY_TYPE {
        INCLUDED(1), EXCLUDED(2);

        private final Integer value;

        VACM_VIEW_TREE_FAMILY_TYPE(int value) {
            this.value = value;
        }

        /**
         * @return the type of that value, or null
         */
        public static VACM_VIEW_TREE_FAMILY_TYPE fromValue(Integer value) {
            for (VACM_VIEW_TREE_FAMILY_TYPE t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }
}
