/*
 * Matches an entry when its named attribute equals a fixed ASN.1 value; the attribute is looked up
 * with a null default.
 */
package hmi.network.base.asn1;

import hmi.common.base.Characteristic;

public class AttributeValueCharacteristic extends Characteristic<RPNExpression.SourceChainSource> {

	private final String attributeName;
	private final ASN1Class value;

	public AttributeValueCharacteristic(String attributeName, ASN1Class value) {
		this.attributeName = attributeName;
		this.value = value;
	}

	@Override
	public boolean test(RPNExpression.SourceChainSource entry) {
		Object v = entry.getValue(attributeName, null);
		// A null lookup result matches only a null expected value; otherwise the looked-up value's
		// equals decides.
		return v == null ? value == null : v.equals(value);
	}

}
