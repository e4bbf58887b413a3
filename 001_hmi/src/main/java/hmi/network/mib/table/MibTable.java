/*
 * Models one SNMP-style table: the constructor resolves the column object types and the index
 * attributes of a parent MIB attribute (taking the index from the base table when the parent
 * AUGMENTS another), and the table then holds a list of entries kept in index order. Entries are
 * built either from index values or by decoding an instance OID in index-attribute order, and they
 * are added through addEntry, which re-sorts the list. Column and index lookups accept a simple
 * name or a "table.column" form whose prefix must match the parent's name. refresh empties the
 * list and hands reloading to the data provider, so a provider must be set before it is called.
 */
package hmi.network.mib.table;

import hmi.common.base.Characteristic;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.AttributeValueCharacteristic;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class MibTable {

	ValueController valueController;

	public void setValueController(ValueController valueController) {
		this.valueController = valueController;
	}

	/**
	 * Implementations veto a change to an entry's attribute by throwing IllegalArgumentException
	 * from preValue.
	 */
	public interface ValueController {

		/**
		 * @param mibTableEntry
		 *            the entry whose value changes
		 * @param attributeName
		 *            the attribute to change
		 * @param value
		 *            the new value
		 * @throws IllegalArgumentException
		 *             if the value is rejected
		 */
		public void preValue(MibTableEntry mibTableEntry, String attributeName,
				ASN1Class value) throws IllegalArgumentException;
	}

	/**
	 * SNMP error status tags
	 * 
	 */
	public enum SnmpErrorTag {
		/**
		 * Every constant's tag string equals its identifier, so getByName gives the same result as
		 * valueOf for known names but returns null instead of throwing for unknown ones.
		 */
		noError("noError"),
		tooBig("tooBig"), noSuchName("noSuchName"), badValue("badValue"), readOnly(
				"readOnly"),
		genErr("genErr"),
		noAccess("noAccess"),
		wrongType("wrongType"),
		wrongLength("wrongLength"),
		wrongEncoding("wrongEncoding"),
		wrongValue("wrongValue"),
		noCreation("noCreation"),
		inconsistentValue("inconsistentValue"),
		resourceUnavailable("resourceUnavailable"),
		commitFailed("commitFailed"),
		undoFailed("undoFailed"),
		authorizationError("authorizationError"),
		notWritable("notWritable"),
		inconsistentName("inconsistentName");

		String name;

		private SnmpErrorTag(String name) {
			this.name = name;
		}

		/**
		 * Linear scan over all constants; an unknown or null name yields null.
		 */
		public static SnmpErrorTag getByName(String name) {
			for (SnmpErrorTag e : SnmpErrorTag.values()) {
				if (e.name.equals(name))
					return e;
			}
			return null;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * NETCONF-style error tags
	 * 
	 */
	public enum ErrorTag {
		/**
		 * The tag strings are hyphenated lower case and differ from the identifiers, so
		 * getByName("in-use") returns inUse where valueOf("in-use") would throw.
		 */
		inUse("in-use"), invalidValue("invalid-value"), tooBig("too-big"), missingAttribute(
				"missing-attribute"), badAttribute("bad-attribute"), unknownAttribute(
				"unknown-attribute"), missingElement("missing-element"), badElement(
				"bad-element"), unknownElement("unknown-element"), unknownNamespace(
				"unknown-namespace"), accessDenied("access-denied"), lockDenied(
				"lock-denied"), resourceDenied("resource-denied"), rollbackFailed(
				"rollback-failed"), dataExists("data-exists"), dataMissing(
				"data-missing"), operationNotSupported(
				"operation-not-supported"), operationFailed("operation-failed"), partialOperation(
				"partial-operation"), malformedMessage("malformed-message");

		String name;

		private ErrorTag(String name) {
			this.name = name;

		}

		/**
		 * Matches on the hyphenated tag string, not the constant name, and returns null when
		 * nothing matches.
		 */
		public static ErrorTag getByName(String name) {
			for (ErrorTag e : ErrorTag.values()) {
				if (e.name.equals(name))
					return e;
			}
			return null;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Raw comparator that casts both arguments to MibTable, so any other type throws
	 * ClassCastException; tables are ordered by parent attribute name in case-sensitive String
	 * order.
	 */
	public static class NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			String name1 = ((MibTable) o1).getName();
			String name2 = ((MibTable) o2).getName();
			return name1.compareTo(name2);
		}
	}

	/**
	 * Used by addEntry to keep entryList ordered by the natural order of the entries' index Oids.
	 */
	public static class IndexComparator implements Comparator<MibTableEntry> {
		@Override
		public int compare(MibTableEntry o1, MibTableEntry o2) {
			return o1.getIndex().compareTo(o2.getIndex());
		}
	}

	/**
	 * Matches entries whose index Oid equals the one given, for use with getFirstEntry or other
	 * Characteristic filters.
	 */
	public static class IndexCharacteristic extends
			Characteristic<MibTableEntry> {

		private final Oid index;

		public IndexCharacteristic(Oid index) {
			this.index = index;
		}

		@Override
		public boolean test(MibTableEntry entry) {
			return entry.getIndex().equals(getIndex());
		}

		Oid getIndex() {
			return index;
		}
	}

	private static final Logger LOGGER = Logger
			.getLogger(MibTableConstants.LOGGER_NAME);

	/**
	 * Starts empty, so a table whose parent is not an ObjectType or has no index list has zero
	 * index attributes and createEntry decodes no index values.
	 */
	private IndexAttribute[] indexAttributes = new IndexAttribute[0];

	/**
	 * Kept sorted by IndexComparator through addEntry; the removal methods keep that order.
	 */
	private final ArrayList<MibTableEntry> entryList = new ArrayList<>();

	/**
	 * Column order is fixed by the constructor; the positions returned by getIndexForAttributeName
	 * index into this array.
	 */
	private ObjectType[] attributes;

	/**
	 * Built on the first name lookup and never invalidated, which holds because attributes is only
	 * assigned during construction.
	 */
	private transient Map<String, Integer> cacheAttributeTable;

	private MibAttribute parentAttribute;

	/**
	 * Create a table for the given parent attribute
	 * 
	 * @param parentAttributeName
	 *            the name of the table attribute
	 * @param attributeName
	 *            the column attributes; all leaf objects of the parent if
	 *            empty
	 * @throws IllegalArgumentException
	 *             if the parent or an attribute cannot be resolved
	 */

	public MibTable(Mib mib, ObjectName parentAttributeName,
			String... attributeName) throws IllegalArgumentException {

		// parentAttribute must be assigned before setAttributeNames runs, because that method
		// reads it to find the child columns and to build its error messages.
		MibAttribute parent = mib
				.getMibAttribute(parentAttributeName);
		if (parent == null) {
			throw new IllegalArgumentException("No Attribute for Parent found: "
					+ parentAttributeName);
		}
		parentAttribute = parent;
		// An empty attribute list means every leaf object of the parent becomes a column.
		setAttributeNames(mib, (attributeName.length == 0 ? parent
				.getAllLeafObjects() : attributeName));

		// Only ObjectType parents carry an index; a null index list leaves indexAttributes empty.
		if (parent instanceof ObjectType) {
			ObjectType otTableAttribute = (ObjectType) parent;
			List<ObjectType.IndexElement> indexList = MibTable.getIndexList(mib,
					otTableAttribute);

			if (indexList != null) {
				setIndex(mib, indexList,
						getIndexNamespace(mib, otTableAttribute));
			}
		}

	}

	/**
	 * Create a copy of a MIB table
	 */
	public MibTable cloneTable() {

		// The copy is rebuilt from column names, so the columns and index are resolved again
		// against the Mib rather than shared.
		String[] s = new String[this.attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			s[i] = attributes[i].getName();
		}

		// The new table starts with no data provider and no value controller, as neither is passed
		// on.
		MibTable t = new MibTable(getParentAttribute().getMIBDefintion()
				.getOwner(), getParentAttribute().getFullyQualifiedObjectName(), s);

		for (MibTableEntry entry : entryList) {
			// Entries are appended directly without re-sorting, since the source list is already
			// in index order; cloneEntry receives the new table so each copy belongs to it.
			t.entryList.add(entry.cloneEntry(t));
		}

		return t;
	}

	/**
	 * Return the object type of the index attribute if exists
	 */
	ObjectType getIndexAttribute(String name) {
		// Compares simple names only, with no prefix stripping, and returns null when the name is
		// not an index.
		for (IndexAttribute indexAttribute : indexAttributes) {
			if (indexAttribute.getName().equals(name))
				return indexAttribute.getAttribute();
		}
		return null;
	}

	/**
	 * Check whether prefix corresponds to actual table prefix
	 * 
	 * @exception NoPrefixException
	 *                if {@code attributeName} has a valid prefix not matching
	 *                table prefix
	 */
	private final String checkAndRemovePrefix(String attributeName)
			throws NoPrefixException {
		// For example "myEntry.myCol" splits into two parts; "myEntry" is compared with the
		// parent's qualified name ignoring namespace and "myCol" is returned. A name with no dot
		// or with more than one dot is returned unchanged.
		String[] s = attributeName.split("\\.");
		if (s.length == 2) {
			String prefix = s[0];
			if (!getParentAttribute().getFullyQualifiedObjectName()
					.equalsIgnoreNamespace(new ObjectName(prefix)))
				throw new NoPrefixException("table: " + getName()
						+ " has no prefix: " + prefix);
			else
				return s[1];
		}

		return attributeName;
	}
	
	
	int getIndexForIndexAttribute(String attributeName){
		
		// Returns the position within indexAttributes; an unknown name throws
		// AttributeNotDefinedException carrying the name as passed, prefix included.
		String simpleName = (checkAndRemovePrefix(attributeName));
		for (int i = 0; i < getIndexAttributesArray().length; i++) {
			if (getIndexAttributesArray()[i].getName().equals(simpleName))
				return i;
		}
		throw new AttributeNotDefinedException(attributeName);
		
	}

	
	/**
	 * Unchecked, so it propagates out of every lookup method that strips prefixes without being
	 * declared.
	 */
	public static class NoPrefixException extends RuntimeException {
		public NoPrefixException(String msg) {
			super(msg);
		}
	}

	/**
	 * Contains information about index attributes. This class wraps the
	 * ObjectType of an index attribute together with its implied flag.
	 * 
	 */
	public static class IndexAttribute extends ObjectType.IndexElement {
		private final ObjectType attr;

		public IndexAttribute(ObjectType attr, boolean implied) {
			super(attr.getName(), implied);
			this.attr = attr;
		}

		String getNamespace() {
			return getAttribute().getNamespace();
		}

		public ObjectType getAttribute() {
			return attr;
		}
	}

	/**
	 * For an AUGMENTS table the index attributes are defined in the augmented table, so its
	 * namespace is used; the augmented name itself is looked up in the table's own namespace.
	 */
	private static String getIndexNamespace(Mib mib, ObjectType tableAttribute) {
		String namespace = tableAttribute.getNamespace();

		String augmented = tableAttribute.getAugments();
		if (augmented != null && !augmented.isEmpty())
			namespace =

			mib.getObjectType(tableAttribute.getNamespace(), augmented)
					.getNamespace();
		return namespace;
	}

	/**
	 * An augmenting table reuses the index list of the table it augments; a null result makes the
	 * constructor skip setIndex.
	 */
	private static List<ObjectType.IndexElement> getIndexList(Mib mib,
			ObjectType tableAttribute) {
		ObjectType basisTable = tableAttribute;

		String augmented = tableAttribute.getAugments();
		if (augmented != null && !augmented.isEmpty())
			basisTable = mib.getObjectType(tableAttribute.getNamespace(),
					augmented);
		return basisTable.getIndexElementList();
	}

	/**
	 * Return the parent attribute of the table
	 */
	public final MibAttribute getParentAttribute() {
		return parentAttribute;
	}

	/**
	 * 
	 * Initialize index attribute set
	 * 
	 * @param indexElementList
	 *            the elements composing the index
	 * @param indexNamespace
	 *            the namespace in which the index attributes are resolved
	 * @throws IllegalArgumentException
	 *             if an index attribute cannot be resolved
	 */
	private void setIndex(Mib mib, List<ObjectType.IndexElement> indexElementList,
			String indexNamespace) throws IllegalArgumentException {
		// One IndexAttribute per index element, in the same order, which is the order createEntry
		// decodes them in.
		this.indexAttributes = new IndexAttribute[indexElementList.size()];

		for (int i = 0; i < indexElementList.size(); i++) {
			ObjectType.IndexElement indexElement = indexElementList.get(i);
			ObjectType attr = mib.getObjectType(indexNamespace,
					indexElement.getName());
			// A single unresolved index name aborts construction of the whole table.
			if (attr == null) {
				throw new IllegalArgumentException(
						"No ObjectType found for Attribute <"
								+ indexElement.getName() + ">" + "in namespace: <"
								+ indexNamespace + "> ");
			}
			this.indexAttributes[i] = new IndexAttribute(attr,
					indexElement.isImplied());
		}
	}

	IndexAttribute[] getIndexAttributesArray() {
		return indexAttributes;
	}

	private void setAttributeNames(Mib mib, String[] attributeNames)
			throws IllegalArgumentException {

		// Duplicates are detected by size: ["a","b","a"] gives a set of 2 against 3 names, so the
		// call throws.
		Set<String> uniqueAttributeNames = new HashSet<>(
				Arrays.asList(attributeNames));
		if (uniqueAttributeNames.size() < attributeNames.length) {
			throw new IllegalArgumentException(
					"Attribute names contains duplicates");
		}

		// Only reachable when the name array is empty, such as a parent with no leaf objects.
		if (uniqueAttributeNames.isEmpty()) {
			throw new IllegalArgumentException(
					"Attribute names are empty for table: "
							+ parentAttribute.getName());
		}

		attributes = new ObjectType[attributeNames.length];

		for (int i = 0; i < attributeNames.length; i++) {
			String name = new ObjectName(attributeNames[i]).getName();

			// Column names must be unqualified; their namespace comes from the parent or the
			// augmented table.
			if (new ObjectName(attributeNames[i]).isNamespaceSet()) {
				throw new IllegalArgumentException(
						"Namespace is set for attribute");
			}

			ObjectType attr = null;
			// Non-index columns are searched among the parent's children first, then in the
			// augmented table when the parent AUGMENTS another.
			if (!isIndexOfParentAttribute(name)) {
				for (MibAttribute child : parentAttribute.getChildList()) {
					if (child.getName().equals(name)) {
						attr = mib.getObjectType(child.getNamespace(),
								child.getName());
						break;
					}
				}

				if (attr == null & parentAttribute instanceof ObjectType) {
					ObjectType parent = (ObjectType) parentAttribute;
					if (parent.getAugments() != null) {
						ObjectType augmentedTable = mib.resolveObjectType(
								parent.getNamespace(), parent.getAugments());
						attr = mib.resolveObjectType(
								augmentedTable.getNamespace(), name);
					}
				}
				if (attr == null)
					throw new IllegalArgumentException(
							"Attribute name not found: " + attributeNames[i]);
			} else {
				// Index columns are resolved directly in the parent's namespace instead of through
				// its children.
				attr = mib.resolveObjectType(parentAttribute.getNamespace(),
						name);
			}
			this.attributes[i] = attr;
		}
	}

	/**
	 * Get attributes
	 */

	public ObjectType[] getAttributes() {
		return attributes;
	}

	/**
	 * Refresh method that allow the MibTable to be updated
	 */
	public void refresh(final TableAsyncCallback callback) {
		// entries are cleared before the data provider loads them again
		entryList.clear();
		// Entries are cleared before the provider is called, so the table reads as empty until the
		// provider reloads it.
		LOGGER.fine("TableName <" + getName() + ">");

		// The wrapper forwards failure and success to the caller's callback unchanged.
		getDataProvider().refresh(new TableAsyncCallback() {

			@Override
			public void onFailure(Exception caught) {
				callback.onFailure(caught);
			}

			@Override
			public void onSuccess() {
				callback.onSuccess();
			}
		});
	}

	/**
	 * Return true if the attribute target has the same name of an index
	 * attribute
	 * 
	 * @param name
	 *            the name of the attribute to be searched
	 * @return true if the name attribute is an index, otherwise false
	 */
	private boolean isIndexOfParentAttribute(String name) {
		// Uses the parent's own declared index names, not the resolved indexAttributes array.
		if (parentAttribute instanceof ObjectType) {
			ObjectType objectTypeAttribute = (ObjectType) parentAttribute;
			List<String> l = objectTypeAttribute.getIndexList();
			return l == null ? false : l.contains(name);
		}
		return false;
	}

	public boolean isIndexAttribute(String index) {

		// A name given as "table.column" with a non-matching table prefix throws NoPrefixException
		// instead of returning false.
		String simpleName = checkAndRemovePrefix(index);

		if (indexAttributes == null) {
			return false;
		}
		ObjectName indexAttributeName = new ObjectName(simpleName);

		for (IndexAttribute indexAttribute : indexAttributes) {
			if (indexAttribute.getName().equals(indexAttributeName.getName())) {
				// An unqualified name matches on the name alone; a qualified one must also match
				// the index attribute's namespace.
				if (!indexAttributeName.isNamespaceSet())
					return true;
				if (indexAttribute.getNamespace().equals(
						indexAttributeName.getNamespace())) {
					return true;
				}
			}
		}
		return false;

	}

	@Override
	public String toString() {
		// One line per entry with a trailing newline each; an empty table gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (MibTableEntry entry : entryList) {
			sb.append(entry.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Create an entry by decoding the index values from the instance oid
	 */
	public MibTableEntry createEntry(Oid instance) {

		// Each cut consumes the leading part of the OID buffer, so values are decoded left to
		// right in index-attribute order and each one depends on what was cut before it.
		List<ASN1Class> l = new ArrayList<>();
		OidBuffer oid = new OidBuffer(instance);
		for (IndexAttribute indexAttribute : getIndexAttributesArray()) {
			Syntax syntax = indexAttribute.getAttribute()
					.getSyntax();
			if (syntax.isEncodedAsInteger()) {
				l.add(oid.cutInteger());
			} else if (syntax.isEncodedAsGauge()) {
				l.add(oid.cutGauge());
			} else if (syntax.isEncodedAsOctetString()) {
				// A fixed-size octet string is cut using the range maximum as its length;
				// otherwise the implied flag selects how the string length is taken from the OID.
				Ranges range = syntax.getSize(true);
				if (range != null && range.hasFixedSize()) {
					l.add(oid.cutOctetString(range.getMax().intValue()));
				} else {
					l.add(oid.cutOctetString(indexAttribute.isImplied()));
				}
			} else if (syntax.isEncodedAsObjectIdentifier()) {
				l.add(oid.cutObjectIdentifier(indexAttribute.isImplied()));
			} else if (syntax.isEncodedAsIpAddress()) {
				l.add(oid.cutIpAddress());
			} else if (syntax.isEncodedAsTimeTicks()) {
				l.add(oid.cutTimeTicks());
			} else {
				// Any index syntax not handled above makes the whole decode fail.
				throw new UnsupportedOperationException();
			}
		}

		// The new entry is not added to the table; the caller must pass it to addEntry.
		return createTableEntry(l.toArray(new ASN1Class[l.size()]));
	}

	public void addEntry(MibTableEntry newEntry)
			throws IllegalArgumentException {
		// Identity check: only entries created for this very table object are accepted.
		if (newEntry.getMibTable() != this) {
			throw new IllegalArgumentException(
					"Cannot manage an entry from another table");
		}
		entryList.add(newEntry);
		// The whole list is re-sorted after every add; duplicate indexes are kept side by side.
		Collections.sort(entryList, new IndexComparator());
	}

	public MibTableEntry createTableEntry(ASN1Class... instanceValue) {
		// Builds the entry only; it does not put it into entryList.
		return MibTableEntry.createTableEntry(this, instanceValue);
	}

	/**
	 * remove the entries having the index {@code entryIndex}.
	 * 
	 * @param entryIndex
	 *            the index of the entry to be removed
	 */
	public void removeEntry(Oid entryIndex) {
		// Iterator removal allows deleting during traversal and removes every entry with that
		// index, including duplicates.
		Iterator<MibTableEntry> it = entryList.iterator();
		while (it.hasNext()) {
			MibTableEntry entry = it.next();
			if (entry.getIndex().equals(entryIndex)) {
				it.remove();
			}
		}
	}

	/**
	 * remove the given entry.
	 * 
	 * @param entryToDelete
	 *            the entry to be removed
	 */
	public void removeEntry(MibTableEntry entryToDelete) {
		// Removes only the first element equal to the argument.
		entryList.remove(entryToDelete);
	}

	/**
	 * Return an attribute that belongs at the table.
	 * 
	 * @return the attribute searched
	 * @throws AttributeNotDefinedException
	 *             if the attribute doesn't belong to the table
	 */
	public ObjectType getAttribute(String attributeName)
			throws AttributeNotDefinedException {

		return attributes[getIndexForAttributeName(attributeName)];
	}

	/**
	 * Return the index of the {@code attributeName}
	 * 
	 * @return the index of the attribute
	 * @throws AttributeNotDefinedException
	 *             if the attribute is not present
	 */
	int getIndexForAttributeName(String attributeName)
			throws AttributeNotDefinedException {
		// The prefix is validated and stripped before the cache lookup, so "myEntry.myCol" and
		// "myCol" resolve to the same position.
		String simpleName = (checkAndRemovePrefix(attributeName));

		if (cacheAttributeTable == null) {
			cacheAttributeTable = new HashMap<String, Integer>();
			for (int i = 0; i < attributes.length; i++) {
				cacheAttributeTable.put(attributes[i].getName(), i);
			}
		}

		Integer index = cacheAttributeTable.get(simpleName);
		if (index == null) {
			// The exception carries the name as the caller passed it.
			throw new AttributeNotDefinedException(attributeName);
		}

		return index;

	}

	public MibTableEntry addEntry(ASN1Class... instanceValue)
			throws IllegalArgumentException {
		// Creates and adds in one step and returns the entry, which now sits at its sorted
		// position.
		MibTableEntry e = createTableEntry(instanceValue);
		addEntry(e);
		return e;

	}

	public ObjectType getRowStatusAttribute() {
		// Throws ClassCastException when the parent is not an ObjectType.
		return ((ObjectType) getParentAttribute()).getRowStatusAttribute();
	}

	private DataProvider dataProvider;

	public void setDataProvider(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	public DataProvider getDataProvider() {
		return dataProvider;
	}

  public Mib getMib() {
		return this.getParentAttribute().getMIBDefintion().getOwner();
	}

	public MibTableEntry getEntryAt(int index) {
		try {
			// Any out-of-range position, negative ones included, gives null instead of an
			// exception.
			return entryList.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public String getName() {
		return parentAttribute.getName();
	}

	public List<MibTableEntry> getEntryList() {
		// Read-only view that reflects later additions and removals.
		return Collections.unmodifiableList(entryList);
	}

	public List<MibTableEntry> getEntryList(
			Characteristic<RPNExpression.SourceChainSource> c) {
		// Returns a new list of the matching entries in index order.
		List<MibTableEntry> v = new ArrayList<>();
		entryList.stream().filter(entry -> c.test(entry))
				.forEachOrdered(entry -> v.add(entry));
		return v;
	}

	public MibTableEntry getFirstEntry(String attributeName, ASN1Class value)
			throws AttributeNotDefinedException, MibTableEntryException {
		// Wraps the name and value into an AttributeValueCharacteristic and delegates to the
		// search below.
		return this.getFirstEntry(new AttributeValueCharacteristic(
				attributeName, value));
	}

	public MibTableEntry getFirstEntry(Characteristic<? super MibTableEntry> c)
			throws MibTableEntryException {
		// Returns the first match in index order and throws MibTableEntryException when there is
		// none, never null.
		for (MibTableEntry e : entryList) {
			if (c.test(e))
				return e;
		}
		throw new MibTableEntryException();
	}

}
