/*
 * Extends SimpleNode with nothing of its own; each constructor hands its id, plus the SQLParser
 * when given, to the superclass.
 */
package hmi.network.sql_lite;

public class SQLtoGauge_function extends SimpleNode {

	public SQLtoGauge_function(int id) {
		super(id);
	}

	public SQLtoGauge_function(SQLParser p, int id) {
		super(p, id);
	}
}
