/*
 * Checks the access decisions of ViewBasedAccessControl on the rows that VacmTables inserts. Once
 * for the class, the rows created with createAndGo are set active through SQL, the query text from
 * VACM.getTables is run, and the results are handed to VACM with setData. All tests then ask that
 * one instance. Each check names security model, user, level, view type, context and variable, and
 * either returns or throws an AccessControlException whose message names the reason.
 */
package hmi.network.sql_lite.accessControlSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl.AccessControlException;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl.AccessControlException.Error;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl.ViewType;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityLevel;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityModel;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.VacmTables;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RFC 3415 access decisions from the four VACM tables, read through SQL from in-memory tables.
 */
class ViewBasedAccessControlTest {

    /**
     * One instance for all tests; setUp gives it its data once.
     */
    private static final ViewBasedAccessControl VACM = new ViewBasedAccessControl();

    @BeforeAll
    static void setUp() throws Exception {
        MibStatement statement = VacmTables.connect().createStatement();
        // an agent turns createAndGo into active; "idle" stays createAndWait
        statement.execute("update vacmSecurityToGroupEntry set vacmSecurityToGroupStatus = 1 where vacmSecurityToGroupStatus = 4;"
                + "update vacmAccessEntry set vacmAccessStatus = 1 where vacmAccessStatus = 4;"
                + "update vacmViewTreeFamilyEntry set vacmViewTreeFamilyStatus = 1 where vacmViewTreeFamilyStatus = 4");
        // The results of the query are copied into a list of their own before setData.
        VACM.setData(new ArrayList<>(statement.executeQuery(VACM.getTables())));
    }

    @Test
    void allowsVariablesInTheView() throws Exception {
        check("public", ViewType.READ_VIEW, "", "1.3.6.1.2.1.1.5.0");
        check("private", ViewType.WRITE_VIEW, "", "1.3.6.1.2.1.1.4.0");
    }

    @Test
    void refusesWithTheReason() {
        // The view all excludes its subtree 1.3.6.1.6.3, so a variable under it is not in the
        // view.
        assertRefused(Error.NOT_IN_VIEW, "public", ViewType.READ_VIEW, "", "1.3.6.1.6.3.15.1.1.1.0");
        // The ro group's write view name is empty, which is refused as no such view.
        assertRefused(Error.NO_SUCH_VIEW, "public", ViewType.WRITE_VIEW, "", "1.3.6.1.2.1.1.4.0");
        assertRefused(Error.NO_SUCH_VIEW, "private", ViewType.WRITE_VIEW, "", "1.3.6.1.2.1.2.1.0");
        // Only the empty context exists in the context table.
        assertRefused(Error.NO_SUCH_CONTEXT, "public", ViewType.READ_VIEW, "other", "1.3.6.1.2.1.1.5.0");
        // unknown has no group row, and idle's row is not active, so neither has a group.
        assertRefused(Error.NO_GROUP_NAME, "unknown", ViewType.READ_VIEW, "", "1.3.6.1.2.1.1.5.0");
        assertRefused(Error.NO_GROUP_NAME, "idle", ViewType.READ_VIEW, "", "1.3.6.1.2.1.1.5.0");
        // nobody's row is under model 3, so the call uses USM directly; its group none has no
        // access row.
        AccessControlException e = assertThrows(AccessControlException.class, () -> VACM.isAccessAllowed(SnmpSecurityModel.USM,
                OctetString.valueOf("nobody"), SnmpSecurityLevel.NO_AUTH_NO_PRIV, ViewType.READ_VIEW, OctetString.valueOf(""),
                new Oid("1.3.6.1.2.1.1.5.0")));
        assertEquals(Error.NO_ACCESS_ENTRY.toString(), e.getMessage());
    }

    /**
     * Asks with the SNMPv2c model and noAuthNoPriv; returning without an exception means access is
     * allowed.
     */
    private static void check(String user, ViewType type, String context, String oid) throws AccessControlException {
        VACM.isAccessAllowed(SnmpSecurityModel.SNMPV2C, OctetString.valueOf(user), SnmpSecurityLevel.NO_AUTH_NO_PRIV, type,
                OctetString.valueOf(context), new Oid(oid));
    }

    /**
     * The message is compared with the error's name, and the user and variable are shown on
     * failure.
     */
    private static void assertRefused(Error error, String user, ViewType type, String context, String oid) {
        AccessControlException e = assertThrows(AccessControlException.class, () -> check(user, type, context, oid));
        assertEquals(error.toString(), e.getMessage(), user + " " + oid);
    }
}
