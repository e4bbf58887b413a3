package hmi.network.mib.accessControlSubsystem;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityLevel;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityModel;

/**
 * Access control subsystem of the SNMP architecture (RFC 3411, isAccessAllowed of RFC 3415).
 */
public interface SNMPAccessControl {

    /**
     * The view a request is checked against.
     */
    enum ViewType {
        READ_VIEW, WRITE_VIEW, NOTIFY_VIEW
    }

    /**
     * Access is denied; the error tells why.
     */
    class AccessControlException extends Exception {

        /**
         * Reasons for denied access.
         */
        public enum Error {
            NO_ACCESS_ENTRY, NO_SUCH_VIEW, NOT_IN_VIEW, OTHER_ERROR, NO_SUCH_CONTEXT, NO_GROUP_NAME
        }

        public AccessControlException(Error error) {
            super(error.toString());
        }

        public AccessControlException(Error error, Throwable cause) {
            super(error.toString(), cause);
        }
    }

    /**
     * @throws AccessControlException if access to the variable is not allowed
     */
    void isAccessAllowed(SnmpSecurityModel securityModel, OctetString securityName, SnmpSecurityLevel securityLevel,
            ViewType viewType, OctetString contextName, Oid variableName) throws AccessControlException;
}
