/*
 * Subclasses SimpleNode without adding behaviour; its constructors only forward the id and the
 * optional SQLParser upward.
 */
package hmi.network.sql_lite;

public class SQLin_predicate_value extends SimpleNode {

	public SQLin_predicate_value(int id) {
		super(id);
	}

	public SQLin_predicate_value(SQLParser p, int id) {
		super(p, id);
	}
}
