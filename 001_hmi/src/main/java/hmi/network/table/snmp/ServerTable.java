package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.AllCharacteristic;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.CreateTableStmt;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.MibTableEntryException;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts a MibTable to answer SNMP get, set and get-next requests. It is marked GWT-incompatible,
 * so the GWT client compile leaves it out.
 */
@GwtIncompatible
public class ServerTable
{
	// attributes that need to be present in each entry
	private ObjectType[] attributes;
	
	private static final Logger LOGGER = Logger.getLogger("MibTable.Snmp.Server");

	/**
	 * Both bounds stay null until init fills them. Index elements are counted first, then the
	 * non-index attributes, so the range covers both.
	 */
	private transient Oid lowestOid;
	private transient Oid highestOid;
	
	private MibTable sourceTable;
	
	public ServerTable(Mib mib, MibTable sourceTable)
	{
		this.sourceTable = sourceTable;
		// The source table is assigned before init, so init reuses it instead of building a new
		// one from the parent name.
		init(mib, sourceTable.getParentAttribute().getFullyQualifiedName(), sourceTable);
	}
	
	public ServerTable(Mib mib, String parentName)
	{
		init(mib, parentName, null);
	}
	
	private void init(Mib mib, String parentName, MibTable table)
	{
		List<String> indexNameList = new ArrayList<String>();
		
		// check if the parent object exists
		MibAttribute attr = mib.getMibAttribute(parentName);

		if (attr instanceof ObjectType)
		{
			ObjectType objectType = (ObjectType) attr;
			indexNameList = objectType.getIndexList();
			// With no INDEX clause of its own, an entry that AUGMENTS another takes that entry's
			// index list. With neither, construction fails.
			if (indexNameList == null)
			{
				String augment = objectType.getAugments();
				
				if (augment != null)
				{
					MibAttribute entryAttr = mib.getMibAttribute(augment);
					indexNameList = ((ObjectType)entryAttr).getIndexList();    		            	
				}	
			}
			
			if (indexNameList == null) throw new IllegalArgumentException("Unknown parentName: " + parentName);
		}

		// find the possible manageable attributes of this table
		List<MibAttribute> attributeList = new ArrayList<MibAttribute>();
		for (MibAttribute child: attr.getChildList())
		{
			boolean isIndexElement = indexNameList.contains(child.getName()); 

			// Only accessible leaf columns that are not index elements become managed attributes.
			if (!isIndexElement && child instanceof ObjectType && child.getChildList().isEmpty() &&
					!MibAttribute.Access.NOT_ACCESSIBLE.equals(child.getAccess()))
			{
				attributeList.add(child);
			}
		}
		
		// sort the attributes on subId
		Collections.sort(attributeList, new MibAttribute.SubIdComparator());
		
		// if the parent is a leaf, there are no attributes
		if (attributeList.isEmpty())
		{
				if (attr instanceof ObjectType)
				{
					List<ObjectType.IndexElement> indexList = ((ObjectType)attr).getIndexElementList();
					setBaseOid(mib, indexList, attr);
					if (table == null)
					{
						CreateTableStmt stmt = new CreateTableStmt(parentName)
						.attributes(getAttributeNames(attributeList));
						this.sourceTable = stmt.buildTable(mib);						
					}
					setAttributes();
				}
				else throw new RuntimeException("Parent: " + attr.getName() + " is not an ObjectType");
		}
		else
		{
			if (table == null)
			{
				CreateTableStmt stmt = new CreateTableStmt(parentName)
				.attributes(getAttributeNames(attributeList));
				this.sourceTable = stmt.buildTable(mib);				
			}
			setAttributes();			
		}
	}
	
	/**
	 * The first matching encoding wins, so the order of these checks decides the default for a
	 * syntax that matches more than one. A syntax matching none yields null, and the caller then
	 * leaves the value unset.
	 */
	static ASN1Class getDefaultValue(Syntax syntax) throws OidException, IllegalArgumentException
	{
		ASN1Class defValue = null;
		
		if (syntax.isEncodedAsObjectIdentifier()) {
			defValue = new Oid("0.0");
		}
		else if (syntax.isEncodedAsGauge()) {
			defValue = Gauge.valueOf(0);                                    
		}
		else if (syntax.isEncodedAsCounter()) {
			defValue = Counter.valueOf(0L);                                    
		}
		else if (syntax.isEncodedAsCounter64()) {
			defValue = Counter64.valueOf(0);                                    
		}
		else if (syntax.isEncodedAsInteger()) {
			defValue = Integer32.valueOf(0);                                    
		}
		else if (syntax.isEncodedAsIpAddress()) {
			defValue = new OctetString(new byte[]{0,0,0,0});
		}
		else if (syntax.isEncodedAsOctetString()) {
			defValue = OctetString.EMPTY;
		}                                
		else if (syntax.isEncodedAsTimeTicks()) {
			defValue = TimeTicks.valueOf(0L);
		}
		
		return defValue;
	}

