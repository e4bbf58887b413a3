package hmi.dom.base;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

public interface XmlDocHelper {

	public abstract Document createDocument();

	public abstract Document parseDocument(String source) throws ParseException;

	/**
	 * Parse an xml document
	 * 
	 * @param source Raw data
	 * @param schemaName path to the schema
	 * @return Parsed xml document
	 * @throws ParseException When parsing failed or the xml source is malformed
	 * @throws ValidateException When the xml source could not be validated correctly
	 * @throws IOException When reading the source failed
	 */
	public abstract Document parseDocument(InputStream source, String schemaName) throws ParseException, ValidateException,
		IOException;

	/**
	 * Validate xml data against a schema
	 * 
	 * @param data XML contents
	 * @param schemaName path to the schema
	 * @throws ValidateException If the XML did not validate
	 */
	public abstract void validate(String data, String schemaName) throws ValidateException;

	/**
	 * Transform a xmlDocument in an indented string
	 */
	public abstract String transformToString(Document doc);

}
