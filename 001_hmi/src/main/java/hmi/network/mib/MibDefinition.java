/*
 * Holds one parsed MIB module: its named attributes, the map from each imported name to the module
 * it comes from, and the owning Mib that later lookups fall back on. Attributes come in through
 * addEntry and imports through addImport or setImports. performAssignment then sets the owner and
 * links each attribute to its parent, looking first in this module and then, through the import
 * map, in the owner. Resolution methods work the same way: a local lookup first, then the
 * namespace found in the import map, then the owner. map renames everything through a NameMapper
 * and then rebuilds both maps under the new keys.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single definition inside an MIB file that may have imports and has a unique name.
 */
public class MibDefinition {

	/**
	 * Module names that getImportModuleNameList drops from its result.
	 */
	private static Set<String> IGNORABLE_MIBS = new HashSet<String>();

	private String name;
	/**
	 * Maps each imported symbol name to the name of the module it is imported from, after the
	 * legacy renames in addImport.
	 */
	private final Map<String, String> importObjects = new HashMap<String, String>();
	private final Map<String, Attribute> nameToAttribute = new HashMap<>();
	private Mib owner;
	
	static {
		IGNORABLE_MIBS.add("SNMPv2-CONF");
	}

	MibDefinition(String name) {
		this.name = name;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds one "qualifiedName: indexName" line for each index element of a row-status table
	 * where the element's isParent(ot) holds and it is writeable; it returns an empty string if
	 * there are none. The owner must be set first, because each index name is looked up through
	 * it.
	 */
	String checkRowStatusEntries() {
		StringBuilder sb = new StringBuilder();
		for (Attribute attribute : nameToAttribute.values()) {
			if (attribute instanceof ObjectType) {
				ObjectType ot = (ObjectType) attribute;
				if (ot.containsRowStatus()) {
					List<String> indexList = ot.getIndexList();
					if (indexList != null) {
						for (String indexName : indexList) {
							ObjectType indexElement = owner.getObjectType(name, indexName);
							if (indexElement.isParent(ot) && indexElement.isWriteable()) {
								sb.append(ot.getFullyQualifiedName()).append(": ").append(indexElement.getName()).append("\n");
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

	public Mib getOwner() {
		return owner;
	}

	public void setOwner(Mib owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public Iterator<Attribute> getAttributeEnumeration() {
		return nameToAttribute.values().iterator();
	}

	public Collection<Attribute> getAttributes() {
		return nameToAttribute.values();
	}

	/**
	 * The parent lookup falls back to the given mib through the import map, so the module a parent
	 * comes from must already be resolvable there. A trap type with no parent name is added as an
	 * entry under its enterprise node, but its parent is not set.
	 */
	void performAssignment(Mib mib) {
		// Setting Owner
		setOwner(mib);
		for (Attribute attribute : nameToAttribute.values()) {
			if (attribute instanceof MibAttribute) {
				MibAttribute mibAttribute = (MibAttribute) attribute;
				String parentName = mibAttribute.getParentName();
				if (parentName != null) {
					MibAttribute parentAttribute = getMibAttribute(mib, parentName);
					parentAttribute.addEntry(mibAttribute);
					mibAttribute.setParent(parentAttribute);
				} else {
					// TrapType
					if (mibAttribute instanceof TrapType) {
						parentName = ((TrapType) mibAttribute).getEnterprise();
						MibAttribute parent = getMibAttribute(mib, parentName);
						parent.addEntry(mibAttribute);
					}
				}
			}
		}
	}


	private static boolean isRootNode(String attributeName) {
		return Mib.isRootNode(attributeName);
	}

	public boolean containsAttribute(String attributeName) {
		return getAttribute(attributeName) != null;
	}

	public Attribute getAttribute(String attributeName) {
		return nameToAttribute.get(attributeName);
	}

	/**
	 * The local lookup is cast first, so a local attribute of another type with this name throws
	 * ClassCastException. Only a name that is absent locally is looked up in the module it is
	 * imported from, recursively.
	 */
	public TextualConvention getTextualConvention(String name) {
		TextualConvention t = (TextualConvention) getAttribute(name);
		if (t == null) {
			String importedFrom = getNamespace(name);
			if (importedFrom != null) {
				t = getOwner().getMIBDefinition(importedFrom).getTextualConvention(name);
			}
		}

		return t;
	}

	/**
	 * Linear scan that returns the first attribute whose object id equals the path, or null; with
	 * several matches, which one is returned depends on HashMap iteration order.
	 */
	MibAttribute getMibAttribute(Oid oidPath) {
		for (Iterator<String> it = nameToAttribute.keySet().iterator(); it.hasNext();) {
			Attribute attribute = nameToAttribute.get(it.next());
			if (attribute instanceof MibAttribute) {
				MibAttribute attr = (MibAttribute) attribute;
				if (attr.getObjectId().equals(oidPath)) {
					return attr;
				}
			}
		}
		return null;
	}

	

	/**
	 * Resolve the mib attribute with the given name that is referenced in this MIB
	 * 
	 * @param attributeName name of the mib attribute
	 */
	public MibAttribute resolveMibAttribute(String attributeName) {
		MibAttribute attribute = getMibAttribute(attributeName);
		if (attribute == null) {
			String namespace = getNamespace(attributeName);
			// A name that is not imported may be an index column taken over from an augmented
			// table; in that case the namespace of the augmented table's name is used instead.
			if (namespace == null) {
				// check whether this attribute name refers to an augmented table row
				for (MibAttribute attr : getAccessibleNodes()) {
					if (attr instanceof ObjectType) {
						if (((ObjectType) attr).getAugmentedIndexList().contains(attributeName)) {
							namespace = getNamespace(((ObjectType) attr).getAugments());
							break;
						}
					}
				}
			}
			// The namespace may still be null here, and the owner is then asked for an ObjectName
			// without a namespace.
			attribute = getOwner().getMibAttribute(new ObjectName(attributeName, namespace));
		}
		return attribute;
	}
	
	/**
	 * Resolve the object type with the given name that is referenced in this MIB
	 * 
	 * @param attributeName name of the object type
	 * @throws ClassCastException when a MibAttribute with the given name is found that is not an object type
	 */
	public ObjectType resolveObjectType(String attributeName) throws ClassCastException {
		return (ObjectType) resolveMibAttribute(attributeName);
	}

	private MibAttribute getMibAttribute(Mib mib, String attributeName) {
		MibAttribute attribute = getMibAttribute(attributeName);
		if (attribute == null) {
			attribute = mib.getMibAttribute(new ObjectName(attributeName, getNamespace(attributeName)));
		}
		return attribute;
	}

	public String getNamespace(String importedName) {
		return importObjects.get(importedName);
	}

	public MibAttribute getMibAttribute(String attributeName) {
		return (MibAttribute) getAttribute(attributeName);
	}

	private final static HashSet<String> DEFINED_IMPORTS;

	static {
		DEFINED_IMPORTS = new HashSet<String>();
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_NETWORKADDRESS.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_IPADDRESS.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_GAUGE.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_COUNTER.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_TIMETICKS.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_OPAQUE.toString());
		DEFINED_IMPORTS.add(Mib.ROOT_NODE_ISO_NAME);
		DEFINED_IMPORTS.add(Mib.ROOT_NODE_CCITT_NAME);
		DEFINED_IMPORTS.add(Mib.ROOT_NODE_JOINT_ISO_CCITT_NAME);
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_COUNTER32.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_COUNTER64.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_GAUGE32.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_INTEGER32.toString());
		DEFINED_IMPORTS.add(Syntax.APPLTYPE_UNSIGNED32.toString());
		DEFINED_IMPORTS.add(Syntax.ASN1BASETYPE_INTEGER.toString());
		DEFINED_IMPORTS.add(Syntax.ASN1BASETYPE_OBJECTIDENTIFIER.toString());
		DEFINED_IMPORTS.add("OBJECT-IDENTITY");
		DEFINED_IMPORTS.add("MODULE-IDENTITY");
		DEFINED_IMPORTS.add("OBJECT-TYPE");
		DEFINED_IMPORTS.add("TRAP-TYPE");
		DEFINED_IMPORTS.add(Syntax.ASN1BASETYPE_OCTETSTRING.toString());
		DEFINED_IMPORTS.add(Syntax.PSEUDO_TYPE_BITS.toString());
		DEFINED_IMPORTS.add("TEXTUAL-CONVENTION");
		DEFINED_IMPORTS.add("MODULE-COMPLIANCE");
		DEFINED_IMPORTS.add("OBJECT-GROUP");
		DEFINED_IMPORTS.add("ObjectSyntax");
		DEFINED_IMPORTS.add("NOTIFICATION-TYPE");
		DEFINED_IMPORTS.add("NOTIFICATION-GROUP");
	}

	void setImports(Map<String, String> imports) {
		imports.entrySet().forEach(entry -> addImport(entry.getKey(), entry.getValue()));
	}

	/**
	 * Legacy SMIv1 modules are redirected to their SMIv2 homes: anything from RFC1155-SMI goes to
	 * SNMPv2-SMI. From RFC1213-MIB, "mib-2" goes to SNMPv2-SMI, "ifIndex" goes to IF-MIB and every
	 * other name goes to SNMPv2-TC. A repeated imported name replaces the earlier source module.
	 */
	void addImport(String importedName, String fromMIB) {
		switch(fromMIB) {
			case ("RFC1155-SMI"):
				fromMIB = "SNMPv2-SMI";
				break;
			case ("RFC1213-MIB"): {
				switch (importedName) {
					case ("mib-2"):
						fromMIB = "SNMPv2-SMI";
						break;
					case ("ifIndex"):
						fromMIB = "IF-MIB";
						break;
					default:
						fromMIB = "SNMPv2-TC";
						break;
				}
				break;
			}
		}
		importObjects.put(importedName, fromMIB);
	}

	/**
	 * Keeps only the attributes that report at least one accessible leaf object.
	 */
	public List<MibAttribute> getAccessibleNodes() {
		List<MibAttribute> accessibleNodes = new ArrayList<MibAttribute>();
		for (Attribute attr : getAttributes()) {
			if (attr instanceof MibAttribute) {
				MibAttribute mibAttr = (MibAttribute) attr;
				if (mibAttr.getAccessibleLeafObjects().length > 0) {
					accessibleNodes.add(mibAttr);
				}
			}
		}
		return accessibleNodes;
	}

	List<String> getImportList() {
		return new ArrayList<>(importObjects.keySet());
	}

	/**
	 * Has one entry per imported name, so a module appears as often as names are imported from it;
	 * removeAll then drops every occurrence of an ignorable module.
	 */
	public Collection<String> getImportModuleNameList() {
		Collection<String> l = new ArrayList<>(importObjects.values());
		l.removeAll(IGNORABLE_MIBS);
		return l;
	}

	public boolean usesMIBDefinition(String[] mibDefinitionNames) {
		for (String mibDefinitionName : mibDefinitionNames) {
			if (usesMIBDefinition(mibDefinitionName)) {
				return true;
			}
		}
		return false;
	}

	public boolean usesMIBDefinition(String mibModuleName) {
		return importObjects.containsValue(mibModuleName);
	}

	/**
	 * Root node names are skipped without being stored. For a duplicate, put has already replaced
	 * the earlier attribute before the exception is thrown.
	 */
	void addEntry(Attribute attribute) {
		if (!isRootNode(attribute.getName())) {
			if (nameToAttribute.put(attribute.getName(), attribute) != null) {
				throw new IllegalArgumentException("Attributename is doubled declared: " + attribute.getName());
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer("MIBName: ").append(name);
		ret.append("\n").append("NameToAttribute: ").append(nameToAttribute.toString());
		ret.append("\n").append("Imported: ").append(importObjects.toString());
		ret.append("\n");
		return ret.toString();
	}

	public ObjectType getObjectType(String name) {
		return (ObjectType) getMibAttribute(name);
	}


	/**
	 * Renames the module, then the names, parent names, index element names and syntax names of
	 * each attribute, and then the import keys and values.
	 */
	void map(NameMapper nameMapper) {
		setName(nameMapper.getTo(getName()));

		getAttributes().forEach(attr -> {
			attr.setName(nameMapper.getTo(attr.getName()));

			if (attr instanceof MibAttribute) {
				MibAttribute mibAttr = (MibAttribute) attr;
				mibAttr.setParentName(nameMapper.getTo(mibAttr.getParentName()));
			}
		});

		getAttributes().forEach(attr -> {
			if (attr instanceof ObjectType) {
				ObjectType objectAttr = (ObjectType) attr;

				if (objectAttr.getIndexElementList() != null)
					objectAttr.getIndexElementList().forEach(i -> i.name = nameMapper.getTo(i.getName()));

				objectAttr.getSyntax().setName(nameMapper.getTo(objectAttr.getSyntax().getName()));
			}
		});

		Map<String, String> newImportObjects = new HashMap<>();
		importObjects.entrySet().forEach(imports -> newImportObjects.put(nameMapper.getTo(imports.getKey()),
				nameMapper.getTo(imports.getValue())));
		importObjects.clear();
		importObjects.putAll(newImportObjects);

		// Needed because attributes were renamed in place while the map is still keyed by their
		// old names. If two attributes now have the same name, only one of them is kept.
		Map<String, Attribute> newNameToAttributeMap = new HashMap<>();
		nameToAttribute.entrySet().forEach(entry -> newNameToAttributeMap.put(entry.getValue().getName(), entry.getValue()));
		nameToAttribute.clear();
		nameToAttribute.putAll(newNameToAttributeMap);
	}
}
