package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.base.utils.BitSetUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * OBJECT-TYPE attribute holding syntax, units, default value, and either its own index list or the
 * name of the entry it augments.
 */
public class ObjectType extends MibAttribute {
    private String units;
    private String augments; // e.g. iseSlotAugEntry augments iseCardEntry
    private Syntax syntax;
    private Object defValue /*Long, String, OctetString, ObjectName, List, Oid*/;
    private List<IndexElement> indexList;

    /**
     * Starts with an empty Syntax, so getSyntax is non-null from construction on.
     */
    public ObjectType(MibDefinition mibDefinition, String name) {
        super(mibDefinition, name);
        setSyntax(new Syntax());
    }

    /**
     * Only direct children that are ObjectType are checked. Other child types are skipped.
     */
    public boolean containsRowStatus()
    {
        boolean containsRowStatus = false;
        List<MibAttribute> childList = this.getChildList();
        if (childList != null) {
            for (MibAttribute mibAttribute : childList) {
                if (mibAttribute instanceof ObjectType) {
                    ObjectType otype = (ObjectType) mibAttribute;
                    Syntax syntax = otype.getSyntax();
                    if (syntax != null && syntax.isRowStatus()) {
                        containsRowStatus = true;
                    }

                }
            }
        }

        return containsRowStatus;
    }

    /**
     * Casts every child, so all children must be ObjectType. Returns the first RowStatus child, or
     * null.
     */
    public ObjectType getRowStatusAttribute()
    {
        for (MibAttribute attribute : this.getChildList()) {
            ObjectType ot = (ObjectType) attribute;
            if (ot.getSyntax().isRowStatus()) {
                return ot;
            }
        }
        return null;
    }

    /**
     * Only the own index list is checked, not an augmented one. With no index, the result is
     * always true.
     */
    public boolean containsIndexAttributes(Collection<String> attrList)
    {
        return attrList.containsAll(this.getIndexList());
    }

    @Override
    public boolean manage(MibAttribute child)
    {
        List iList;
        // With AUGMENTS set, the index comes from the augmented entry, which is looked up through
        // the child's owning Mib.
        if (this.getAugments() == null) { // kein Augments-Datum
            iList = this.getIndexList();
        } else {
            ObjectType augAttr = child.getMIBDefintion().getOwner().getObjectType(this.getAugments());
            iList = augAttr.getIndexList();
        }
        if (iList != null) {
            if (iList.contains(child.getName())) return true;
        }
        return super.manage(child);
    }

    public TextualConvention getTextualConvention()
    {
        return this.getMIBDefintion().getTextualConvention(this.getSyntax().getName());
    }

    /**
     * Final because the constructor calls it. It also sets this object as the syntax owner.
     */
    public final void setSyntax(Syntax syntax)
    {
        if (syntax == null) throw new IllegalArgumentException(this.getName() + ": Syntax-Argument is null");
        this.syntax = syntax;
        this.syntax.setOwner(this);
    }