	/**
	 * Determines the base oid range from the read-only index elements
	 * that belong directly to the parent.
	 * 
	 * @param mib the MIB of the table
	 * @param indexList the index elements of the parent
	 * @param parent the parent attribute of the table
	 */
	private void setBaseOid(Mib mib, List<ObjectType.IndexElement> indexList, MibAttribute parent)
	{
		try 
		{
			for (ObjectType.IndexElement e: indexList)
			{	
				MibAttribute attribute = mib.resolveObjectType(parent.getNamespace(), e.getName());

				// Only read-only index elements that are direct children of this parent widen the
				// range. Writable or foreign index objects are ignored.
				if (!attribute.isWriteable() && attribute.getParent().equals(parent))
				{
					if (lowestOid == null)
						lowestOid = attribute.getObjectId();
					else if (attribute.getObjectId().compareTo(lowestOid) < 0)
						lowestOid = attribute.getObjectId();

					if (highestOid == null)
						highestOid = attribute.getObjectId();
					else if (highestOid.compareTo(attribute.getObjectId()) < 0)
						highestOid = attribute.getObjectId();
	
				}				
			}
		}
		catch (Exception ex) {
			throw new RuntimeException("Base Oid of: " + parent.getName() + " cannot be defined",ex);
		}
	}

	/**
	 * Determines the base oid range of the non-index attributes and sets the
	 * sorted attributes of the table.
	 * 
	 * @throws RuntimeException if the attributes belong to more than one subtree
	 */
	private void setAttributes() throws IllegalArgumentException
	{
		// determine min and max subid
		for (ObjectType attr : sourceTable.getAttributes())
		{
			if (!sourceTable.isIndexAttribute(attr.getName()))
			{
				if (lowestOid == null)
					lowestOid = attr.getObjectId();
				else if (attr.getObjectId().compareTo(lowestOid) < 0)
					lowestOid = attr.getObjectId();

				if (highestOid == null)
					highestOid = attr.getObjectId();
				else if (highestOid.compareTo(attr.getObjectId()) < 0)
					highestOid = attr.getObjectId();
			}
		}

		// equal subid, can only manage one subtree
		if (lowestOid != null)
		{
			int length = lowestOid.getSize();
			if (!lowestOid.getOidFromStart(length - 1).equals(highestOid.getOidFromStart(length - 1)))
					throw new RuntimeException("DefaultMibTable.initialize: Can only manage " +
			"Attributes of one subtree");
		}

		final List<ObjectType> attributeList = new ArrayList<ObjectType>();
		
		// only set the attributes once
		if (attributes == null)
		{
			attributeList.addAll(Arrays.asList(sourceTable.getAttributes()));
			Collections.sort(attributeList, new MibAttribute.SubIdComparator());
			attributes = attributeList.toArray(new ObjectType[attributeList.size()]);
		}
	}
	
	/**
	 * Add one new entry to the table, using the default values
	 * @param newEntry the new entry to be added
	 * @throws IllegalArgumentException if a default value of the entry cannot be set
	 * or a duplicate entry is already present in the table
	 */
	public void addEntry(MibTableEntry newEntry) throws IllegalArgumentException
	{
		addEntry(newEntry, true);		
	}
	
