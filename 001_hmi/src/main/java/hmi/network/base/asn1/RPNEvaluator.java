package hmi.network.base.asn1;

/**
 * Evaluates an RPN expression given as text.
 */
public interface RPNEvaluator {

    boolean isTrue(String rpnExpression);
}
