/*
 * Adds no fields or logic to SimpleNode; both constructors pass the id, and optionally the
 * SQLParser, straight to it.
 */
package hmi.network.sql_lite;

public class SQLin_predicate extends SimpleNode {

	public SQLin_predicate(int id) {
		super(id);
	}

	public SQLin_predicate(SQLParser p, int id) {
		super(p, id);
	}
}
