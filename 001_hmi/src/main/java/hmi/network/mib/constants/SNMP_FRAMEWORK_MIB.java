/*
 * Lists the SnmpSecurityLevel and SnmpSecurityModel values with the integers defined for them;
 * getValue returns that integer.
 */
package hmi.network.mib.constants;

/**
 * Values of SNMP-FRAMEWORK-MIB (RFC 3411).
 */
public final class SNMP_FRAMEWORK_MIB {

    private SNMP_FRAMEWORK_MIB() {
    }

    /**
     * Values of SnmpSecurityLevel.
     */
    public enum SnmpSecurityLevel {
        NO_AUTH_NO_PRIV(1), AUTH_NO_PRIV(2), AUTH_PRIV(3);

        private final Integer value;

        SnmpSecurityLevel(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * Values of SnmpSecurityModel.
     */
    public enum SnmpSecurityModel {
        /**
         * ANY carries 0, and the numbered models start at 1.
         */
        ANY(0), SNMPV1(1), SNMPV2C(2), USM(3);

        private final Integer value;

        SnmpSecurityModel(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
