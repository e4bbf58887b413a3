package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * The MIB.
 */
@JsType(namespace = "sql")
public class Mib {
  // top level item name
  public static final String ROOT_NODE_ISO_NAME = "iso";
  public static final String ROOT_NODE_CCITT_NAME = "ccitt";
  public static final String ROOT_NODE_JOINT_ISO_CCITT_NAME = "joint-iso-ccitt";
  private SortedSet<String> ambiguousNames = new TreeSet<>();

  private ObjectIdentifier ccittAttrib;
  private ObjectIdentifier isoAttrib;
  private ObjectIdentifier joint_iso_ccittAttrib;
  /**
   * Keyed by MIB name, so iteration is in name order and adding a definition with an existing name
   * replaces it.
   */
  private SortedMap<String, MibDefinition> mibStructureToEntry = new TreeMap<>();
  private SortedMap<String, Attribute> nameToAttribute = new TreeMap<>();

  private final List<MibChangedListener> mibChangedListeners = new ArrayList<>();

  public NameMapper nameMapper = new NameMapper();

  public void setNameMapper(NameMapper nameMapper) {
    this.nameMapper = nameMapper;
  }

  /**
   * @return the nameMapper
   */
  public NameMapper getNameMapper() {
    return this.nameMapper;
  }


  /**
   * Creates a new instance of MIB and initializes the root nodes.
   */
  public Mib() {
    init();
  }

  /**
   * Checks all RowStatus entries if they are correctly defined.
   *
   * @return the collected errors of all loaded modules.
   */
  public String checkRowStatusEntries() {
    final StringBuilder logger = new StringBuilder();
    for (final MibDefinition mibDef : this.mibStructureToEntry.values()) {
      logger.append(mibDef.checkRowStatusEntries());
    }
    return logger.toString();
  }

  /**
   * @return a list of all accessible MibAttributes in all loaded modules.
   */
  public List<MibAttribute> getAccessibleNodes() {
    final List<MibAttribute> accessibleNodes = new ArrayList<>();
    for (final MibDefinition mibDef : getMibDefinitionList()) {
      accessibleNodes.addAll(mibDef.getAccessibleNodes());
    }
    return accessibleNodes;
  }

  /**
   * Initializes the internal root node data.
   */
  public final void init() {
    // Sub-identifiers 0, 1 and 2 match the ids accepted by getRootNode(int).
    ccittAttrib = new ObjectIdentifier(null, ROOT_NODE_CCITT_NAME);
    ccittAttrib.setSubId(0);
    isoAttrib = new ObjectIdentifier(null, ROOT_NODE_ISO_NAME);
    isoAttrib.setSubId(1);
    joint_iso_ccittAttrib = new ObjectIdentifier(null, ROOT_NODE_JOINT_ISO_CCITT_NAME);
    joint_iso_ccittAttrib.setSubId(2);
  }

  /**
   * Removes all MIBs.
   */
  public void unloadAll() {
    // Recreating the roots discards any children attached to the old root nodes. Listeners, the
    // name mapper and the attribute resolver are kept, and no event is fired.
    init();
    ambiguousNames = new TreeSet<>();
    nameToAttribute = new TreeMap<>();
    mibStructureToEntry = new TreeMap<>();
  }

  /**
   * Checks if a MIB is already loaded.
   *
   * @param mibName the MIB name
   * @return true if the MIB with the given name is already loaded, else false
   */
  public boolean isLoaded(String mibName) {
    return this.mibStructureToEntry.get(mibName) != null;
  }

  boolean containsAttribute(String mibName, String attributeName) {
    boolean found = false;
    final MibDefinition entry = getMIBDefinition(mibName);
    if (entry != null) {
      found = entry.containsAttribute(attributeName);
    }
    return found;
  }

  /**
   * Returns the MIB of the given name.
   *
   * @param mibName the MIB's name
   * @return the MIB with the given name
   */
  public MibDefinition getMIBDefinition(String mibName) {
    return this.mibStructureToEntry.get(mibName);
  }

  /**
   * Adds a new created MIB to the MIB Structure.
   *
   * @param entry The MIB to add
   */
  public void newMIBDefinition(MibDefinition entry) {
    // Unlike addMIBDefinition, this neither performs assignment nor updates the unqualified name
    // cache.
    this.mibStructureToEntry.put(entry.getName(), entry);
    entry.setOwner(this);
    fireMibDefinitionAdded(entry);
  }

