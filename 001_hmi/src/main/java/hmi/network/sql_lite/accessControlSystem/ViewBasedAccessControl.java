/*
 * Decides whether a security principal may read, write or receive notifications for one OID, using
 * snapshots of the four view-based access control tables. getTables supplies the queries and
 * setData must then receive their results in the same order before any check runs. isAccessAllowed
 * confirms the context exists, maps security model and name to a group, and passes that group to
 * isAccessAllowedFromVacmGroupName. That method picks an access row, takes the view name for the
 * requested view type and lets the longest matching active subtree of that view decide. Each
 * failure is an AccessControlException with an Error code, and attribute lookup errors are wrapped
 * as OTHER_ERROR.
 */
package hmi.network.sql_lite.accessControlSystem;

import static hmi.common.base.Characteristic.and;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl;
import hmi.network.mib.accessControlSubsystem.SNMPAccessControl.AccessControlException.Error;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityLevel;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityModel;
import hmi.network.mib.constants.SNMP_VIEW_BASED_ACM_MIB.VACM_VIEW_TREE_FAMILY_TYPE;
import hmi.network.mib.constants.SNMPv2_TC.RowStatus;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.NavigableResultSet.AttributeValueCharacteristic;
import hmi.network.sql_lite.NavigableResultSet.Entry;
import hmi.network.sql_lite.SelectStmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class ViewBasedAccessControl implements SNMPAccessControl {
	
	/**
	 * These four snapshots stay null until setData has run, so a check made before that fails on
	 * the first table access.
	 */
	private NavigableResultSet vacmContextTable;
	private NavigableResultSet vacmSecurityToGroupTable;
	private NavigableResultSet vacmAccessTable;
	private NavigableResultSet vacmMIBViewTreeFamilyTable;

	/**
	 * The order here is a contract: setData assigns results purely by position, so reordering
	 * these lines without changing setData mixes up the tables.
	 */
	public List<SelectStmt> getTables() {
		List<SelectStmt> list = new ArrayList<SelectStmt>();
		list.add(new SelectStmt("*").from("SNMP-VIEW-BASED-ACM-MIB::vacmContextEntry"));
		list.add(new SelectStmt("*").from("SNMP-VIEW-BASED-ACM-MIB::vacmSecurityToGroupEntry"));
		list.add(new SelectStmt("*").from("SNMP-VIEW-BASED-ACM-MIB::vacmAccessEntry"));
		list.add(new SelectStmt("*").from("SNMP-VIEW-BASED-ACM-MIB::vacmViewTreeFamilyEntry"));
		return list;
	}
	
	/**
	 * Takes the first four results off the caller's list, so the list is shortened; fewer than
	 * four results makes remove(0) throw IndexOutOfBoundsException.
	 */
	public void setData(List<NavigableResultSet> result) {
		vacmContextTable = result.remove(0);
		vacmSecurityToGroupTable = result.remove(0);
		vacmAccessTable = result.remove(0);
		vacmMIBViewTreeFamilyTable = result.remove(0);
	}
	

	
	public void isAccessAllowedFromVacmGroupName(SnmpSecurityModel securityModel, String vacmGroupNameString, SnmpSecurityLevel securityLevel, ViewType viewType, OctetString contextName, Oid variableName) throws AccessControlException {
		try {
		OctetString vacmGroupName = OctetString.valueOf(vacmGroupNameString);
		// Stays null until some active subtree matches; still null after the loop means the view
		// does not cover the variable at all.
		Boolean access = null;
	
		Characteristic c = and(Arrays.<Characteristic> asList(
				new AttributeValueCharacteristic("vacmGroupName",vacmGroupName),
				new AttributeValueCharacteristic("vacmAccessContextPrefix",contextName),
				new AttributeValueCharacteristic("vacmAccessSecurityModel",Integer32.valueOf(securityModel.getValue().intValue())),
				new AttributeValueCharacteristic("vacmAccessSecurityLevel",Integer32.valueOf(securityLevel.getValue().intValue()))
			));
		
		List<Entry> list = vacmAccessTable.getEntryList(c);
		if (list.isEmpty()) {
			throw new AccessControlException(Error.NO_ACCESS_ENTRY);
		}
		
		// Only the first matching access row is consulted, so if it is not active the check fails
		// even when a later match is active.
		if (!list.get(0).getObject("vacmAccessStatus", Integer.class).equals(RowStatus.ACTIVE.getValue())) {
			throw new AccessControlException(Error.NO_ACCESS_ENTRY);
		}
		
		OctetString viewName = null;

		Entry vacmAccessEntry = list.get(0);
		
		// Any other view type leaves viewName null and is reported as NO_SUCH_VIEW below.
		if (viewType.equals(ViewType.READ_VIEW)) {
			viewName = vacmAccessEntry.getOctetStringValue("vacmAccessReadViewName");
		} else if (viewType.equals(ViewType.WRITE_VIEW)) {
			viewName = vacmAccessEntry.getOctetStringValue("vacmAccessWriteViewName");
		} else if (viewType.equals(ViewType.NOTIFY_VIEW)) {
			viewName = vacmAccessEntry.getOctetStringValue("vacmAccessNotifyViewName");
		}
		
		if (viewName == null) {
			throw new AccessControlException(Error.NO_SUCH_VIEW);
		}
		
		// An empty view name means no view is configured for this access type, so it is handled
		// like a missing one.
		if (viewName.getLength() == 0) {
			throw new AccessControlException(Error.NO_SUCH_VIEW);
		}
		
		// Fetches every family row of the view regardless of status; inactive rows are filtered
		// out inside the loop.
		list = vacmMIBViewTreeFamilyTable.getEntryList(new AttributeValueCharacteristic("vacmViewTreeFamilyViewName",viewName));
		Integer length = null;
		
		// the longest matching active subtree decides
		for (Entry vacmViewTreeFamilyEntry:list) {
			Oid subTree =  vacmViewTreeFamilyEntry.getObjectIdentifierValue("vacmViewTreeFamilySubtree");
			VACM_VIEW_TREE_FAMILY_TYPE type = VACM_VIEW_TREE_FAMILY_TYPE.fromValue(vacmViewTreeFamilyEntry.getObject("vacmViewTreeFamilyType", Integer.class));
			RowStatus status = RowStatus.fromValue(vacmViewTreeFamilyEntry.getObject("vacmViewTreeFamilyStatus", Integer.class));
			OctetString maskValue = vacmViewTreeFamilyEntry.getOctetStringValue("vacmViewTreeFamilyMask");
			BitSet mask = maskValue.toBitSet();
			// bits beyond the end of the mask count as set
			int maskBits = maskValue.getLength() * 8;
			// Example: a one-byte mask gives 8 bits, so for a 10-element subtree bits 8 and 9 are
			// set and those positions must match exactly; an empty mask sets every bit, giving an
			// exact prefix match.
			if (maskBits < subTree.getSize()) {
				mask.set(maskBits, subTree.getSize());
			}
			
			if (status.equals(RowStatus.ACTIVE)) {
				if (matches(variableName, subTree, mask)) {
					if (access == null) {
						access = type.equals(VACM_VIEW_TREE_FAMILY_TYPE.INCLUDED);
						length = subTree.getSize();
					} else {
						if (subTree.getSize() > length) {
							access = type.equals(VACM_VIEW_TREE_FAMILY_TYPE.INCLUDED);
							length = subTree.getSize();
						}
					}
				}
			}
		}
		
		if (access == null) {
			throw new AccessControlException(Error.NO_SUCH_VIEW);
		}
		
		if (!access) {
			throw new AccessControlException(Error.NOT_IN_VIEW);
		}
		
		} catch (AccessControlException | AttributeNotDefinedException e) {
			// Access errors pass through unchanged, while attribute lookup errors become
			// OTHER_ERROR with the original as cause.
			if (e instanceof AccessControlException) {
				throw (AccessControlException)e;
			} else {
				throw new AccessControlException(Error.OTHER_ERROR,e);
			}
		}
	}
	
	/**
	 * Synchronized on this instance, so concurrent checks through this entry point run one at a
	 * time. Steps run in order: context, then group, then the access and view decision.
	 */
	@Override
	public synchronized void isAccessAllowed(SnmpSecurityModel securityModel, OctetString securityName, SnmpSecurityLevel securityLevel, ViewType viewType, OctetString contextName, Oid variableName) throws AccessControlException {
		try {
			OctetString vacmGroupName = null;
			
			// The context only has to exist as a row; its status is not examined.
			if (vacmContextTable.getFirstEntry(new AttributeValueCharacteristic("vacmContextName", contextName)) == null) {
				throw new AccessControlException(Error.NO_SUCH_CONTEXT);
			}
			
			Characteristic c = and(Arrays.<Characteristic> asList(
						new AttributeValueCharacteristic("vacmSecurityModel",Integer32.valueOf(securityModel.getValue().intValue())),
						new AttributeValueCharacteristic("vacmSecurityName",securityName)
					));
		
			List<Entry> list = vacmSecurityToGroupTable.getEntryList(c);
			if (list.isEmpty()) {
				throw new AccessControlException(Error.NO_GROUP_NAME);
			}
			
			// Only the first group mapping is used, and an inactive one fails with NO_GROUP_NAME.
			Entry vacmSecurityToGroupEntry = list.get(0);
			RowStatus vacmSecurityToGroupStatus = RowStatus.fromValue(vacmSecurityToGroupEntry.getObject("vacmSecurityToGroupStatus", Integer.class));
	
			if (!vacmSecurityToGroupStatus.equals(RowStatus.ACTIVE)) {
				throw new AccessControlException(Error.NO_GROUP_NAME);
			}
			
			vacmGroupName = vacmSecurityToGroupEntry.getOctetStringValue("vacmGroupName");
			
			// The group name goes through its display string and is converted back with
			// OctetString.valueOf inside the called method.
			isAccessAllowedFromVacmGroupName(securityModel, vacmGroupName.toDisplayString(), securityLevel, viewType, contextName, variableName);
			
		} catch (AccessControlException | AttributeNotDefinedException e) {
			if (e instanceof AccessControlException) {
				throw (AccessControlException)e;
			} else {
				throw new AccessControlException(Error.OTHER_ERROR,e);
			}
		}
	}
	
	// a cleared mask bit lets the sub-identifier at that position differ
	private boolean matches(Oid variableName, Oid subTree, BitSet mask) {
		// Empty OIDs never match, and the variable must be at least as long as the subtree.
		// Example: subtree 1.3.6.1.2 with mask bit 3 cleared matches 1.3.6.9.2.1, because only
		// position 3 differs.
		int len = subTree.getSize();
		if ((variableName.getSize() < 1) || (len < 1)) {
			return false;
		}
		
		if (variableName.getSize() < len) {
			return false;
		}
		
		for(int i=0;i<len;i++) {
			if (variableName.getNodeAt(i) != subTree.getNodeAt(i)) {
				if (mask.get(i)) {
					return false;
				}
			}
		}
		
		return true;
	}

}
