package hmi.network.mib.table;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.Converter;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;

/**
 * This class represents a SNMP-Table entry. One entry holds a entity of values. Each value represents
 * an given attribute-entry (Column). The easiest way to get or set values are
 * <code>setValue(String,Asn1Class)</code> or <code>getValue(String,Boolean)</code>. <br>
 * There are more methods available for special type e.g. Integer32 or OctetString.<br>
 * <br>
 * An entry can have a {@link ValueController}. This can check the values or can have reaction on specific values.<br>
 * <pre>
 *
 *   public void preValue(String attributeName, ASN1Class value) throws IllegalArgumentException {<br>
 *       // Perform a specific action. Throw IllegalArgumentException,if the value is not valid<br>
 *   }<br>
 * <br>
 * </pre>
 */
public class MibTableEntry implements RPNExpression.SourceChainSource {
	
// -------------------------------------------------------------------------
// Classes
// -------------------------------------------------------------------------
	
	/**
	 * Class for throwing InvalidValue Exception.
	 */
	public static class InvalidValueException extends IllegalArgumentException{
		public final MibTable.SnmpErrorTag errorTag;
		public final String extendErrorName;
		public final String[] parameter;
		
		public InvalidValueException(MibTable.SnmpErrorTag errorTag,String extendedErrorName,String... parameter) {
			this.errorTag=errorTag;
			this.extendErrorName=extendedErrorName;
			this.parameter=parameter;
		}
		
	}
	
	/**
	 * This class represent an interface for controlling the {@link ValueController}.
	 */
	public static interface ValueController {
		/**
		 * Method is called for every time a value should be change.
		 * This control method test the values and should throw
		 * an {@link IllegalArgumentException} if the value is not correct or the value
		 * not changeable.
		 * 
		 * @param attributeName
		 *            Name of the attribute for given value
		 * @param value
		 *            New value for the attribute
		 * @throws IllegalArgumentException
		 *             if the value not allowed.
		 */
		public void preValue(String attributeName, ASN1Class value) throws IllegalArgumentException;
	}
	
	/** Optional ValueController for every MibTableEntry */
	private ValueController valueController;
	
	/** Cached value for the index. Null if it should be recalculated */
	private Oid cachedIndex;
	
	/** Values for columns */
	private final ASN1Class[] values;
	/** Master */
	private final MibTable master;
	
	
	/**
	 * Init all attributes with given value
	 * 
	 * @param value
	 *            Value to be used. If it does not match an attribute's
	 *            syntax an IllegalArgumentException is thrown
	 */
	public void initValues(ASN1Class value) {
		final MibTable table = getMibTable();
		
		if (table.getAttributes() != null) {
			for (final ObjectType attribute : table.getAttributes()) {
				// Goes through setValue, so one value must fit every column's syntax unless it is
				// an exception class like NoSuchInstance.
				setValue(attribute.getName(), value);
			}
		}
	}
	
	/**
	 * Sets a ValueController on this MibTableEntry
	 * 
	 * @param valueController
	 *            ValueController for this MibTableEntry or null if no Controller
	 *            is assigned
	 */
	public void setValueController(ValueController valueController) {
		this.valueController = valueController;
	}
	
	
	
	/**
	 * Get the correct value of a <code>Gauge</code> specific Instance. If the expected
	 * Value can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            attributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>Gauge</code> else ClassCastException is thrown
	 */
	public Gauge getGaugeValue(String attributeName) throws AttributeNotDefinedException {
		// Reads the raw value without display conversion; a column holding NoSuchInstance or
		// another type fails the cast.
		return (Gauge) getValue(attributeName, null);
	}
	
	/**
	 * Get the correct value of a <code>Counter64</code> specific Instance. If the expected
	 * Value can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            attributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>Counter64</code> else ClassCastException is thrown
	 */
	public Counter64 getCounter64Value(String attributeName) throws AttributeNotDefinedException {
		return (Counter64) getValue(attributeName, null);
	}
	