  void initializeAttributeCache() {
    for (final MibDefinition def : mibStructureToEntry.values()) {
      initializeAttributeCache(def);
    }
  }

  void addMIBDefinition(MibDefinition entry) {
    // Assignment runs before the definition is stored, and the cache is updated before listeners
    // are notified, so listeners see a fully registered definition.
    entry.performAssignment(this);
    this.mibStructureToEntry.put(entry.getName(), entry);
    initializeAttributeCache(entry);
    fireMibDefinitionAdded(entry);
  }


  /**
   * Builds the unqualified name cache. The first attribute with a name is cached. A second one
   * with the same name removes the entry and marks the name ambiguous, and any later attribute
   * with that name is skipped. An ambiguous name therefore never resolves through nameToAttribute.
   */
  private void initializeAttributeCache(MibDefinition entry) {
    final Iterator<Attribute> it = entry.getAttributeEnumeration();
    while (it.hasNext()) {
      final Attribute attribute = it.next();
      if (!ambiguousNames.contains(attribute.getName())) {
        final Object soFar = nameToAttribute.put(attribute.getName(), attribute);
        if (soFar != null) {
          nameToAttribute.remove(attribute.getName());
          ambiguousNames.add(attribute.getName());
        }
      }
    }
  }


  /**
   * Returns a MibAttribute defined by name.
   *
   * @param attrName the attribute name
   * @return MibAttribute  maybe null.
   */
  @JsIgnore
  public MibAttribute getMibAttribute(ObjectName attrName) {
    // Throws ClassCastException if the resolved attribute is not a MibAttribute.
    return (MibAttribute) getAttribute(attrName);
  }

  public Attribute getAttribute(ObjectName attrName) {
    return attributeResolver.resolve(attrName);
  }

  /**
   * Replacing the resolver changes every name-based lookup, including getMibAttribute(String) and
   * getTextualConvention.
   */
  public void setAttributeResolver(AttributeResolver attributeResolver) {
    this.attributeResolver = attributeResolver;
  }

  /**
   * Returns a MibAttribute defined by name.
   *
   * @param name the attribute name
   * @return MibAttribute  maybe null
   */
  @JsIgnore
  public MibAttribute getMibAttribute(String name) {
    return (MibAttribute) getAttribute(new ObjectName(name));
  }

  /**
   * Returns a the MibAttribute of the id.
   *
   * @param id the ISO MIB ID
   * @return MibAttribute corrosponding to id
   */
  public MibAttribute getRootNode(int id) {
    switch (id) {
      case 0:
        return ccittAttrib;
      case 1:
        return isoAttrib;
      case 2:
        return joint_iso_ccittAttrib;
      default:
        return null;
    }
  }

  private MibAttribute getRootNode(String name) {
    switch (name) {
      case ROOT_NODE_ISO_NAME:
        return isoAttrib;
      case ROOT_NODE_CCITT_NAME:
        return ccittAttrib;
      case ROOT_NODE_JOINT_ISO_CCITT_NAME:
        return joint_iso_ccittAttrib;
      default:
        return null;
    }
  }

  MibAttribute getRootNode(Oid oid) {
    if (isoAttrib.getObjectId().equals(oid)) {
      return isoAttrib;
    } else if (ccittAttrib.getObjectId().equals(oid)) {
      return ccittAttrib;
    } else if (joint_iso_ccittAttrib.getObjectId().equals(oid)) {
      return joint_iso_ccittAttrib;
    }
    return null;
  }

  static boolean isRootNode(String name) {
    return name.equals(ROOT_NODE_CCITT_NAME) || name.equals(ROOT_NODE_ISO_NAME) || name.equals(ROOT_NODE_JOINT_ISO_CCITT_NAME);
  }

