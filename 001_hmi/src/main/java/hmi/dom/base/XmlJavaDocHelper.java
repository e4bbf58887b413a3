/*
 * Parses XML text or streams into DOM documents with a namespace-aware builder that rejects
 * DOCTYPE declarations, validates XML against W3C XML schemas, and writes documents back out as
 * indented text. Schemas are loaded from class resources and kept in a static cache shared by
 * every instance, so each schema name is compiled at most once per class loader. When a schema is
 * given for a stream, the whole stream is buffered first, because the same bytes must be read
 * twice: once for validation and once for parsing.
 */
package hmi.dom.base;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * {@link XmlDocHelper} implementation based of the standard Java classes
 */
@GwtIncompatible
public class XmlJavaDocHelper implements XmlDocHelper {

	private final DocumentBuilderFactory docFactory;

	public XmlJavaDocHelper() {
		docFactory = DocumentBuilderFactory.newInstance();
		try {
			docFactory.setNamespaceAware(true);
			// the parsed messages come from the network: no DOCTYPE, so no external entities (anti-XXE protection)
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// One builder is created per instance and reused by every parse and createDocument
			// call on it, so the feature settings above apply to all of them.
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Configuration failure is rethrown unchecked, so callers of the constructor handle no
			// checked exception.
			throw new RuntimeException(e);
		}
	}

	// Loaded schemas are cached by name.
	private static final Map<String, Schema> CACHE = new HashMap<>();
	private DocumentBuilder docBuilder;

	@Override
	public Document createDocument() {
		return docBuilder.newDocument();
	}

	@Override
	public Document parseDocument(String source) throws ParseException {

		try {
			// Reading from a StringReader is not expected to fail with I/O errors, so an
			// IOException is wrapped unchecked, while malformed content surfaces as
			// ParseException.
			return docBuilder.parse(new InputSource(new StringReader(source)));
		} catch (SAXException ex) {
			throw new ParseException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Document parseDocument(InputStream source, String schemaName) throws ParseException, ValidateException, IOException {
		try {
			ByteArrayOutputStream data = null;

			// Without a schema, data stays null and the stream is handed directly to the parser
			// with no buffering.
			if (schemaName != null) {
				int read;
				data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8096];
				// Copies the stream until read returns -1, keeping the full content in memory.
				while ((read = source.read(buffer)) != -1) {
					data.write(buffer, 0, read);
				}

				try {
					// validate the buffered data against the schema before parsing it
					validateXML(new StreamSource(new ByteArrayInputStream(data.toByteArray())), loadSchema(schemaName));
				} catch (SAXException | IOException e) {
					throw new ValidateException(e, "", schemaName);
				}
			}

			// The original stream is exhausted after buffering, so parsing must restart from a
			// fresh stream over the buffered bytes.
			return docBuilder.parse(data == null ? source : new ByteArrayInputStream(data.toByteArray()));
		} catch (SAXException ex) {
			throw new ParseException(ex);
		}
	}

	@Override
	public void validate(String data, String schemaName) throws ValidateException {
		try {
			validateXML(new StreamSource(new StringReader(data)), loadSchema(schemaName));
		} catch (SAXException | IOException e) {
			throw new ValidateException(e, data, schemaName);
		}
	}

	private static void validateXML(Source source, Schema schema) throws SAXException, IOException {
		// restrict access to external DTDs during validation (anti-XXE protection)
		Validator validator = schema.newValidator();
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.validate(source);
	}

	private static Schema loadSchema(String schemaName) throws SAXException {
		// A missing entry reads as null and triggers compilation; if newSchema throws, nothing is
		// stored and the next call tries again.
		Schema cached = CACHE.get(schemaName);

		if (cached == null) {
			cached = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
				XmlJavaDocHelper.class.getResource(schemaName));
			CACHE.put(schemaName, cached);
		}
		return cached;
	}

	@Override
	public String transformToString(Document doc) {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();

			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This is an Apache-style transformer property, so indentation becomes two spaces per
			// nesting level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);

			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);

			return writer.toString();
		} catch (TransformerConfigurationException ex) {
			throw new RuntimeException(ex);
		} catch (TransformerException ex) {
			throw new RuntimeException(ex);
		}
	}

}
