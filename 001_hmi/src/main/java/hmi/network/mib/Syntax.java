/*
 * Models the syntax clause of a MIB definition: a type name with optional size ranges and
 * enumeration, attached to an owning ObjectType or TextualConvention. A syntax finds its parent
 * through that owner's textual convention (getSyntax). Most lookups, such as base encoding,
 * enumeration, size, kibbles and name matching, walk this parent chain until they find a
 * definition or reach a syntax with no name, owner or convention. The encoding tests drive
 * conversion between strings and ASN.1 value objects in three formats: raw ASN.1 text, raw text
 * passed through a Converter, or enum labels and display hints from the textual convention. Until
 * setOwner is called, a syntax has no parent, so every lookup sees only its own fields.
 */
package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.constants.RMON_MIB;
import hmi.network.mib.constants.SNMPv2_TC;

import java.math.BigInteger;
import java.net.UnknownHostException;

public class Syntax {

    /**
     * Check if the given value is in the defined range and if it is logic for
     * the syntax type ( should not be needed in normal case where the values
     * are inserted from the framework )
     *
     * @param value
     * @throws ValueOutOfRangeException
     */
    public void checkValue(ASN1Class value) throws ValueOutOfRangeException
    {
        // Size is checked against the nearest declared ranges before the value's class is matched
        // to the encoding; the first failing check throws and the rest are skipped.
        checkSize(value);
        checkClass(value);
        // For a syntax enumerated here or in any parent, the value must map to a known label; a
        // value without a label is reported as out of range with a null message.
        if (isEnum(true))
        {
            try
            {
                getEnum().getEnumString((Integer32) value);
            }
            catch (MibException mibE)
            {
                throw new ValueOutOfRangeException(null);
            }

        }
    }

    /**
     *
     * @return the relevant textual convention for this syntax or null if none
     */
    public TextualConvention getTextualConvention()
    {
        // Returns the ObjectType's convention, or the owner itself when the owner is a convention;
        // with no owner, or an owner of any other Attribute type, the result is null.
        if (owner != null)
        {
            if (owner instanceof ObjectType)
            {
                return ((ObjectType) owner).getTextualConvention();
            }
            else if (owner instanceof TextualConvention)
            {
                return (TextualConvention) owner;
            }
        }
        return null;
    }

    /**
     * Wraps the names of the ASN.1 base, application and pseudo types; instances are only created
     * for the constants below, and type tests compare the wrapped string with a syntax name, not
     * the instances.
     */
    public static class ASN1TypeName {

        private String s;

        private ASN1TypeName(String s)
        {
            this.s = s;
        }

        @Override
        public String toString()
        {
            return s;
        }
    }
    /**
     * A syntax counts as a given encoding if its name or an ancestor's name equals one of these
     * strings; for instance Gauge, Gauge32 and Unsigned32 are all treated as gauges.
     */
    public static final ASN1TypeName ASN1BASETYPE_INTEGER = new ASN1TypeName("INTEGER");
    public static final ASN1TypeName ASN1BASETYPE_OCTETSTRING = new ASN1TypeName("OCTET STRING");
    public static final ASN1TypeName ASN1BASETYPE_OBJECTIDENTIFIER = new ASN1TypeName("OBJECT IDENTIFIER");
    public static final ASN1TypeName APPLTYPE_GAUGE = new ASN1TypeName("Gauge");
    public static final ASN1TypeName APPLTYPE_TIMETICKS = new ASN1TypeName("TimeTicks");
    public static final ASN1TypeName APPLTYPE_IPADDRESS = new ASN1TypeName("IpAddress");
    public static final ASN1TypeName APPLTYPE_COUNTER = new ASN1TypeName("Counter");
    public static final ASN1TypeName APPLTYPE_NETWORKADDRESS = new ASN1TypeName("NetworkAddress");
    public static final ASN1TypeName APPLTYPE_OPAQUE = new ASN1TypeName("Opaque");
    public static final ASN1TypeName APPLTYPE_INTEGER32 = new ASN1TypeName("Integer32");
    public static final ASN1TypeName APPLTYPE_COUNTER32 = new ASN1TypeName("Counter32");
    public static final ASN1TypeName APPLTYPE_GAUGE32 = new ASN1TypeName("Gauge32");
    public static final ASN1TypeName APPLTYPE_UNSIGNED32 = new ASN1TypeName("Unsigned32");
    public static final ASN1TypeName APPLTYPE_COUNTER64 = new ASN1TypeName("Counter64");
    public static final ASN1TypeName PSEUDO_TYPE_BITS = new ASN1TypeName("BITS");
    /**
     * Selects how values move to and from strings: enum labels or display hints, raw ASN.1 text,
     * or raw text passed through a caller-supplied Converter.
     */
    public enum Format {