	/**
	 * Get the correct value of a <code>Counter32</code> specific Instance. If the expected
	 * Value can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            attributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>Counter32</code> else ClassCastException is thrown
	 */
	public Counter getCounter32Value(String attributeName) throws AttributeNotDefinedException {
		return (Counter) getValue(attributeName, null);
	}
	
	/**
	 * Get the correct value of a <code>Integer32</code> specific Instance. If the expected
	 * Value can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            attributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>Integer32</code> else ClassCastException is thrown
	 */
	public Integer32 getInteger32Value(String attributeName) throws AttributeNotDefinedException {
		return (Integer32) getValue(attributeName, null);
	}
	
	/**
	 * Get the correct value of a <code>OctetString</code> specific Instance. If the
	 * expected Value can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            atributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>OctetString</code> else ClassCastException is thrown
	 */
	public OctetString getOctetStringValue(String attributeName) throws AttributeNotDefinedException {
		return (OctetString) getValue(attributeName, null);
	}
	
	/**
	 * Get the correct value of a <code>OID</code> specific Instance. If the expected Value
	 * can not be converted the {@link ClassCastException} is thrown
	 * 
	 * @param attributeName
	 *            atributename to get the specific Value
	 * 
	 * @return Value for requested instance and attribute. Attribute must be an
	 *         <code>Oid</code> else ClassCastException is thrown
	 */
	public Oid getObjectIdentifierValue(String attributeName) throws AttributeNotDefinedException {
		return (Oid) getValue(attributeName, null);
	}
	
	/**
	 * Return the RowStatus attribute if present, otherwise it return null
	 * 
	 * @return RowStatus attribute. Returns null if attribute not present
	 * 
	 */
	public ObjectType getRowStatusAttribute() {
		return getMibTable().getRowStatusAttribute();
	}
	
	MibTableEntry cloneEntry(MibTable mibTable) {
		final MibTableEntry cloneEntry = new MibTableEntry(mibTable);
		// Copies this entry's column count into an array sized by the target table, so that table
		// needs at least as many attributes. Value objects are shared, and the controller and
		// cached index are not copied.
		System.arraycopy(this.values, 0, cloneEntry.values, 0, this.values.length);
		return cloneEntry;
	}
	
	@Override
	public boolean hasName(String varName) {
		try {
			// An unknown name gives false instead of an exception.
			return master.getIndexForAttributeName(varName) >= 0;
		} catch (final AttributeNotDefinedException e) {
			return false;
		}
	}

	public void initWithDefaultValues(){
		for (int i = 0; i < master.getAttributes().length; i++) {
			final ObjectType ot = master.getAttributes()[i];
			final ASN1Class defValue = ot.getDefaultValue();
			// Identity comparison with the NoSuchInstance singleton; only columns that are unset
			// or null get a default, and columns without a default keep their value.
			if (values[i] == NoSuchInstance.INSTANCE || values[i] == null) {
				if (defValue != null) {
					// Uses setValue, so defaults pass the syntax check and both controllers, which
					// may throw.
					setValue(ot.getName(), defValue);
				}
			}
		}
	}
	