  /**
   * Returns a trap name to its MibAttribute.
   *
   * @param trapOid  the trap OID
   * @param specId the specific trap number
   * @return TrapType maybe null
   */
  @JsIgnore
  public TrapType getTrapAttribute(Oid trapOid,
      int specId) {
    // The OID is matched by root prefix, and only the part after the root's OID is passed down.
    if (trapOid.beginsWith(isoAttrib.getObjectId())) {
      return isoAttrib.getTrapAttribute(trapOid.subOid(isoAttrib.getObjectId().getSize()), specId);
    } else if (trapOid.beginsWith(ccittAttrib.getObjectId())) {
      return ccittAttrib.getTrapAttribute(trapOid.subOid(ccittAttrib.getObjectId().getSize()), specId);
    } else if (trapOid.beginsWith(joint_iso_ccittAttrib.getObjectId())) {
      return joint_iso_ccittAttrib.getTrapAttribute(trapOid.subOid(joint_iso_ccittAttrib.getObjectId().getSize()), specId);
    }
    return null;
  }


  /**
   * Returns a trap by its enterprise and specific trap id.
   *
   * @param enterprise the enteprise name
   * @param specId the specific trap id.
   * @return TrapType maybe null.
   */
  public TrapType getTrapAttribute(String enterprise, int specId) {
    final MibAttribute parent = getMibAttribute(enterprise);
    return parent == null ? null : parent.getTrapAttribute(specId);
  }

  @Override
  public String toString() {
    return this.mibStructureToEntry.toString();
  }

  public TextualConvention getTextualConvention(String namespace, String name) {
    return (TextualConvention) getAttribute(new ObjectName(name, namespace));
  }

  /**
   * Returns a list of the names of all loaded mibs.
   *
   * @return the the list of the loaded mibs
   */
  public List<String> getMibList() {
    final List<String> list = new ArrayList<>();
    // Returns a copy, so changes to the list do not affect the loaded MIBs.
    list.addAll(this.mibStructureToEntry.keySet());
    return list;
  }

  /**
   * Returns a collection of all loaded mib definitions.
   *
   * @return the loaded mib definitions
   */
  public Collection<MibDefinition> getMibDefinitionList() {
    // Returns the live values view of the current map. After unloadAll replaces the map, a view
    // obtained earlier still reflects the old map.
    return this.mibStructureToEntry.values();
  }

  /**
   * Returns the attribute of the given {@link Oid}.
   *
   * @param oid the object identifier of the attribute.
   * @return the attribute of the given OID.
   */
  public MibAttribute getMibAttribute(Oid oid) {
    return getMibAttribute(oid, false);
  }

  @JsIgnore
  public MibAttribute getMibAttribute(Oid oid, boolean exact) {
    // Exact lookup checks the roots first and then the definitions in name order, and the first
    // match wins.
    if (exact) {
      if (oid.equals(isoAttrib.getObjectId())) {
        return isoAttrib;
      }
      if (oid.equals(this.ccittAttrib.getObjectId())) {
        return this.ccittAttrib;
      }
      if (oid.equals(this.joint_iso_ccittAttrib.getObjectId())) {
        return this.joint_iso_ccittAttrib;
      }
      for (final MibDefinition def : this.mibStructureToEntry.values()) {
        final MibAttribute attr = def.getMibAttribute(oid);
        if (attr != null) {
          return attr;
        }
      }
      return null;
    }
    // Non-exact lookup selects the root by the first sub-identifier and returns the last node of
    // the deepest matching path, so an OID below any known node still yields its nearest known
    // ancestor.
    final MibAttribute attribute = getRootNode(oid.subOid(0, 1));
    if (attribute == null) {
      return null;
    }

    final List<MibAttribute> l = attribute.getDeepestPath(oid);
    return l.get(l.size() - 1);
  }

  @JsIgnore
  public ObjectType getObjectType(String attributeName) throws ClassCastException {
    return (ObjectType) getMibAttribute(attributeName);
  }

  @JsIgnore
  public ObjectType getObjectType(ObjectName name) throws ClassCastException {
    return (ObjectType) getMibAttribute(name);
  }


  @JsIgnore
  public ObjectType resolveObjectType(ObjectName attrName) throws ClassCastException {
    Attribute attribute = null;
    // The namespace must name a loaded MIB, otherwise mibDefintion is null and the call throws
    // NullPointerException.
    final MibDefinition mibDefintion = getMIBDefinition(attrName.getNamespace());
    attribute = mibDefintion.getAttribute(attrName.getName());
    if (attribute == null) {
      attribute = mibDefintion.resolveObjectType(attrName.getName());
    }
    return (ObjectType) attribute;
  }

