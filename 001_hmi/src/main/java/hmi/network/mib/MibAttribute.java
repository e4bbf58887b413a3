package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A node of the OID tree: its sub-identifier below its parent, its children and, for object types, its access.
 */
public class MibAttribute extends Attribute {

    /**
     * MAX-ACCESS (or SMIv1 ACCESS) of an object.
     */
    public enum Access {
        NOT_ACCESSIBLE("not-accessible"), ACCESSIBLE_FOR_NOTIFY("accessible-for-notify"), READ_ONLY("read-only"),
        READ_WRITE("read-write"), READ_CREATE("read-create"), WRITE_ONLY("write-only");

        private final String smiName;

        Access(String smiName) {
            this.smiName = smiName;
        }

        /**
         * @param smiName the access as written in a MIB, e.g. {@code read-only}
         * @return the access
         * @throws IllegalArgumentException for an unknown name
         */
        public static Access fromSmiName(String smiName) {
            for (Access a : values()) {
                if (a.smiName.equals(smiName)) {
                    return a;
                }
            }
            throw new IllegalArgumentException("Unknown access: " + smiName);
        }

        @Override
        public String toString() {
            return smiName;
        }
    }

    /**
     * Orders attributes by their sub-identifier.
     */
    public static class SubIdComparator implements Comparator<MibAttribute> {
        @Override
        public int compare(MibAttribute a, MibAttribute b) {
            return Integer.compare(a.getSubId(), b.getSubId());
        }
    }

    private int subId;
    private String parentName;
    private MibAttribute parent;
    private Access access;
    private final List<MibAttribute> childList = new ArrayList<>();
    private final List<TrapType> trapList = new ArrayList<>();

