/*
 * Static helpers for a MIB model: they load MIB definitions together with the modules they import,
 * attach OID chains to a definition, turn OIDs into dotted name paths, and pair InetAddress
 * attributes with their InetAddressType siblings. Loading has two phases. The recursive load
 * gathers the requested definitions, and transitively every module they import that the Mib does
 * not yet hold, into one list. transfer then adds that list to the Mib in dependency order. Path
 * lookup starts at the root node chosen by the first sub-identifier and walks the deepest matching
 * path, so any trailing sub-identifiers become the index.
 */
package hmi.network.mib;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.mib.constants.INET_ADDRESS_MIB;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MibUtils
{
    private MibUtils()
    {
    }

    public interface DataResource
    {
        public List<MibDefinition> createMibDefList(String name) throws MibException;
    }

    /**
     * Recursion stops at names the Mib already holds or that the shared list already contains, so
     * a module imported twice or through a cycle is fetched only once. A null resource is an error
     * only when some name actually has to be fetched.
     */
    private static void load(Mib mib, DataResource mibResource, String mibName, List<MibDefinition> mibsToLoad) throws MibException
    {
        if (!mib.isLoaded(mibName)) {
            if (!contains(mibsToLoad, mibName)) {
                // create MibDefinitions to load
                if (mibResource == null) {
                    throw new MibException("Cannot load required MIB <" + mibName + ">, because dataResource is NULL");
                } else {
                    List<MibDefinition> mibDefs = mibResource.createMibDefList(mibName);
                    mibsToLoad.addAll(mibDefs);
                    // load MibDefinitions referenced
                    for (MibDefinition def : mibDefs) {
                        for (String importName : def.getImportModuleNameList()) {
                            load(mib, mibResource, importName, mibsToLoad);
                        }
                    }
                }
            }
        }
    }

    /**
     * All names share one list, so common imports are resolved once. transfer is told to drop, not
     * reject, definitions the Mib already holds, since they may have been loaded after collection
     * began.
     */
    public static void load(Mib mib, DataResource mibResource, String... mibNames) throws MibException
    {
        List<MibDefinition> mibsToLoad = new ArrayList<>();
        for (String mibName : mibNames) {
            load(mib, mibResource, mibName, mibsToLoad);
        }
        transfer(mib, mibsToLoad, true);
    }

    private static boolean contains(List<MibDefinition> mibDefintionList, String mibName)
    {
        // Matches on definition name with a linear scan.
        return mibDefintionList.stream().anyMatch(m -> m.getName().equals(mibName));
    }

    /**
     * Applies the name mapper to every given MIB definition.
     */
    static void map(NameMapper nameMapper, List<MibDefinition> mibDefinitionList)
    {
        // A null mapper leaves every definition unchanged.
        if (nameMapper != null) {
            mibDefinitionList.forEach(mibDef -> mibDef.map(nameMapper));
        };
    }

    /**
     * Works in passes and empties the caller's list as it goes. A pass adds each definition whose
     * imports are all in the Mib's module list, and the loop stops once a pass changes nothing.
     * Example: with [B importing A, A importing nothing], pass one skips B and adds A, and pass
     * two adds B.
     */
    public static void transfer(Mib mib, List<MibDefinition> mibDefinitionList, boolean ignoreMultipleDefinitions) throws MibException
    {
        // flag showing that at least one def was loaded in this run
        while (mibDefinitionList.size() > 0) {
            boolean changed = false;
            Iterator<MibDefinition> it = mibDefinitionList.iterator();
            while (it.hasNext()) {
                MibDefinition mibDef = it.next();
                if (mib.isLoaded(mibDef.getName())) {
                    if (ignoreMultipleDefinitions) {
                        it.remove();
                        changed = true;
                    } else {
                        // Reached only when duplicates are not ignored; the Mib is left holding
                        // whatever earlier passes added.
                        throw MibException.singleValueException(MibException.Type.MIB_ALREADY_LOADED, mibDef.getName(),
                                "MIB <" + mibDef.getName() + "> is already loaded");
                    }
                } else if (mib.getMibList().containsAll(mibDef.getImportModuleNameList())) {
                    mib.addMIBDefinition(mibDef);
                    it.remove();
                    changed = true;
                }
            }
            if (!changed) break;
        }
        // Leftovers have an import that never became available, either absent or part of a cycle.
        if (!mibDefinitionList.isEmpty()) {
            for (Iterator<MibDefinition> iterator = mibDefinitionList.iterator(); iterator.hasNext();) {
                MibDefinition d = iterator.next();
                // The exception names only the first leftover definition.
                throw new MibException("Mib cannot be loaded: " + d.getName());
            }
        }
    }

    public static void checkInetAddressDependencies(OctetString addrValue, Integer addrTypeValue) throws ValueOutOfRangeException
    {
        // Only IPv4 is checked, so other address types accept any length. addrTypeValue must not
        // be null because equals is called on it.
        if (addrTypeValue.equals(INET_ADDRESS_MIB.InetAddressType.IPv4.getValue())) {
            // An IPv4 address must be exactly 4 octets, so a value of 16 octets with type IPv4
            // fails.
            if (addrValue.getLength() != 4) throw new ValueOutOfRangeException(null);
        }
    }

    // add a sequence of identifier to *-MIB-Definition as nodes
    // all elements in the OIDList have to be add, besides the last element,
    // because this element describes the variable or type, described by this node
    static void addOidTree(MibDefinition mibdef, MibAttribute ot, List<ObjectIdentifier> list)
    {
        // first, find all OIDs needed to create, then add them in reverse order
        String parentName = getParentName(list.get(0));
        // Index 0 (the root arc) and the last element (the attribute itself) are skipped. An
        // unnamed node is named after its parent plus "x" and its hex sub-id. Example: unnamed
        // sub-id 26 under "enterprises" becomes "enterprisesx1a". Each name then serves as the
        // parent of the next node.
        for (int i = 1; i < list.size() - 1; i++) {
            ObjectIdentifier o = list.get(i);
            if (o.getName().isEmpty()) {
                o.setName(parentName + "x" + Integer.toHexString(o.getSubId()));
            }
            parentName = o.getName();
        }
        // remove last element, but save it
        ObjectIdentifier oi = list.remove(list.size() - 1);
        // After the removal the list must still hold at least one node, so the input needs two or
        // more elements. The attribute's parent is that last node, or the root name if the node is
        // unnamed.
        parentName = getParentName(list.get(list.size() - 1));
        ot.setSubId(oi.getSubId());
        ot.setParentName(parentName);
        mibdef.addEntry(ot);
        // Walks back from the deepest node to index 1, linking each node to its predecessor's
        // name. Index 0 gets no parent and is never added. Nodes whose name the definition already
        // holds are not added again.
        for (int i = list.size() - 1; i > 0; i--) {
            oi = list.get(i);
            parentName = list.get(i - 1).getName();
            oi.setParentName(parentName);
            if (mibdef.getMibAttribute(oi.getName()) == null) mibdef.addEntry(oi);
        }
    }

    private static String getParentName(ObjectIdentifier node)
    {
        String name = node.getName();
        if (name.isEmpty()) {
            // Empty names fall back to the top-level arc name, which is null for sub-ids other
            // than 0, 1 and 2.
            name = getRootNodeName(node.getSubId());
        }
        return name;
    }

    public static String getRootNodeName(int id)
    {
        switch (id) {
            case 0:
                return Mib.ROOT_NODE_CCITT_NAME;
            case 1:
                return Mib.ROOT_NODE_ISO_NAME;
            case 2:
                return Mib.ROOT_NODE_JOINT_ISO_CCITT_NAME;
        }
        return null;
    }

    /**
     * Writes exactly indendation tabs when it is positive and none for zero or less, ends the line
     * with CRLF, and recurses into children one level deeper.
     */
    public static void print(MibAttribute attribute, Writer out, int indendation) throws IOException
    {
        for (int x = indendation - 1; x > 0; x--) {
            out.write("\t");
        }
        if (indendation > 0) out.write("\t");
        out.write(attribute.getName());
        out.write("\r\n");
        for (MibAttribute child : attribute.getChildList()) {
            MibUtils.print(child, out, indendation + 1);
        }
    }

    /**
     * Keeps the last name token and the numeric tokens after it. Example:
     * "iso.org.ifTable.ifEntry.ifDescr.3" gives "ifDescr.3". Numeric tokens before a name are
     * discarded, and an input with no tokens gives null.
     */
    static String getFormattedPath(String s)
    {
        StringTokenizer st = new StringTokenizer(s, ".");
        String path = null;
        while (st.hasMoreElements()) {
            String sub = st.nextToken();
            if (Character.isDigit(sub.charAt(0))) {
                if (path == null) path = sub;
                else path += "." + sub;
            } else {
                path = sub;
            }
        }
        return path;
    }

    public static String getPathNameFromOid(Mib mib, Oid oid)
    {
        // Leaf name followed by its index sub-ids.
        return getFormattedPath(MibUtils.getMibPathNameFromOid(mib, oid, true));
    }

    public static String getAttributeName(Mib mib, Oid oid)
    {
        // Leaf name only, with no index.
        return getFormattedPath(MibUtils.getMibPathNameFromOid(mib, oid, false));
    }

    /**
     * returns the name-path of a leaf through his oid.
     * the remaining oid behind the path (the index-value(s) of a tablelist) will be returned separated by a "."
     *
     * @param mib Mib used to get all nodes with
     * @param oid the oid of the object
     * @return the parent->leaf path of the oid
     */
    public static String getMibPathNameFromOid(Mib mib, Oid oid)
    {
        return getMibPathNameFromOid(mib, oid, true);
    }

    /**
     * returns the name-path of a leaf through his oid.
     * the remaining oid behind the path (the index-value(s) of a tablelist) will be returned separated by a "."
     *
     * @param mib      Mib used to get all nodes with
     * @param oid      the oid of the object
     * @param withIndex identifies if the index is appended at the end of the string
     * @return the parent->leaf path of the oid
     */
    public static String getMibPathNameFromOid(Mib mib, Oid oid, boolean withIndex)
    {
        String ret = "";
        if (oid.getSize() > 0) {
            // The first sub-identifier selects the tree to search.
            MibAttribute attribute = mib.getRootNode(oid.subOid(0, 1));
            OidBuffer rest = new OidBuffer(oid);
            StringBuilder path = new StringBuilder();
            List<MibAttribute> l = attribute.getDeepestPath(oid);
            for (MibAttribute attr : l) {
                if (path.length() > 0) path.append(".");
                path.append(attr.getName());
                // Each matched node strips one leading sub-id from rest, so rest ends up holding
                // only the unmatched trailing ids. Example: if 10 of the 11 ids in
                // 1.3.6.1.2.1.2.2.1.2.5 match, rest is 5.
                rest.removeAt(0);
            }
            // With an empty OID, or when the whole OID matched, no trailing dot is added.
            if (rest.getSize() > 0 && withIndex) {
                path.append(".");
                path.append(rest.toString());
            }
            ret = path.toString();
        }
        return ret;
    }

    public static boolean hasInetAddressDependency(MibAttribute attr)
    {
        // True only when the attribute is an address or a type and a partner sibling is found by
        // syntax and name.
        if (isInetAddress(attr) || isInetAddressType(attr)) {
            if (getInetAddressTypeDependency(attr) != null || getInetAddressDependency(attr) != null) {
                return true;
            }
        }
        return false;
    }

    private static String getInetAddressTypeName(String addrAttrName)
    {
        String ADDRTYPE_SUFFIX = "Type";
        // The naming rule that links a pair: the type attribute is named after its address plus
        // "Type", e.g. "ipAddr" and "ipAddrType".
        return addrAttrName + ADDRTYPE_SUFFIX;
    }

    public static MibAttribute getInetAddressTypeDependency(MibAttribute addrTypeAttr)
    {
        // Checks the following sibling first and then the preceding one. A MibException from a
        // sibling lookup counts as no sibling on that side.
        if (!isInetAddressType(addrTypeAttr)) return null;
        try {
            MibAttribute followingSibling = addrTypeAttr.getFollowingSibling();
            if (isInetAddress(followingSibling)) {
                if (getInetAddressTypeName(followingSibling.getName()).equals(addrTypeAttr.getName())) {
                    return followingSibling;
                }
            }
        } catch (MibException e) {} // no such attribute;
        try {
            MibAttribute precedingSibling = addrTypeAttr.getPrecedingSibling();
            if (isInetAddress(precedingSibling)) {
                if (getInetAddressTypeName(precedingSibling.getName()).equals(addrTypeAttr.getName())) {
                    return precedingSibling;
                }
            }
        } catch (MibException e) {
        } // no such attribute;
        return null;
    }

    public static MibAttribute getInetAddressDependency(MibAttribute addrAttr)
    {
        // Mirrors the type lookup, but checks the preceding sibling first, where the type
        // attribute usually sits.
        if (!isInetAddress(addrAttr)) return null;
        try {
            MibAttribute precedingSibling = addrAttr.getPrecedingSibling();
            if (isInetAddressType(precedingSibling)) {
                if (precedingSibling.getName().equals(getInetAddressTypeName(addrAttr.getName()))) {
                    return precedingSibling;
                }
            }
        } catch (MibException e) {} // no such attribute;
        try {
            MibAttribute followingSibling = addrAttr.getFollowingSibling();
            if (isInetAddressType(followingSibling)) {
                if (followingSibling.getName().equals(getInetAddressTypeName(addrAttr.getName()))) {
                    return followingSibling;
                }
            }
        } catch (MibException e) {
        } // no such attribute;
        return null;
    }

    public static boolean isInetAddress(MibAttribute attr)
    {
        // Any attribute that is not an ObjectType, null included, gives false; the match is on the
        // syntax name only.
        if (attr instanceof ObjectType) {
            return ((ObjectType) attr).getSyntax().hasName(INET_ADDRESS_MIB.INET_ADDRESS);
        }
        return false;
    }

    public static boolean isInetAddressType(MibAttribute attr)
    {
        if (attr instanceof ObjectType) {
            return ((ObjectType) attr).getSyntax().hasName(INET_ADDRESS_MIB.INET_ADDRESS_TYPE);
        }
        return false;
    }

    public static boolean isInetAddressPrefix(MibAttribute attr)
    {
        if (attr instanceof ObjectType) {
            // Matches the prefix-length syntax name; this check is not used by the pairing helpers
            // above.
            return ((ObjectType) attr).getSyntax().hasName(INET_ADDRESS_MIB.INET_ADDRESS_PEFIX_LENGTH);
        }
        return false;
    }
}
