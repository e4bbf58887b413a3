package hmi.network.mib.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.constants.SNMPv2_TC.RowStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MibTableTest {

    private static final String STATUS = "vacmViewTreeFamilyStatus";

    @Test
    void rowStatusCreateAndGoThenDestroyWithRpnFilter() throws Exception {
        Mib mib = MibLoader.load("SNMP-VIEW-BASED-ACM-MIB");
        MibTable views = new MibTable(mib, new ObjectName("SNMP-VIEW-BASED-ACM-MIB::vacmViewTreeFamilyEntry"));
        assertEquals(STATUS, views.getRowStatusAttribute().getName());
        assertEquals("", mib.checkRowStatusEntries());

        // createAndGo on instance "t".1.3.6.1, as a SET of vacmViewTreeFamilyStatus.1.116.4.1.3.6.1 would ask
        Oid instance = new Oid("1.116.4.1.3.6.1");
        MibTableEntry created = views.createEntry(instance);
        // Defaults first; the storage type of 3 checked below comes from them.
        created.initWithDefaultValues();
        created.setValue(STATUS, Integer32.valueOf(RowStatus.CREATE_AND_GO.getValue()));
        assertEquals(RowStatus.CREATE_AND_GO, RowStatus.fromValue(created.getInteger32Value(STATUS).getValue()));
        // The row is made active before it is added to the table.
        created.setValue(STATUS, Integer32.valueOf(RowStatus.ACTIVE.getValue()));
        views.addEntry(created);
        assertEquals(instance, created.getIndex());
        assertEquals(OctetString.valueOf("t"), created.getOctetStringValue("vacmViewTreeFamilyViewName"));
        assertEquals(Integer32.valueOf(3), created.getInteger32Value("vacmViewTreeFamilyStorageType"));

        // Built from the index values; the row name matches the first row, the subtree differs.
        MibTableEntry excluded = views.addEntry(OctetString.valueOf("t"), new Oid("1.3.6.1.6"));
        excluded.initWithDefaultValues();
        excluded.setValue("vacmViewTreeFamilyType", "excluded", hmi.network.mib.Syntax.Format.displayHintAndEnumFormat);
        excluded.setValue(STATUS, Integer32.valueOf(RowStatus.ACTIVE.getValue()));

        // Type 1 and status 1 hold for the first row only, since the second is marked excluded.
        assertEquals(1, views.getEntryList(new RPNCharacteristic("vacmViewTreeFamilyType 1 == "
                + STATUS + " 1 == &&")).size());
        // A value of the wrong ASN.1 type for the column is refused.
        assertThrows(IllegalArgumentException.class, () -> created.setValue(STATUS, OctetString.valueOf("x")));
        // ifIndex is no column of this table.
        assertThrows(AttributeNotDefinedException.class, () -> created.getValue("ifIndex", null));

        // destroy removes the row
        MibTableEntry toDestroy = views.getFirstEntry("vacmViewTreeFamilySubtree", new Oid("1.3.6.1"));
        toDestroy.setValue(STATUS, Integer32.valueOf(RowStatus.DESTROY.getValue()));
        views.removeEntry(toDestroy.getIndex());
        assertEquals(1, views.getEntryList().size());
        // Looking up a missing row throws instead of returning null.
        assertThrows(MibTableEntryException.class, () -> views.getFirstEntry("vacmViewTreeFamilySubtree", new Oid("1.3.6.1")));
    }

    @Test
    void entryFilterSelectsInterfacesByType() throws Exception {
        // The table is limited to the columns ifIndex and ifType.
        MibTable interfaces = new MibTable(MibLoader.load("IF-MIB"), new ObjectName("IF-MIB::ifEntry"), "ifIndex", "ifType");
        int[] types = {6, 135, 24};
        for (int i = 0; i < types.length; i++) {
            // Indexes 1, 2 and 3 with types 6, 135 and 24.
            interfaces.addEntry(Integer32.valueOf(i + 1)).setValue("ifType", Integer32.valueOf(types[i]));
        }
        EntryFilter nonPhysicalNonVlan = new EntryFilter(EntryFilter.getNonPhysicalAndNonVlanPortFilter());
        List<MibTableEntry> filtered = new ArrayList<>(interfaces.getEntryList());
        // The filter matches type 24 only, so rows 1 and 2 remain, the second with index 2.
        filtered.removeIf(nonPhysicalNonVlan::test);
        assertEquals(2, filtered.size());
        assertEquals(new Oid("2"), filtered.get(1).getIndex());
        assertEquals("ifType <> 6 and ifType <> 135",
                new RPNExpression(EntryFilter.getNonPhysicalAndNonVlanPortFilter()).toInfixString());
    }

    @Test
    void typeCheckWithATypedLeftOperand() throws Exception {
        // Every name is typed Integer32; the result takes the type of the typed left operand.
        RPNExpression.ClassSource types = name -> Integer32.class;
        assertEquals(Integer32.class, ((RPNExpression.Parameter.ASN1Parameter) new RPNExpression("ifIndex 1 +")
                .evaluate(types)).getAsn1Class());
        assertEquals(Integer32.class, ((RPNExpression.Parameter.ASN1Parameter) new RPNExpression("ifIndex 0 #coalesce")
                .evaluate(types)).getAsn1Class());
    }
}
