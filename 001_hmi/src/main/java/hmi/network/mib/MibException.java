/*
 * Exception that tags each failure with a Type category plus optional detail: singleValueException
 * attaches one offending value, importNotFound attaches a map describing the missing import, and
 * one constructor records a reader position, while getters return null or 0 for whatever the
 * creating path left unset.
 */
package hmi.network.mib;

import java.util.Map;

/**
 * A special exception class. MibExceptions carry a type and, where available, the reader position, the offending value or
 * details about an import that could not be found.
 */

public class MibException extends Exception {


	/**
	 * Constructors that take no Type argument fall back to UNDEFINED.
	 */
	public static enum Type {
		UNDEFINED, IO_ERROR, PARSE_ERROR, LEXICAL_ERROR, PARENT_NOT_FOUND, IMPORT_NOT_FOUND, MIB_ALREADY_LOADED, PARENT_MIB_ATTRIBUTE_NOT_FOUND, NO_PRECEDING_SLIBING, NO_FOLLOWING_SLIBING, MIB_ENUM_NOT_FOUND_VALUE, MIB_ENUM_NOT_FOUND_INDEX, NOT_LOADED_DUE_TO
	}

	/**
	 * Keys of the map handed to importNotFound, each naming one part of the import that was
	 * missing.
	 */
	public static enum ImportNotFound {
		MIB_NAME, IMPORT_NAME, FROM_MIB
	}

	private final Type type;
	protected String value;
	/**
	 * Stays 0 unless the constructor taking a position was used, so 0 cannot be told apart from a
	 * real position 0.
	 */
	private int readerPosition;
	private Map<ImportNotFound, String> importNotFoundMap;

	/**
	 * No constructor accepts a value, so this builds through the two-argument constructor and then
	 * sets the field directly.
	 */
	public static MibException singleValueException(Type type, String value, String message) {
		MibException ex = new MibException(type, message);
		ex.value = value;
		return ex;
	}

	/**
	 * The map reference is stored as given, so later changes the caller makes to it show through
	 * getImportNotFoundMap.
	 */
	public static MibException importNotFound(Type type, Map<ImportNotFound, String> importNotFoundMap, String message) {
		MibException ex = new MibException(type, message);
		ex.importNotFoundMap = importNotFoundMap;
		return ex;
	}

	public MibException(Type type, String msg) {
		super(msg);
		this.type = type;
	}

	public int getReaderPosition() {
		return readerPosition;
	}

	public MibException() {
		type = Type.UNDEFINED;
	}

	public MibException(String msg, Throwable cause) {
		super(msg, cause);
		type = Type.UNDEFINED;
	}

	public MibException(Type type, String msg, Throwable cause) {
		super(msg, cause);
		this.type = type;
	}

	public MibException(Type type, String msg, Throwable cause, int readerPosition) {
		super(msg, cause);
		this.type = type;
		this.readerPosition = readerPosition;
	}

	public MibException(Throwable cause) {
		super(cause);
		type = Type.UNDEFINED;
	}

	public MibException(String s) {
		super(s);
		type = Type.UNDEFINED;
	}

	public Map<ImportNotFound, String> getImportNotFoundMap() {
		return importNotFoundMap;
	}

	/**
	 * Null unless the exception came from singleValueException or a subclass assigned the
	 * protected field.
	 */
	public String getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}
}
