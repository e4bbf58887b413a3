/*
 * Tests a source by evaluating a reverse Polish expression, parsed from a string or supplied
 * ready-made, optionally chained with a fixed base source.
 */
package hmi.network.base.asn1;

import hmi.common.base.Characteristic;

public class RPNCharacteristic extends Characteristic<RPNExpression.SourceChainSource> {

	private final RPNExpression rpnExpression;
	/**
	 * Set only by the three-argument constructor; otherwise null, and each source is evaluated
	 * alone.
	 */
	private RPNExpression.SourceChain baseSource;

	public RPNCharacteristic(String upExpression) {
		this.rpnExpression = new RPNExpression(upExpression);
	}

	public RPNCharacteristic(RPNExpression rpnExpression) {
		this.rpnExpression = rpnExpression;
	}

	public RPNCharacteristic(RPNExpression rpnExpression, RPNExpression.SourceChain baseSource) {
		this(rpnExpression);
		this.baseSource = baseSource;
	}

	public RPNExpression getRpnExpression() {
		return rpnExpression;
	}

	@Override
	public boolean test(RPNExpression.SourceChainSource source) {
		try {
			// With a base, each call builds a new chain pairing the tested source with it.
			return rpnExpression.isTrue(baseSource != null ? new RPNExpression.SourceChain(source, baseSource) : source);
		}
		catch (RPNExpression.InvalidRPNException e) {
			// An invalid expression is rethrown unchecked, keeping the original as cause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return rpnExpression.toString();
	}

}
