/*
 * A predicate over RPN expression sources that accepts every entry, with one shared instance.
 */
package hmi.network.base.asn1;

import hmi.common.base.Characteristic;

public class AllCharacteristic extends Characteristic<RPNExpression.SourceChainSource> {

	public static final AllCharacteristic INSTANCE = new AllCharacteristic();

	@Override
	public boolean test(RPNExpression.SourceChainSource entry) {
		return true;
	}

}
