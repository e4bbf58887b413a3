package hmi.dom.base;

/**
 * Thrown when an xml source cannot be parsed.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause why parsing failed
	 */
	public ParseException(Throwable cause) {
		super(cause);
	}
}