    public MibAttribute(MibDefinition mibDefinition, String name) {
        super(mibDefinition, name);
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public MibAttribute getParent() {
        return parent;
    }

    public void setParent(MibAttribute parent) {
        this.parent = parent;
    }

    public Access getAccess() {
        return access;
    }

    public void setAccess(Access access) {
        this.access = access;
    }

    /**
     * Adds a child node, or a trap defined with this node as its enterprise.
     */
    public void addEntry(MibAttribute child) {
        if (child instanceof TrapType) {
            trapList.add((TrapType) child);
        } else if (!childList.contains(child)) {
            childList.add(child);
        }
    }

    public List<MibAttribute> getChildList() {
        return childList;
    }

    /**
     * @return the child object type of that name, or null
     */
    public ObjectType getChild(String name) {
        for (MibAttribute child : childList) {
            if (child.getName().equals(name) && child instanceof ObjectType) {
                return (ObjectType) child;
            }
        }
        return null;
    }

    public MibAttribute[] getSortedList() {
        MibAttribute[] sorted = childList.toArray(new MibAttribute[0]);
        Arrays.sort(sorted, new SubIdComparator());
        return sorted;
    }

    public Oid getObjectId() {
        StringBuilder sb = new StringBuilder();
        for (MibAttribute a = this; a != null; a = a.parent) {
            sb.insert(0, a.subId).insert(0, sb.length() == 0 ? "" : ".");
        }
        return new Oid(sb.charAt(0) == '.' ? sb.substring(1) : sb.toString());
    }

    /**
     * @param oid a full OID starting with this node's sub-identifier
     * @return the nodes from this node down to the deepest node the OID names, one per sub-identifier
     */
    public List<MibAttribute> getDeepestPath(Oid oid) {
        List<MibAttribute> path = new ArrayList<>();
        if (oid.getSize() == 0 || oid.getNodeAt(0) != subId) {
            return path;
        }
        MibAttribute node = this;
        path.add(node);
        for (int i = 1; i < oid.getSize() && node != null; i++) {
            node = node.getChildBySubId(oid.getNodeAt(i));
            if (node != null) {
                path.add(node);
            }
        }
        return path;
    }

    private MibAttribute getChildBySubId(long id) {
        for (MibAttribute child : childList) {
            if (child.subId == id) {
                return child;
            }
        }
        return null;
    }

    /**
     * @param enterprise the enterprise OID relative to this node
     * @param specId the specific trap number
     * @return the trap or null
     */
    public TrapType getTrapAttribute(Oid enterprise, int specId) {
        MibAttribute node = this;
        for (int i = 0; i < enterprise.getSize() && node != null; i++) {
            node = node.getChildBySubId(enterprise.getNodeAt(i));
        }
        return node == null ? null : node.getTrapAttribute(specId);
    }

    public TrapType getTrapAttribute(int specId) {
        for (TrapType trap : trapList) {
            if (trap.getSpecificNumber() == specId) {
                return trap;
            }
        }
        return null;
    }

    /**
     * @return the names of the accessible leaf object types below this node
     */
    public String[] getAccessibleLeafObjects() {
        List<String> names = new ArrayList<>();
        for (MibAttribute child : getSortedList()) {
            if (child instanceof ObjectType && child.childList.isEmpty() && child.access != null
                    && child.access != Access.NOT_ACCESSIBLE) {
                names.add(child.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the names of all leaf object types below this node
     */
    public String[] getAllLeafObjects() {
        List<String> names = new ArrayList<>();
        for (MibAttribute child : getSortedList()) {
            if (child instanceof ObjectType && child.childList.isEmpty()) {
                names.add(child.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the qualified names of {@link #getAllLeafObjects()} (index objects of other modules included)
     */
    public List<ObjectName> getAllLeafObjectNames() {
        List<ObjectName> names = new ArrayList<>();
        for (String name : getAllLeafObjects()) {
            MibAttribute attr = getChild(name);
            if (attr == null && getMIBDefintion() != null) {
                attr = getMIBDefintion().resolveMibAttribute(name);
            }
            names.add(new ObjectName(name, attr == null ? getNamespace() : attr.getNamespace()));
        }
        return names;
    }

    public boolean isAccessibleChild(MibAttribute attribute) {
        return childList.contains(attribute) && attribute.access != null && attribute.access != Access.NOT_ACCESSIBLE;
    }

    public boolean manage(MibAttribute child) {
        return childList.contains(child);
    }

    public MibAttribute getFollowingSibling() throws MibException {
        return getSibling(1, MibException.Type.NO_FOLLOWING_SLIBING);
    }

    public MibAttribute getPrecedingSibling() throws MibException {
        return getSibling(-1, MibException.Type.NO_PRECEDING_SLIBING);
    }

    private MibAttribute getSibling(int step, MibException.Type type) throws MibException {
        if (parent != null) {
            List<MibAttribute> siblings = Arrays.asList(parent.getSortedList());
            int i = siblings.indexOf(this) + step;
            if (i >= 0 && i < siblings.size()) {
                return siblings.get(i);
            }
        }
        throw new MibException(type, "No sibling of " + getName());
    }

    /**
     * @return the description as one line, a {@link java.text.MessageFormat} pattern
     */
    public String getFormatedDescription() {
        return getDescription() == null ? "" : getDescription().trim().replaceAll("\\s+", " ");
    }

    /**
     * @return true for a conceptual row (an object type with INDEX or AUGMENTS)
     */
    public boolean isEntry() {
        if (this instanceof ObjectType) {
            ObjectType ot = (ObjectType) this;
            return ot.getAugments() != null || (ot.getIndexElementList() != null && !ot.getIndexElementList().isEmpty());
        }
        return false;
    }

    public boolean isReadable() {
        return access == Access.READ_ONLY || access == Access.READ_WRITE || access == Access.READ_CREATE;
    }

    public boolean isWriteable() {
        return access == Access.READ_WRITE || access == Access.READ_CREATE || access == Access.WRITE_ONLY;
    }

    /**
     * @return true if the given attribute is the parent of this one
     */
    public boolean isParent(MibAttribute attribute) {
        return parent != null && parent == attribute;
    }
}
