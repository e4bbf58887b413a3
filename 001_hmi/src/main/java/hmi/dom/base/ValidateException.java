package hmi.dom.base;

/**
 * Thrown when xml data does not validate against its schema.
 */
public class ValidateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause why the validation failed
	 * @param data the xml data
	 * @param schemaName path to the schema
	 */
	public ValidateException(Exception cause, String data, String schemaName) {
		super("Validation against " + schemaName + " failed: " + cause.getMessage() + "\n" + data, cause);
	}
}
