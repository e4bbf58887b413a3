/*
 * Statements that accept a where condition as text or as an RPN expression.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;

public interface HasWhere {

  public HasWhere where(String where);

  public HasWhere where(RPNExpression where);

}