	/**
	 * Method used to fill all value of the new entry to avoid null value.
	 */
	public void initWithSampleValues() {
		for (int i = 0; i < master.getAttributes().length; i++) {
			Class<? extends ASN1Class> clazz = master.getAttributes()[i].getSyntax()
					.getAsn1Class();
			ASN1Class v = null;
			if (clazz.equals(Integer32.class)) {
				v = Integer32.valueOf(0);
			} else if (clazz.equals(Oid.class)) {
				v = new Oid("0.0");
			} else if (clazz.equals(OctetString.class)) {
				v = OctetString.EMPTY;
			} else if (clazz.equals(TimeTicks.class)) {
				v = TimeTicks.valueOf(0L);
			} else if (clazz.equals(Counter.class)) {
				v = Counter.valueOf(0L);
			} else if (clazz.equals(IpAddress.class)) {
				v = IpAddress.NULL_ADDRESS;
			} else if (clazz.equals(Gauge.class)) {
				v = Gauge.valueOf(0);
			} else if (clazz.equals(Counter64.class)) {
				v = Counter64.valueOf(0);
			}
			
			if (v != null) {
				// Written straight into the array, so neither the syntax check nor any controller
				// sees these sample values.
				values[i] = v;
			} else {
				// Columns before the unsupported syntax have already been overwritten when this is
				// thrown.
				throw new RuntimeException("No default value found for: "
						+ clazz.getName());
			}
		}
	}

	
	/**
	 * Generate the index from the known index values. The index values have to be
	 * set using @setValue.
	 * 
	 * @return Oid with all fields of the index or Oid containing 0 for local index
	 */
	public Oid getIndex() {
		// The cache is cleared by every setValue, including non-index columns, so a cached Oid
		// always reflects the values set through setValue.
		if (cachedIndex != null) {
			return cachedIndex;
		}
		final OidBuffer index = new OidBuffer();
		
		if (master.getIndexAttributesArray().length == 0) {
			// A table without index attributes has a single row addressed by 0.
			index.add(Oid.ZERO_OID);
		} else {
			for (final MibTable.IndexAttribute indexAttribute : master.getIndexAttributesArray()) {
				final String name = indexAttribute.getName();
				boolean implied = indexAttribute.isImplied();
				final Syntax syntax = master.getIndexAttribute(name).getSyntax();
				// if it is an fixed fixed length string token don't add the length part
				if (syntax.isEncodedAsOctetString() && syntax.getSize(true) != null && syntax.getSize(true).hasFixedSize()) {
					implied = true;
				}
				// encode ip address without length tag.
				if (syntax.isEncodedAsIpAddress()) {
					implied = true;
				}
				// The boolean passed to toOid asks for a length part, so implied columns go
				// without it: under SNMP index encoding a variable string "ab" gives 2.97.98,
				// while a fixed-size or implied one gives 97.98.
				index.add(getValue(name, null).toOid(!implied));
				
			}
		}
		
		cachedIndex = index.getOid();
		return cachedIndex;
	}

	public final MibTable getMibTable() {
		return master;
	}
	
// -------------------------------------------------------------------------
// Constructors
// -------------------------------------------------------------------------
	
	MibTableEntry(MibTable mibTable) {
		this.master = mibTable;
		this.values = new ASN1Class[mibTable.getAttributes().length];
	}
	
	static MibTableEntry createTableEntry( MibTable table,
			ASN1Class... instanceValue) {
		final MibTableEntry entry = new MibTableEntry(table);
		// Every column starts as NoSuchInstance so no slot is null, even for columns the caller
		// never sets.
		initValues(entry,NoSuchInstance.INSTANCE);
		initInstance(entry, instanceValue);
		return entry;
	}
	
	private static void initValues(MibTableEntry entry, ASN1Class defaultClass) {
		for (int i = 0; i < entry.values.length; i++) {
			entry.values[i] = defaultClass;
		}
	}
	
	private static void initInstance(MibTableEntry entry, ASN1Class[] instanceValue) throws IllegalArgumentException {
		// A null or empty instance list leaves the index columns as NoSuchInstance; otherwise the
		// count must match the index attributes exactly.
		if (instanceValue != null && instanceValue.length > 0) {
			if (instanceValue.length != entry.getMibTable().getIndexAttributesArray().length) {
				throw new IllegalArgumentException(
						"Number of instance values not matching the index: expected: "
								+ (entry.getMibTable().getIndexAttributesArray().length) + ", got: "
								+ (instanceValue.length));
			}
			for (int i = 0; i < entry.getMibTable().getIndexAttributesArray().length; i++) {
				// Goes through setValue, so instance values are type-checked and passed to the
				// table's controller.
				entry.setValue(entry.getMibTable().getIndexAttributesArray()[i].getName(),
						instanceValue[i]);
			}
		}
	}
	