	/**
	 * Add one new entry to the table, according the flag the default values
	 * must be set different from null. 
	 * @param newEntry the new entry to be added
	 * @param initialize set default values for the values that are not set
	 * @throws IllegalArgumentException if a default value of the entry cannot be set
	 * or a duplicate entry is already present in the table
	 */
	public void addEntry(MibTableEntry newEntry, boolean initialize) throws IllegalArgumentException
	{
		// step 1: set all defaults when needed
		if (sourceTable.getAttributes() != null)
		{
			for (ObjectType objectType : sourceTable.getAttributes())
			{
				// Only values still reported as NoSuchInstance are filled, and only when
				// initialize is set. Values the caller already set are never overwritten.
				if (newEntry.getValue(objectType.getName(), null) == NoSuchInstance.INSTANCE && initialize)
				{
					ASN1Class defValue = null;
					// A NullPointerException from the MIB default lookup is treated the same as
					// having no default, so the syntax-based default is used instead.
					try {
						defValue = objectType.getDefaultValue();	
					} catch (NullPointerException e) {}

					if (defValue == null)
					{
						LOGGER.log(Level.FINE, "no default value defined for: {0}",
								objectType.getFullyQualifiedName());
						defValue = getDefaultValue(objectType.getSyntax());
					}
					
					if (defValue != null) newEntry.setValue(objectType.getName(), defValue);
				}
			}
		}

		// step 2: add to list, only when unique index
		try 
		{
			// A lookup that finds an existing entry with this index means a duplicate and ends in
			// IllegalArgumentException. Only the MibTableEntryException for "not found" lets the
			// entry be added.
			sourceTable.getFirstEntry(new MibTable.IndexCharacteristic(newEntry.getIndex()));
			throw new IllegalArgumentException("Entry with instance is already defined: " + sourceTable.getName());
		} catch (MibTableEntryException e) {
			sourceTable.addEntry(newEntry);
		}
	}
	
	/**
	 * Gets the first instance of the table.
	 * 
	 * @return the first instance of the table if any; otherwise null
	 */
	Oid getSmallestInstance()
	{
		Oid smallestInstance = null;

		for (MibTableEntry entry: sourceTable.getEntryList(new AllCharacteristic()))
		{
			if (smallestInstance == null)
				smallestInstance = entry.getIndex();
			else if (entry.getIndex().compareTo(smallestInstance) < 0)
				smallestInstance = entry.getIndex();
		}
		
		return smallestInstance;
	}

	/**
	 * Gets the last instance of the table.
	 * 
	 * @return the last instance of the table if any; otherwise null
	 */
	Oid getHighestInstance()
	{
		Oid highestInstance = null;

		for (MibTableEntry entry: sourceTable.getEntryList(new AllCharacteristic()))
		{
			if (highestInstance == null)
				highestInstance = entry.getIndex();
			else if (highestInstance.compareTo(entry.getIndex()) < 0)
				highestInstance = entry.getIndex();
		}
		
		return highestInstance;
	}	
	
	/**
	 * Gets the smallest Object Identifier that can be present in this table.
	 * @return the smallest oid present in this table
	 */
	Oid getSmallestBaseOid()
	{
		return lowestOid;
	}

	/**
	 * Gets the highest Object Identifier that can be present in this table.
	 * @return the highest oid present in this table
	 */
	Oid getHighestBaseOid()
	{
		return highestOid;
	}