        displayHintAndEnumFormat,
        asn1Format,
        converter
    }

    /**
     * These four tests are true if this syntax or any parent carries the given convention name in
     * a matching namespace; hasName describes how the namespace is resolved.
     */
    public boolean isRowStatus()
    {
        return hasName(SNMPv2_TC.ROW_STATUS);
    }

    public boolean isEntryStatus()
    {
        return hasName(RMON_MIB.ENTRY_STATUS);
    }

    public boolean isStorageType()
    {
        return this.hasName(SNMPv2_TC.STORAGE_TYPE);
    }

    public boolean isTruthValue()
    {
        return this.hasName(SNMPv2_TC.TRUTH_VALUE);
    }

    public ASN1Class convertString2ASN1Object(String s, Format format, Converter c) throws NotConvertableException
    {
        // The Converter first turns the user string into raw ASN.1 text, which is then parsed as
        // in asn1Format; c must be non-null for this format.
        if (format == Format.converter)
        {
            return convertString2ASN1Object(c.toAsn1String(s), Format.asn1Format, null);
        }
        else if (format == Format.asn1Format)
        {
            return convertAsn1String2Asn1Object(s);
        }
        else if (format == Format.displayHintAndEnumFormat)
        {
            // Enum labels take priority over display hints: an enumerated syntax is converted only
            // by label lookup, and an unknown label becomes NotConvertableException.
            if (isEnum())
            {

                try
                {
                    return getEnum().getEnumInt(s);

                }
                catch (MibException ex)
                {
                    throw new NotConvertableException();
                }
            }
            else if (owner == null)
            {
                // Without an owner there is no textual convention to supply a display hint, so a
                // plain ASN.1 type cannot be parsed in this format.
                throw new NotConvertableException("No conversion for ASN.1 types: " + getName());
            }
            else
            {
                // With an ObjectType owner, the convention comes from the object type and must
                // carry a display hint. The number path checks the parsed value against the
                // nearest size ranges, while the octet string path returns the formatter's result
                // without calling checkSize.
                TextualConvention t = null;
                if (owner instanceof ObjectType)
                {
                    ObjectType objectType = (ObjectType) owner;
                    t = objectType.getTextualConvention();
                    if (t == null)
                    {
                        throw new NotConvertableException("No textual convention defined for: " + getName());
                    }

                    if (t.getDisplayHint() == null)
                    {
                        throw new NotConvertableException("No display hint in textual convention: " + t.getName());
                    }
                    // The encoding is read from the object type's syntax; the number formatter
                    // also needs the concrete ASN.1 class, which getAsn1Class derives from the
                    // same encoding tests.
                    if (objectType.getSyntax().isEncodedAsNumber())
                    {
                        try
                        {
                            ASN1Class value = t.getNumberFormatter().convert2ASN1Object(this.getAsn1Class(), s);
                            checkSize(value);
                            return value;

                        }
                        catch (hmi.network.mib.displayHint.ParseException ex)
                        {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    }
                    else if (objectType.getSyntax().isEncodedAsOctetString())
                    {
                        try
                        {
                            return t.getOctetStringFormatter().convert2ASN1Object(s);
                        }
                        catch (hmi.network.mib.displayHint.ParseException ex)
                        {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    }
                    else
                    {
                        throw new NotConvertableException();
                    }
                }
                else if (owner instanceof TextualConvention)
                {
                    // With a TextualConvention owner, the owner is the convention and the encoding
                    // is read from this syntax; this branch does not test the display hint for
                    // null before using the formatters.
                    t = (TextualConvention) owner;
                    if (isEncodedAsNumber())
                    {
                        try
                        {
                            ASN1Class value = t.getNumberFormatter().convert2ASN1Object(this.getAsn1Class(), s);
                            checkSize(value);
                            return value;
                        }
                        catch (hmi.network.mib.displayHint.ParseException ex)
                        {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    }
                    else if (isEncodedAsOctetString())
                    {
                        try
                        {
                            return t.getOctetStringFormatter().convert2ASN1Object(s);
                        }
                        catch (hmi.network.mib.displayHint.ParseException ex)
                        {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    }
                    else
                    {
                        throw new NotConvertableException();
                    }
                }
            }
        }
        // Reached when format is null or the owner is an Attribute that is neither an ObjectType
        // nor a TextualConvention; the caller gets null rather than an exception.
        return null;
    }

    /**
     * returns true if values can be entered in the display hint format of the
     * textual convention of this syntax
     *
     * @return
     */
    public boolean supportsDisplayHintInputFormat()
    {
        // Once the convention has a display hint, numeric encodings always accept hint input,
        // while octet strings depend on whether the hint can be parsed back; a hint that fails to
        // parse counts as unsupported. Syntaxes encoded only as Counter64, OID or IP address get
        // false.
        TextualConvention tc = getTextualConvention();
        if (tc != null)
        {
            String displayHint = tc.getDisplayHint();
            if (displayHint != null)
            {
                if (isEncodedAsNumber())
                {
                    return true;
                }
                else if (this.isEncodedAsOctetString())
                {
                    try
                    {
                        return tc.getOctetStringFormatter().canConvertToASN1Object();
                    }
                    catch (hmi.network.mib.displayHint.ParseException ex)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private String convertAsn1Object2DisplayHint(ASN1Class asn1Object)
    {
        // Enum labels win over display hints; an integer outside the enumeration falls back to its
        // plain text instead of failing.
        if (isEnum())
        {

            try
            {
                return getEnum().getEnumString((Integer32) asn1Object);

            }
            catch (MibException ex)
            {
                return asn1Object.toString();
            }
        }
        else if (owner == null)
        {
            return asn1Object.toString();
        }
        else
        {
            // A display hint that fails to parse falls back to toString. A hinted syntax that is
            // neither numeric nor an octet string raises UnsupportedOperationException, which this
            // method does not catch.
            TextualConvention t = getTextualConvention();
            if (t != null && t.getDisplayHint() != null)
            {
                try
                {

                    if (isEncodedAsNumber())
                    {
                        return t.getNumberFormatter().convert2String(asn1Object);
                    }
                    else if (isEncodedAsOctetString())
                    {
                        return t.getOctetStringFormatter().convert2String((OctetString) asn1Object);
                    }
                    else
                    {
                        throw new UnsupportedOperationException();
                    }
                }
                catch (hmi.network.mib.displayHint.ParseException pe)
                {
                    return asn1Object.toString();
                }
            }
            else
            {
                return asn1Object.toString();
            }
        }
    }

    public String convertAsn1Object2String(ASN1Class asn1Object, Format format, Converter c)
    {
        // A value whose class does not match the encoding throws ClassCastException before any
        // formatting; ASN1Null passes in every format.
        checkClass(asn1Object);
        if (format == Format.displayHintAndEnumFormat)
        {
            return convertAsn1Object2DisplayHint(asn1Object);
        }
        else if (format == Format.asn1Format)
        {
            return convertAsn1Object2Asn1String(asn1Object);
        }
        else if (format == Format.converter)
        {
            // The value is rendered as raw ASN.1 text first, then handed to the Converter for
            // display; c must be non-null here.
            return c.toDisplayString(convertAsn1Object2String(asn1Object, Format.asn1Format, null));
        }
        else
        {
            // All three Format values are handled above, so only a null format reaches this
            // branch.
            throw new RuntimeException("format is not implemented");
        }
    }

    private String convertAsn1Object2Asn1String(ASN1Class asn1Object) throws ClassCastException
    {
        String displayValue = null;
        if (asn1Object != null)
        {
            // Raw text is the value's toString in upper case; a null value yields null.
            displayValue = asn1Object.toString().toUpperCase();
        }

        return displayValue;
    }
    /**
     * Type or convention name this syntax refers to; while it is null, getSyntax returns null, so
     * an unnamed syntax never has a parent.
     */
    private String name;

    /**
     *
     * in this case the declared Namespace of the Syntax is taking into account
     * and not the Namespace of the owner of this Syntax
     *
     * @return
     */
    public ObjectName getFullyQualifiedName()
    {
        // The namespace is looked up by this syntax's name in the owner's MIB definition and falls
        // back to the owner's namespace; unlike hasName, this requires a non-null owner and MIB
        // definition.
        String ns = owner.getMIBDefintion().getNamespace(name);
        if (ns == null)
        {
            ns = owner.getNamespace();
        }
        return new ObjectName(this.getName(), ns);
    }

    /**
     * in this case the desired Namespace of the Syntax is taking into account
     * and not the Namespace of the owner of this Syntax
     *
     * @return
     */
    public ObjectName getFullyQualifiedObjectName()
    {
        String ns = owner.getMIBDefintion().getNamespace(name);
        if (ns == null)
        {
            ns = owner.getNamespace();
        }
        // Joins syntax and owner names with an underscore in the syntax's namespace; e.g. syntax
        // DisplayString on owner sysDescr gives DisplayString_sysDescr.
        return new ObjectName(this.getName() + "_" + owner.getName(), ns);
    }

    public boolean hasName(ObjectName name)
    {
        String ns = null;
        // Any of these base or application type names matches at once, whatever this syntax is
        // called; Gauge, Counter, NetworkAddress and BITS are not among them.
        if (name.getName().equals(ASN1BASETYPE_INTEGER.toString()) || name.getName().equals(ASN1BASETYPE_OBJECTIDENTIFIER.toString())
                || name.getName().equals(ASN1BASETYPE_OCTETSTRING.toString())
                || name.getName().equals(APPLTYPE_INTEGER32.toString()) || name.getName().equals(APPLTYPE_IPADDRESS.toString())
                || name.getName().equals(APPLTYPE_COUNTER32.toString()) || name.getName().equals(APPLTYPE_GAUGE32.toString())
                || name.getName().equals(APPLTYPE_UNSIGNED32.toString()) || name.getName().equals(APPLTYPE_TIMETICKS.toString())
                || name.getName().equals(APPLTYPE_OPAQUE.toString()) || name.getName().equals(APPLTYPE_COUNTER64.toString()))
        {
            return true;
        }
        if (owner != null)
        {
            // The searched name's namespace is resolved through the owner's MIB definition,
            // falling back to the owner's own namespace; without an owner, ns stays null and only
            // the bare name is compared.
            if (owner.getMIBDefintion() != null)
            {
                ns = owner.getMIBDefintion().getNamespace(name.getName());
            }
            if (ns == null)
            {
                ns = owner.getNamespace();
            }
        }
        // A null namespace matches on the name alone; otherwise name and namespace must both
        // match. When ns is null and the names differ, the second clause stops at the name test
        // before ns.equals is reached.
        if ((ns == null && name.getName().equals(getName())) || name.getName().equals(this.getName()) && ns.equals(name.getNamespace()))
        {
            return true;
        }
        else
        {
            // With no match at this level, the search continues with the parent syntax and ends
            // with false at a syntax that has no parent.
            Syntax syntax = getSyntax();
            return (syntax == null) ? false : syntax.hasName(name);
        }
    }

    /**
     * this method should be only call from Attribute ..
     *
     * @param owner
     */
    void setOwner(Attribute owner)
    {
        // The owner links this syntax into the chain that getSyntax, getTextualConvention and the
        // namespace lookups follow; without it, every recursive lookup stops at this syntax.
        this.owner = owner;
    }

    public Syntax(String name, MibEnum enumDef)
    {
        // Builds a named syntax with its own enumeration; size, owner and kibbles stay unset.
        setName(name);
        setEnum(enumDef);
    }

    public void setSequence(boolean sequence)
    {
        this.sequence = sequence;
    }
    /**
     * Enumeration declared directly on this syntax; getEnum and isEnum fall back to the parent
     * chain while it is null.
     */
    private MibEnum enumDefinition;
    private MibEnum kibbles; //NOT To compare with enumerations ( mibtype compiler internal )
    /**
     * Ranges declared on this syntax; null means they come from the nearest parent that declares
     * some.
     */
    private Ranges sizeValue;
    /**
     * Transient, so a deserialized instance has a null owner and therefore no parent chain until
     * setOwner is called again.
     */
    private transient Attribute owner;
    private boolean sequence = false;

    public Syntax()
    {
        /*
         * just do nothing
         */
    }

    public Syntax(ASN1TypeName name)
    {
        // Reads the wrapped string directly, so the syntax name is the constant's text, e.g.
        // "OCTET STRING".
        this.setName(name.s);
    }

    public Syntax(String name)
    {
        setName(name);
    }

    public Syntax(String name, Ranges sizeValue)
    {
        setName(name);
        setSize(sizeValue);
    }

    public Ranges getSize()
    {
        return getSize(false);
    }

    /**
     * Recursively, the nearest declared ranges win: this syntax's own if set, otherwise the
     * parent's, and so on. Without recursion, only the own value is returned, possibly null.
     */
    public Ranges getSize(boolean recursiveSearch)
    {
        if (recursiveSearch)
        {
            if (sizeValue != null)
            {
                return sizeValue;
            }

            Syntax syntax = getSyntax();
            return syntax == null ? null : syntax.getSize(true);
        }
        return sizeValue;
    }

    public final void setSize(Ranges sizeValue)
    {
        this.sizeValue = sizeValue;
    }

    public final void setEnum(MibEnum enumeration)
    {
        this.enumDefinition = enumeration;
    }

    public void setKibbles(MibEnum kibbles)
    {
        this.kibbles = kibbles;
    }

    public MibEnum getKibbles()
    {
        return getKibbles(false);
    }

    /**
     * The recursive form walks to the topmost syntax in the chain and returns its kibbles,
     * ignoring values set on this or any intermediate syntax; with getSize and getEnum, the
     * nearest definition wins instead.
     */
    public MibEnum getKibbles(boolean recursivSearch)
    {
        if (recursivSearch)
        {
            Syntax parentSyntax = getSyntax();
            if (parentSyntax != null)
            {
                return parentSyntax.getKibbles(true);
            }
            else
            {
                return kibbles;
            }
        }
        else
        {
            return kibbles;
        }
    }

    void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Builds e.g. "name ranges Enum: ...", with a space after the name and the ranges and
        // unset parts skipped; an unnamed syntax with nothing set gives an empty string.
        StringBuilder ret = new StringBuilder();
        if (name != null) //internal type
        {
            ret.append(name).append(" ");
        }

        if (sizeValue != null)
        {
            ret.append(sizeValue.toString()).append(" ");
        }

        if (enumDefinition != null)
        {
            ret.append("Enum: ").append(enumDefinition.toString());
        }
        return ret.toString();
    }

    public MibEnum getEnum()
    {
        // Uses the own enumeration first, otherwise the first one found up the parent chain, and
        // null if there is none.
        MibEnum ret = enumDefinition;
        if (ret == null)
        {
            Syntax parentSyntax = getSyntax();
            if (parentSyntax != null)
            {
                ret = parentSyntax.getEnum();
            }
        }
        return ret;
    }

    public boolean isEnum(boolean recursivSearch)
    {
        if (enumDefinition != null)
        {
            return true;
        }

        if (recursivSearch)
        {
            Syntax parentSyntax = getSyntax();
            // parentSyntax.isEnum() is itself recursive, so the whole chain is searched.
            return (parentSyntax == null) ? false : parentSyntax.isEnum();
        }
        return false;
    }

    public boolean isEnum()
    {
        return isEnum(true);
    }

    public Syntax getSyntax()
    {
        // The parent is the syntax of the convention that this one refines. An ObjectType owner
        // uses the object type's convention. A TextualConvention owner uses the convention that
        // owner refers to, because getTextualConvention here would return the owner itself. No
        // name, no owner or no convention gives null.
        Syntax parentSyntax = null;
        if (name != null)
        {
            if (owner != null)
            {
                if (owner instanceof ObjectType)
                {
                    TextualConvention t = this.getTextualConvention();
                    parentSyntax = (t != null) ? t.getSyntax() : null;
                }
                else if (owner instanceof TextualConvention)
                {
                    TextualConvention t = ((TextualConvention) owner).getTextualConvention();
                    parentSyntax = (t != null) ? t.getSyntax() : null;
                }
            }
        }
        return parentSyntax;
    }

    public void checkSize(ASN1Class value) throws ValueOutOfRangeException
    {
        // Only the nearest declared ranges are applied: once this syntax has its own, the parent's
        // are never checked.
        if (sizeValue != null)
        {
            sizeValue.check(value);
        }
        else
        {
            Syntax parent = getSyntax();
            if (parent != null)
            {
                parent.checkSize(value);
            }
        }
    }

    public String convertValueToEnumString(Integer32 value) throws NotConvertableException
    {
        // A non-enumerated syntax is an error here, unlike in display conversion, but an integer
        // without a label still yields its plain text.
        if (!isEnum(true))
        {
            throw new NotConvertableException(this.name + " is not a Enumeration");
        }

        try
        {
            return getEnum().getEnumString(value);
        }
        catch (MibException ex)
        {
            return value.toString();
        }
    }

    /**
     * TextualConvention - are not taking into account here
     *
     * @param value
     * @return
     * @throws NotConvertableException
     * @throws ValueOutOfRangeException
     */
    private ASN1Class convertAsn1String2Asn1Object(String value) throws NotConvertableException, ValueOutOfRangeException
    {
        try
        {
            ASN1Class ret = null;
            // The encoding tests run in a fixed order and the first match picks the parser. Any
            // other syntax, such as Opaque or NetworkAddress, ends in a NotConvertableException
            // without a message. No size check is made on this path.
            if (isEncodedAsOctetString())
            {
                ret = OctetString.create(value);
            }
            else
                if (isEncodedAsInteger())
                {
                    ret = Integer32.decode(value);
                }
                else
                    if (isEncodedAsTimeTicks())
                    {
                        ret = TimeTicks.parseTimeTicks(value);
                    }
                    else
                        if (isEncodedAsCounter())
                        {
                            ret = Counter.parseCounter(value);
                        }
                        else
                            if (isEncodedAsGauge())
                            {
                                ret = Gauge.parseGauge(value);
                            }
                            else
                                if (isEncodedAsObjectIdentifier())
                                {
                                    ret = new Oid(value);
                                }
                                else
                                    if (isEncodedAsCounter64())
                                    {
                                        // A malformed number makes BigInteger throw
                                        // NumberFormatException, an IllegalArgumentException,
                                        // which the outer catch wraps.
                                        ret = Counter64.valueOf(new BigInteger(value));
                                    }
                                    else
                                        if (isEncodedAsIpAddress())
                                        {
                                            try
                                            {
                                                ret = IpAddress.parse(value);
                                            }
                                            catch (UnknownHostException ex)
                                            {
                                                // A failed host lookup is wrapped with the owner's
                                                // qualified name, the syntax name and the rejected
                                                // value.
                                                throw new NotConvertableException((owner != null ? owner.getFullyQualifiedName() : "") + ", Syntax: " + this.getName() + ", Value: <" + value + ">", ex, value);
                                            }
                                        }
                                        else
                                        {
                                            throw new NotConvertableException();
                                        }
            return ret;

        }
        catch (OidException | IllegalArgumentException ex)
        {
            // OID and number parse errors are wrapped the same way, keeping the cause and the
            // input value.
            throw new NotConvertableException((owner != null ? owner.getFullyQualifiedName() : "") + ", Syntax: " + this.getName() + ", Value: <" + value + ">", ex, value);
        }
    }

    public boolean isEncodedAsInteger()
    {
        // True if INTEGER or Integer32 appears anywhere in the chain.
        return isASN1Type(true, ASN1BASETYPE_INTEGER) || isASN1Type(true, APPLTYPE_INTEGER32);
    }

    public boolean isEncodedAsNumber()
    {
        // Covers the encodings that go through the display-hint number formatter; Counter64 is not
        // among them.
        return isEncodedAsInteger() || isEncodedAsTimeTicks() || isEncodedAsCounter() || isEncodedAsGauge();
    }

    public boolean isEncodedAsTimeTicks()
    {
        return isASN1Type(true, APPLTYPE_TIMETICKS);
    }

    public boolean isEncodedAsNetworkAddress()
    {
        return isASN1Type(true, APPLTYPE_NETWORKADDRESS);
    }

    public boolean isEncodedAsOctetString()
    {
        // BITS values are carried as octet strings.
        return isASN1Type(true, ASN1BASETYPE_OCTETSTRING) || isASN1Type(true, PSEUDO_TYPE_BITS);
    }

    public boolean isEncodedAsCounter()
    {
        return isASN1Type(true, APPLTYPE_COUNTER) || isASN1Type(true, APPLTYPE_COUNTER32);
    }

    public boolean isEncodedAsGauge()
    {
        // Unsigned32 shares the gauge encoding with Gauge and Gauge32.
        return isASN1Type(true, APPLTYPE_GAUGE) || isASN1Type(true, APPLTYPE_GAUGE32) || isASN1Type(true, APPLTYPE_UNSIGNED32);
    }

    public boolean isEncodedAsCounter64()
    {
        return isASN1Type(true, APPLTYPE_COUNTER64);
    }

    public boolean isEncodedAsObjectIdentifier()
    {
        return isASN1Type(true, ASN1BASETYPE_OBJECTIDENTIFIER);
    }

    public boolean isEncodedAsIpAddress()
    {
        return isASN1Type(true, APPLTYPE_IPADDRESS);
    }

    public boolean isASN1Type(boolean recursiveSearch, ASN1TypeName expectedName)
    {
        // Without recursion only this syntax's own name is compared, so an unnamed syntax never
        // matches; with recursion each ancestor is tried in turn.
        if (recursiveSearch)
        {
            if (isASN1Type(false, expectedName))
            {
                return true;
            }
            else
            {
                Syntax parentSyntax = getSyntax();
                return (parentSyntax == null) ? false : parentSyntax.isASN1Type(true, expectedName);
            }
        }
        else
        {
            return (expectedName.s.equals(name));
        }
    }

    public static Syntax create(Class asn1Class, String displayHintFormat)
    {
        // The syntax is wrapped in an unnamed convention that holds the hint and becomes its
        // owner, so getTextualConvention finds the hint and display-hint conversion works without
        // an ObjectType.
        Syntax syntax = create(asn1Class);
        TextualConvention tc = new TextualConvention(null, null);

        tc.setSyntax(syntax);
        tc.setDisplayHint(displayHintFormat);
        syntax.setOwner(tc);
        return syntax;
    }

    public static Syntax create(ASN1TypeName syntaxName, String displayHintFormat, String tcName)
    {
        // Same wrapping as above, starting from a type name and giving the convention a name.
        Syntax syntax = new Syntax(syntaxName);
        TextualConvention tc = new TextualConvention(null, tcName);

        tc.setSyntax(syntax);
        tc.setDisplayHint(displayHintFormat);
        syntax.setOwner(tc);
        return syntax;
    }

    public static Syntax create(Class asn1Class)
    {
        // Matches the exact class name, so a subclass of these ASN.1 classes ends in
        // UnsupportedOperationException; Counter and Gauge map to the names Counter and Gauge,
        // which the encoding tests treat like Counter32 and Gauge32.
        String asn1ClassName = asn1Class.getName();
        if (asn1ClassName.equals(Integer32.class.getName()))
        {
            return new Syntax(APPLTYPE_INTEGER32);
        }
        else
            if (asn1ClassName.equals(Counter64.class.getName()))
            {
                return new Syntax(APPLTYPE_COUNTER64);
            }
            else
                if (asn1ClassName.equals(OctetString.class.getName()))
                {
                    return new Syntax(ASN1BASETYPE_OCTETSTRING);
                }
                else
                    if (asn1ClassName.equals(Oid.class.getName()))
                    {
                        return new Syntax(ASN1BASETYPE_OBJECTIDENTIFIER);
                    }
                    else
                        if (asn1ClassName.equals(Counter.class.getName()))
                        {
                            return new Syntax(APPLTYPE_COUNTER);
                        }
                        else
                            if (asn1ClassName.equals(TimeTicks.class.getName()))
                            {
                                return new Syntax(APPLTYPE_TIMETICKS);
                            }
                            else
                                if (asn1ClassName.equals(IpAddress.class.getName()))
                                {
                                    return new Syntax(APPLTYPE_IPADDRESS);
                                }
                                else
                                    if (asn1ClassName.equals(Gauge.class.getName()))
                                    {
                                        return new Syntax(APPLTYPE_GAUGE);
                                    }
                                    else
                                    {
                                        throw new UnsupportedOperationException("Cannot create a Syntax from: " + asn1ClassName);
                                    }
    }

    public ASN1Class getAsn1ClassInstance()
    {
        // Starts from a zero or empty value of the encoded class, then passes it to adaptSize of
        // the nearest declared ranges so the default can be fitted to them.
        ASN1Class c = null;
        if (isEncodedAsCounter())
        {
            c = Counter.valueOf(0L);
        }
        else if (isEncodedAsCounter64())
        {
            c = Counter64.valueOf(0);
        }
        else if (isEncodedAsGauge())
        {
            c = Gauge.valueOf(0);
        }
        else if (isEncodedAsInteger())
        {
            c = Integer32.valueOf(0);
        }
        else if (isEncodedAsIpAddress())
        {
            c = IpAddress.NULL_ADDRESS;
        }
        else if (isEncodedAsObjectIdentifier())
        {
            c = Oid.ZERO_OID;
        }
        else if (isEncodedAsOctetString())
        {
            c = OctetString.EMPTY;
        }
        else if (isEncodedAsTimeTicks())
        {
            c = TimeTicks.valueOf(0L);
        }
        else
        {
            // Opaque, NetworkAddress and unnamed syntaxes have no default value.
            throw new UnsupportedOperationException();
        }
        Ranges ranges = getSize(true);
        if (ranges != null)
        {
            c = ranges.adaptSize(c);
        }
        return c;
    }

    public Class<? extends ASN1Class> getAsn1Class()
    {
        // Returns null when no encoding matches, e.g. for Opaque or NetworkAddress; the
        // display-hint number path hands this class to the number formatter.
        Class<? extends ASN1Class> asn1Class = null;
        if (isEncodedAsInteger())
        {
            asn1Class = Integer32.class;
        }
        else
            if (isEncodedAsObjectIdentifier())
            {
                asn1Class = Oid.class;
            }
            else
                if (isEncodedAsOctetString())
                {
                    asn1Class = OctetString.class;
                }
                else
                    if (isEncodedAsTimeTicks())
                    {
                        asn1Class = TimeTicks.class;
                    }
                    else
                        if (isEncodedAsCounter())
                        {
                            asn1Class = Counter.class;
                        }
                        else
                            if (isEncodedAsIpAddress())
                            {
                                asn1Class = IpAddress.class;
                            }
                            else
                                if (isEncodedAsGauge())
                                {
                                    asn1Class = Gauge.class;
                                }
                                else
                                    if (isEncodedAsCounter64())
                                    {
                                        asn1Class = Counter64.class;
                                    }
        return asn1Class;
    }

    public void checkClass(Object value) throws ClassCastException
    {
        // ASN1Null is accepted for every syntax.
        if (value instanceof ASN1Null)
        {
            return;
        }

        // NetworkAddress syntaxes accept IpAddress values, Gauge covers Gauge32 and Unsigned32,
        // and Counter covers Counter32.
        if ((isEncodedAsCounter() && value instanceof Counter)
                || (isEncodedAsCounter64() && value instanceof Counter64)
                || (isEncodedAsGauge() && value instanceof Gauge)
                || (isEncodedAsInteger() && value instanceof Integer32)
                || (isEncodedAsIpAddress() && value instanceof IpAddress)
                || (isEncodedAsNetworkAddress() && value instanceof IpAddress)
                || (isEncodedAsObjectIdentifier() && value instanceof Oid)
                || (isEncodedAsOctetString() && value instanceof OctetString)
                || (isEncodedAsTimeTicks() && value instanceof TimeTicks)
                )
        {
            return;
        }
        // A null value, or any value under an encoding with no match above such as Opaque, throws
        // with the value's class name or NULL.
        throw new ClassCastException("Class does not match to Syntax type: " + this.name + ", Classtype from value is: " + ((value == null) ? "NULL" : value.getClass().getName()));
    }
}