	/**
	 * Get a stored value. If convert is true, octet string values supporting
	 * display hints are returned in their display format.
	 */
	@Override
	public ASN1Class getValue(String attributeName, Boolean convert)
			throws AttributeNotDefinedException {
		final Syntax syntax = master.getAttribute(attributeName).getSyntax();
		ASN1Class asn1Class = values[master.getIndexForAttributeName(attributeName)];
		// A null convert counts as false; only octet-string columns with display-hint support are
		// converted, into a new OctetString holding the display text, never the stored object.
		if (syntax.isEncodedAsOctetString() && convert != null && convert.booleanValue()) {
			if (syntax.supportsDisplayHintInputFormat()) {
				asn1Class = OctetString.valueOf(syntax.convertAsn1Object2String(asn1Class,
						Syntax.Format.displayHintAndEnumFormat, Converter.NONE_CONVERTER));
			}
		}
		return asn1Class;
	}
	
	public void setValue(String name, String newValue, Syntax.Format format)
			throws NotConvertableException {
		final Syntax syntax;
		// Index attributes take their syntax from the index definition, so the string is parsed as
		// the index expects.
		if (master.isIndexAttribute(name)) {
			syntax = master.getIndexAttribute(name).getSyntax();
		} else {
			syntax = master.getAttribute(name).getSyntax();
		}
		
		setValue(name, syntax.convertString2ASN1Object(newValue, format, null));
	}
	
	/**
	 * This method set a value for an given attribute or an Exception if the
	 * attribute is not defined
	 * 
	 * @param name
	 *            Attributname
	 * @param newValue
	 *            new Value for attribute
	 */
	public final void setValue(String name, ASN1Class newValue) {
		final int pos = master.getIndexForAttributeName(name);
		Syntax syntax;
		try {
			syntax = master.getAttributes()[pos].getSyntax();
		} catch (final ArrayIndexOutOfBoundsException ai) {
			throw new IllegalArgumentException("Index is invalid: " + pos, ai);
		}
		
		// Null is never stored; unset columns hold NoSuchInstance instead.
		if (newValue == null) {
			throw new IllegalArgumentException("Value is NULL");
		}
		
		try {
			// Exception classes such as NoSuchInstance skip the syntax check, so they can stand in
			// any column regardless of its type.
			if (!newValue.isExceptionClass()) {
				syntax.checkClass(newValue);
			}
		} catch (final ClassCastException cce) {
			throw new IllegalArgumentException("For Attribute(" + pos + "): " + master.getAttributes()[pos].getName()
					+ " NewValue: " + newValue + " (" + newValue.getClass().getName()
					+ ") expected class: " + syntax.getAsn1Class().getName());
		}
		
		// The table-wide controller runs before the entry's own one; either may throw, and then
		// the stored value and cached index stay unchanged.
		if (getMibTable().valueController != null) {
			getMibTable().valueController.preValue(this, master.getAttributes()[pos].getName(), newValue);
		}
		if (valueController != null) {
			valueController.preValue(master.getAttributes()[pos].getName(), newValue);
		}
		
		/*
		 * Value is ok, set value
		 */
		values[pos] = newValue;
		cachedIndex = null;
	}
	
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		
		final int count = getMibTable().getAttributes().length;
		for (int i = 0; i < count; i++) {
			// One line per attribute, in column order.
			buf.append(getMibTable().getAttributes()[i]).append(": ");
			buf.append(values[i]);
			buf.append("\n");
		}
		
		return buf.toString();
	}

	public void write(TableAsyncCallback callback) throws AttributeNotDefinedException {
		// The table's data provider performs the write and reports through the callback.
		getMibTable().getDataProvider().write(this, callback);
	}
}