  public ObjectType getObjectType(String namespace, String attributeName) throws ClassCastException,
      IllegalArgumentException {
    return (ObjectType) getAttribute(namespace, attributeName);
  }

  @JsIgnore
  public Attribute getAttribute(String namespace, String attributeName) throws ClassCastException,
      IllegalArgumentException {
    // Null arguments are rejected explicitly, while an unknown namespace or name only returns
    // null.
    if (namespace == null) {
      throw new IllegalArgumentException("namesapce == null, Attriubte name is: " + attributeName);
    }
    if (attributeName == null) {
      throw new IllegalArgumentException("attributeName == null, Namespace is: " + namespace);
    }
    final MibDefinition def = getMIBDefinition(namespace);
    if (def == null) {
      return null;
    }
    final Attribute attribute = def.getAttribute(attributeName);
    if (attribute == null) {
      final String importNamespace = def.getNamespace(attributeName);
      if (importNamespace == null) {
        return null;
      }
      // The imported namespace must be loaded, otherwise getMIBDefinition returns null here.
      return getMIBDefinition(importNamespace).getAttribute(attributeName);
    }
    return attribute;
  }

  private boolean isRootName(String name) {
    return name.equals(ROOT_NODE_CCITT_NAME) || name.equals(ROOT_NODE_ISO_NAME) || name.equals(ROOT_NODE_JOINT_ISO_CCITT_NAME);
  }

  public ObjectType resolveObjectType(String namespace, String name) {
    return getMIBDefinition(namespace).resolveObjectType(name);
  }

  public void addMibChangedListener(MibChangedListener listener) {
    this.mibChangedListeners.add(listener);
  }

  public void removeMibChangedListener(MibChangedListener listener) {
    this.mibChangedListeners.remove(listener);
  }

  private void fireMibDefinitionAdded(MibDefinition mibDefinition) {
    for (final MibChangedListener l : this.mibChangedListeners) {
      // Every listener receives its own event instance.
      l.mibChanged(new MibEvent(this, mibDefinition));
    }
  }

  /**
   * Every event is created with type MIB_DEFINITION_ADDED, since the constructor always sets it.
   */
  public class MibEvent {

    public final static int MIB_DEFINITION_ADDED = 1;
    protected int type;
    protected Mib mib;
    protected MibDefinition mibDefinition;

    public MibEvent(Mib mib, MibDefinition mibDefinition) {
      this.mib = mib;
      this.mibDefinition = mibDefinition;
      this.type = MIB_DEFINITION_ADDED;
    }

    public int getType() {
      return this.type;
    }

    public Mib getMib() {
      return this.mib;
    }

    public MibDefinition getMibDefinition() {
      return this.mibDefinition;
    }
  }

  public interface MibChangedListener {
    void mibChanged(MibEvent event);
  }

  public interface AttributeResolver {
    Attribute resolve(ObjectName objectName) throws MissingNamespaceException;
  }

  private AttributeResolver attributeResolver = new AttributeResolver() {

    @Override
    public Attribute resolve(ObjectName attrName) throws MissingNamespaceException {
      Attribute attribute = null;
      // Without a namespace, only the three root names are accepted. Any other name throws
      // MissingNamespaceException.
      if (!attrName.isNamespaceSet()) {
        if (!isRootName(attrName.getName())) {
          throw new MissingNamespaceException("Namespace is required for name: " + attrName.getName());
        }
        // The cache is consulted first, and the built-in root node is used only when the cache has
        // no entry.
        attribute = nameToAttribute.get(attrName.getName());
        if (attribute == null) {
          attribute = getRootNode(attrName.getName());
        }
      } else {
        // An unknown namespace yields null. A name that is not defined locally falls back to the
        // module it is imported from, and that module must be loaded, otherwise getMIBDefinition
        // returns null and the call fails.
        final MibDefinition mibDefintion = getMIBDefinition(attrName.getNamespace());
        if (mibDefintion != null) {
          attribute = mibDefintion.getAttribute(attrName.getName());
          if (attribute == null) {
            final String importNamespace = mibDefintion.getNamespace(attrName.getName());
            if (importNamespace == null) {
              return null;
            }
            return getMIBDefinition(importNamespace).getAttribute(attrName.getName());
          }
        }
      }
      return attribute;
    }
  };
}