	/**
	 * Checks if the given OID is managed by this table and can handle a SNMP
	 * request for this Object Identifier.
	 * 
	 * @param o the Oid to check
	 * @return true if the OID can be handled in this table
	 */
	boolean checkOid(Oid o)
	{
		if (getAttributes() != null) 
		{
			for (ObjectType attr : getAttributes()) 
			{
				if (o.beginsWith(attr.getObjectId())) {
					return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * Request from snmp manager to snmp attribute 
	 * 
	 * @param val the variable binding to read or write
	 * @param write true for a set request; false for a get request
	 * @param pdu the pdu that receives the error status
	 * @throws SnmpException
	 */
	void requestExact(VarBind val, boolean write, NonTrapPDU pdu) throws SnmpException
	{
		ASN1Class value = val.getValue();
		
		if (val.getName().beginsWith(sourceTable.getParentAttribute().getObjectId()))
		{
			// check if row modifier needs to be processed
			if (value != null && isRowModifier(val))
			{
				processRowStatus(val, pdu);																						
			}
			else {
			
				// locate the attribute
				if (!sourceTable.getEntryList().isEmpty())
				{
					for (ObjectType attr : sourceTable.getAttributes())
					{
						if (val.getName().beginsWith(attr.getObjectId()))
						{
							Iterator<MibTableEntry> it = sourceTable.getEntryList().iterator();
							
							while(it.hasNext())
							{
								MibTableEntry entry = it.next();						
								// The first entry whose full oid equals the requested name answers
								// the request. If none matches, the value becomes NoSuchInstance.
								if (requestExact(entry, write, val, attr, pdu)) return;
							}	
						}
					}
				}

				// not locatable
				val.setValue(NoSuchInstance.INSTANCE);
			}
		}
	}
	
	private boolean isRowModifier(VarBind val) 
	{
		// This assumes the requested oid resolves to an ObjectType, since the cast fails
		// otherwise.
		return ((ObjectType)sourceTable.getMib().getMibAttribute(val.getName())).getSyntax().isRowStatus() && 
			(isCreateAndGo(val.getValue()) || isCreateAndWait(val.getValue()) || isDestroy(val.getValue()));		
	}

	/*
	 * Handles a get or set from the snmp manager for one entry and attribute
	 */
	boolean requestExact(MibTableEntry entry, boolean write, VarBind val, MibAttribute attr, NonTrapPDU pdu)
	{
		if (attr == null) throw new IllegalArgumentException("");

		// The cell oid is the column oid followed by the entry index. For example, column
		// 1.2.3.4.5 with index 7.2 gives 1.2.3.4.5.7.2, and only that exact name matches.
		final Oid o = new Oid(new Oid[]{attr.getObjectId(), entry.getIndex()});

		if (!val.getName().equals(o)) {
			return false;
		}

		if (write)
		{
			try {
				// A rejected value still returns true, so the caller stops searching and the PDU
				// carries the error.
				entry.setValue(attr.getName(), val.getValue());
			} catch (MibTableEntry.InvalidValueException e) {
				
				// genErr
				pdu.setErrorStatus(5);
			}																					
		}
		else 
		{
			// Returning false for a write-only column lets the caller end with NoSuchInstance
			// instead of exposing the value.
			if (attr.getAccess() == MibAttribute.Access.WRITE_ONLY) 
			{
				return false;
			}
			else
			{																		
				val.setValue(entry.getValue(attr.getName(), null));
			}
		}			

		return true;		
	}
	
	/* 
	 * Map snmp rowstatus onto method call
	 */
	private void processRowStatus(VarBind val, NonTrapPDU pdu)
	{
		ASN1Class value = val.getValue();
		Oid entryIndex = getInstance(val.getName());

		if (isCreateAndGo(value) || isCreateAndWait(value)) 
		{
			MibTableEntry entry = sourceTable.createEntry(entryIndex);
			// createAndGo stores active and createAndWait stores notInService. addEntry then fills
			// defaults and rejects an index that already exists.
			entry.setValue(sourceTable.getRowStatusAttribute().getName(), Integer32.valueOf((isCreateAndGo(value)
					? SNMPv2_TC.RowStatus.ACTIVE : SNMPv2_TC.RowStatus.NOT_IN_SERVICE).getValue().intValue()));
			addEntry(entry);
		}
		else if (isDestroy(value)) 
		{
			MibTableEntry entry = sourceTable.getFirstEntry(new MibTable.IndexCharacteristic(entryIndex));
			ObjectType rowStatusAttribute = sourceTable.getRowStatusAttribute();
			
			try{
				// Destroy is written to the entry before removal so the entry can refuse it. A
				// refusal leaves the row in place.
				entry.setValue(rowStatusAttribute.getName(),
							Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue().intValue()));
			} catch (MibTableEntry.InvalidValueException e) {
				// inconsistentValue
				pdu.setErrorStatus(12);
				return;
			}

			sourceTable.removeEntry(entryIndex);
		}		
	}

	/**
	 * Checks whether the value is the RowStatus createAndGo.
	 */
	private static boolean isCreateAndGo(ASN1Class value) 
	{
		return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.CREATE_AND_GO.getValue().intValue())); 
	}

	/**
	 * Checks whether the value is the RowStatus destroy.
	 */
	private static boolean isDestroy(ASN1Class value) 
	{
		return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue().intValue()));
	}
	
	/**
	 * Checks whether the value is the RowStatus createAndWait.
	 */
	private static boolean isCreateAndWait(ASN1Class value) 
	{
		return value.equals(Integer32.valueOf(SNMPv2_TC.RowStatus.CREATE_AND_WAIT.getValue().intValue()));
	}
	
	/**
	 * Gets the instance out of the complete oid.
	 * 
	 * @param completeOid the complete oid from base oid and instance
	 * @return the instance part of the oid
	 */
	private Oid getInstance(Oid completeOid) 
	{
		Oid rowStatusOid = getMibAttribute(completeOid).getObjectId();
		
		// Strips the column oid off the front of the name. For example, name 1.2.3.4.5.7.2 with
		// column 1.2.3.4.5 (size 5) gives instance 7.2.
		return completeOid.subOid(rowStatusOid.getSize(), completeOid.getSize());
	}
	
	/**
	 * Returns whether the smallest base oid of this table lies within the
	 * base oid range of the given table.
	 * 
	 * @param enclosing the table to compare this table with
	 * @return true if this table lies within the given table; otherwise false
	 */
	public boolean isBetween(ServerTable enclosing)
	{
		// Only this table's lowest base oid is tested against the other table's range. Its highest
		// bound plays no part.
		return getSmallestBaseOid().isBetween(enclosing.getSmallestBaseOid(), enclosing.getHighestBaseOid());
	}	
	
	/**
	 * Gets all attributes of the table.
	 * 
	 * @return all attributes
	 */
	private ObjectType[] getAttributes()
	{
		return attributes;
	}	

	/**
	 * Gets the MIB attribute for the given oid.
	 * 
	 * @param oid the oid to look up
	 * @return the matching MIB attribute
	 */
	private MibAttribute getMibAttribute(Oid oid)
	{
		return sourceTable.getMib().getMibAttribute(oid);
	}

	/**
	 * Converts an MibAttribute List to a String Array.
	 * 
	 * @param attributeNameList the attribute list
	 * @return a String array of the attribute List
	 */
	private static String[] getAttributeNames(List<MibAttribute> attributeNameList)
	{
		List<String> attributeNames = new ArrayList<String>(attributeNameList.size());

		for(MibAttribute attr: attributeNameList)
			attributeNames.add(attr.getName());

		return attributeNames.toArray(new String[attributeNames.size()]);
	}
	
	public MibTable getSourceTable()
	{
		return sourceTable;
	}

	/**
	 * One table cell, addressed by column oid plus entry index.
	 */
	public static class Node 
	{
		private final MibTableEntry entry;
		private final MibAttribute attribute;

		Node(MibTableEntry entry, MibAttribute attribute)
		{
			this.entry = entry;
			this.attribute = attribute;
		}
		
		public Oid getOid()
		{
			return new Oid(new Oid[]{attribute.getObjectId(), entry.getIndex()});
		}

		public ASN1Class getValue()
		{
			return entry.getValue(attribute.getName(), null);
		}
	}
	
	/**
	 * Locate the SnmpVarBind that is the 'first' variable binding following the given
	 * object identifier.
	 *
	 * @param requestedOID the oid to find the successor of
	 * @return the next element following the one with the received OID
	 */
	Node findSuccessorForOid(Oid requestedOID)
	{
		if (sourceTable.getEntryList().isEmpty()) 
		{
			return null;
		}
		
		// The list is known to be non-empty here, so the highest instance is not null.
		Oid indexOfLastEntry = getHighestInstance();
		// Nothing can follow a name beyond the last column's last row. For example, with highest
		// base 1.2.3.4.9 and last index 5, any name above 1.2.3.4.9.5 yields null.
		if (requestedOID.compareTo(new Oid(new Oid[]{getHighestBaseOid(), indexOfLastEntry})) > 0) 
		{
			return null;
		}
		
		// find the next available element in the table based on the index
		for (MibAttribute requestAttribute : attributes)
		{
			// if the base part of variable is 'less' than the base part of this column then this is our winner, 
			// otherwise it must be an exact match or nothing
			if (requestedOID.compareTo(new Oid(new Oid[]{requestAttribute.getObjectId(), indexOfLastEntry})) < 0) 
			{
				for (MibTableEntry entry : sourceTable.getEntryList(new AllCharacteristic()))
				{ 
					Oid o = new Oid(new Oid[]{requestAttribute.getObjectId(), entry.getIndex()});

					// Non-readable columns are skipped, so get-next never returns them.
					if (requestAttribute.isReadable() && requestedOID.compareTo(o) < 0)
					{
						Node node = new Node(entry, requestAttribute);
						
						ASN1Class v = node.getValue();
						
						// Cells without a value are passed over, so get-next never answers with
						// NoSuchInstance.
						if (v == NoSuchInstance.INSTANCE) continue;

						return node;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * If you return true, then you must set the complete Oid into the request
	 * @param val the variable binding to replace by its successor
	 * @return true if a successor was found and set; otherwise false
	 * @throws SnmpException
	 */
	public boolean requestNext(VarBind val) throws SnmpException
	{
		// On success both the name and the value of the binding are replaced with the successor
		// cell.
		Node node = findSuccessorForOid(val.getName());		

		if (node != null) {
			val.setName(node.getOid());
			val.setValue(node.getValue());
			return true;
		}	
		
		return false;
	}
	
	/**
	 * Morphs a MibTable into a ServerTable.
	 * 
	 * @param mib the object identifier infrastructure
	 * @param table the table that needs to be morphed
	 * @return a ServerTable
	 */
	public static ServerTable morphInto(Mib mib, MibTable table)
	{
		return new ServerTable(mib, table);
	} 
}