    public Syntax getSyntax()
    {
        return this.syntax;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    public String getUnits()
    {
        return this.units;
    }

    /**
     * Reads defValue as an unsigned big-endian number: {0x01, 0x00} gives 256. Empty bytes give 0.
     * With more than 8 bytes, the leading ones shift out. defValue must be an OctetString.
     */
    private long parseDefValueToLong()
    {
        long value = 0;
        byte[] bytes = ((OctetString) defValue).getBytes();
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) + (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Converts the stored default to the ASN.1 value for the syntax. The result is null when there
     * is no default. A default whose Java type does not fit the syntax branch raises
     * RuntimeException with the object name. The branches are tested in order, and the first match
     * wins.
     */
    public ASN1Class getDefaultValue()
    {
        ASN1Class matchingClass = null;
        if (defValue == null) {
            return null;
        }
        Syntax s = this.getSyntax();
        // Each BITS label maps to its bit number, and an unknown label raises RuntimeException. A
        // label list with values 0 and 3 sets bits 0 and 3.
        if (s.isASN1Type(true, Syntax.PSEUDO_TYPE_BITS)) {
            if (defValue instanceof List<?>) {
                MibEnum me = s.getKibbles(true);
                List<String> kibbleList = (List<String>) defValue;
                BitSet bs = new BitSet();
                for (String kibble : kibbleList) {
                    try {
                        int bit = me.getEnumInt(kibble).getValue();
                        bs.set(bit);
                    } catch (MibException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                matchingClass = new OctetString(BitSetUtils.toByteArray(bs));
            }
        } else if (s.isEncodedAsOctetString()) {
            if (defValue instanceof String) {
                matchingClass = OctetString.valueOf((String) defValue);
            } else if (defValue instanceof OctetString) {
                matchingClass = (OctetString) defValue;
            }
        } else if (s.isEncodedAsGauge()) {
            if (defValue instanceof Long) {
                matchingClass = Gauge.valueOf(((Long) defValue).longValue());
            } else if (defValue instanceof OctetString) {
                matchingClass = Gauge.valueOf(parseDefValueToLong());
            }
        } else if (s.isEncodedAsTimeTicks()) {
            if (defValue instanceof Long) {
                matchingClass = TimeTicks.valueOf((Long) defValue);
            } else if (defValue instanceof OctetString) {
                matchingClass = TimeTicks.valueOf(parseDefValueToLong());
            }
        } else if (s.isEncodedAsIpAddress()) {
            try {
                if (defValue instanceof OctetString) {
                    matchingClass = IpAddress.getByAddress(((OctetString) defValue).getBytes());
                } else if (defValue instanceof Long) {
                    matchingClass = IpAddress.getByAddress(Integer32.toByteArray(Integer32.checkedCast((Long) defValue)));
                } else if (defValue instanceof String) {
                    matchingClass = IpAddress.tryParse((String) defValue);
                }
            } catch (UnknownHostException e) {
                throw new RuntimeException(this.getName(), e);
            }
        } else if (s.isEncodedAsInteger()) {
            if (defValue instanceof Long) {
                // intValue keeps only the low 32 bits: 4294967297L becomes 1.
                matchingClass = Integer32.valueOf(((Number) defValue).intValue());
            } else if (defValue instanceof String && s.isEnum(true)) {
                MibEnum me = s.getEnum();
                try {
                    matchingClass = me.getEnumInt(defValue.toString());
                } catch (MibException ex) {
                    throw new RuntimeException(this.getName(), ex);
                }
            } else if (defValue instanceof OctetString) {
                matchingClass = Integer32.valueOf(parseDefValueToLong());
            }
        } else if (s.isEncodedAsObjectIdentifier()) {
            if (defValue instanceof Oid) {
                matchingClass = (Oid)defValue;
            } else if (defValue instanceof ObjectName) {
                matchingClass = getMIBDefintion().getOwner().getMibAttribute((ObjectName)defValue).getObjectId();
            } else if (defValue instanceof String) {
                // "zeroDotZero" maps to 0.0 without a lookup. Other names are resolved as
                // attributes of this definition.
                if (defValue.toString().equals("zeroDotZero")) {
                    matchingClass = new Oid("0.0");
                } else {
                    matchingClass = getMIBDefintion().resolveMibAttribute(defValue.toString()).getObjectId();
                }
            }
        }
        if (matchingClass == null) {
            throw new RuntimeException(this.getName());
        }
        return matchingClass;
    }

    @Override
    public String[] getAccessibleLeafObjects()
    {
        // Leaf names are childless ObjectType nodes that are not own index columns. If there are
        // none, this falls back to super.
        MibAttribute[] sortedList = getSortedList();
        List<String> names = new ArrayList<>();
        for (MibAttribute attr : sortedList) {
            if (attr.getChildList().isEmpty() &&
                attr instanceof ObjectType &&
                !isIndexElement(attr)) {
                names.add(attr.getName());
            }
        }

        return names.isEmpty() ? super.getAccessibleLeafObjects() : names.toArray(new String[0]);
    }

    /**
     * Only the own index list is checked, not the augmented one.
     */
    private boolean isIndexElement(MibAttribute attribute)
    {
        if (indexList != null) {
            for (IndexElement ie : indexList) {
                if (ie.getName().equals(attribute.getName())) return true;
            }
        }
        return false;
    }

    public void setDefValue(Object defValue) throws IllegalArgumentException
    {
        // Only the types that getDefaultValue knows are accepted. null also lands in the else
        // branch, since instanceof is false for null.
        if (defValue instanceof OctetString || defValue instanceof Long || defValue instanceof String || defValue instanceof ObjectName || defValue instanceof List || defValue instanceof Oid) {
            this.defValue = defValue;
        } else {
            throw new IllegalArgumentException("Type is invalid: " + defValue.getClass().getName());
        }
    }

    public Object getDefValue()
    {
        return this.defValue;
    }

    public void setAugments(String augments)
    {
        this.augments = augments;
    }

    public String getAugments()
    {
        return this.augments;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here.
     */
    void setIndexList(List<IndexElement> indexList)
    {
        this.indexList = indexList;
    }

    void setIndexList(IndexElement[] indices)
    {
        this.indexList = new ArrayList<>();
        this.indexList.addAll(Arrays.asList(indices));
    }

    /**
     * Returns a fresh list of names, empty when there is no index. Changing it does not affect
     * this object.
     */
    public List<String> getIndexList()
    {
        ArrayList<String> v = new ArrayList<>();
        if (this.indexList != null) {
            for (Iterator<IndexElement> it = this.indexList.iterator(); it.hasNext(); ) {
                v.add(it.next().name);
            }
        }
        return v;
    }

    /**
     * Without AUGMENTS this returns the immutable Collections.EMPTY_LIST, so callers must not add
     * to the result.
     */
    public List<String> getAugmentedIndexList()
    {
        List<String> v = new ArrayList<>();
        if (this.getAugments() == null) {
            v = Collections.EMPTY_LIST;
        } else {
            ObjectType augmentedObject = this.getMIBDefintion().resolveObjectType(this.getAugments());
            Collections.addAll(v, augmentedObject.getIndexList().toArray(new String[0]));
        }
        return v;
    }

    public boolean isAugmented(String name)
    {
        return this.getAugments() != null && this.getAugments().equals(name);
    }

    public boolean isPartOfIndex(String name)
    {
        // With AUGMENTS, only the augmented index counts, and the own list is ignored.
        if (this.getAugments() != null) {
            return this.getAugmentedIndexList().contains(name);
        } else {
            return this.getIndexList().contains(name);
        }
    }

    public List<IndexElement> getIndexElementList()
    {
        return this.indexList;
    }

    public static class IndexElement {
        public IndexElement(String name, boolean implied)
        {
            this.name = name;
            this.implied = implied;
        }

        String name;
        boolean implied = false;

        public String getName()
        {
            return this.name;
        }

        public boolean isImplied()
        {
            return this.implied;
        }
    }

    /**
     * Checks whether the object is a child of this parent or part of its own or the augmented index
     */
    @Override
    public boolean isAccessibleChild(MibAttribute testAttribute)
    {
        return super.isAccessibleChild(testAttribute) ||
               this.getIndexList().contains(testAttribute.getName()) ||
               this.getAugmentedIndexList().contains(testAttribute.getName());
    }

    public String convertValueToEnumString(Integer32 value) throws NotConvertableException
    {
        return this.getSyntax().convertValueToEnumString(value);
    }

    @Override
    public String[] getAllLeafObjects()
    {
        // Appends augmented index names and then own index names after super's leaves. Duplicates
        // are skipped and the order is kept.
        List<String> leafNameList = new ArrayList<String>(Arrays.asList(super.getAllLeafObjects()));

        // Go through all augmented indexes
        if (this.getAugments() != null) {
            ObjectType augmentedObject = this.getMIBDefintion().resolveObjectType(this.getAugments());
            List<String> augIndexList = augmentedObject.getIndexList();
            for (String index : augIndexList) {
                if (!leafNameList.contains(index)) leafNameList.add(index);
            }
        }

        // Go through all indexes
        for (String index : this.getIndexList()) {
            if (!leafNameList.contains(index)) leafNameList.add(index);
        }

        return leafNameList.toArray(new String[0]);
    }

    @Override
    public String toString()
    {
        if (this.getSyntax() != null) {
            return super.toString() + ": " + this.getSyntax().toString() + this.getAccess() + "\n";
        } else {
            return super.toString();
        }
    }
}
