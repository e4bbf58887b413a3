/*
 * Static helpers that let a SQL layer sit on top of MIB data made of ASN.1 values. getSQLType maps
 * a MIB Syntax to a JDBC type, and the column type name, precision and class name are all derived
 * from that mapping. convert2Asn1Object and convert2StandardSQLType move values between JDBC
 * objects and ASN.1 objects. convertToSQLparseableValue renders values as SQL literals for the
 * generated where, update and insert text. Other helpers bind parameters to parsed wildcards, load
 * tables into MibTable objects through a callback, and prune select statements with capability
 * expressions. The class keeps no mutable state, but buildWildcardMap must run before
 * fillWildcardMap.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.AllCharacteristic;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.RPNEvaluator;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.types.PortList;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLUtils
{
	/**
	 * Prefix of the hex literals that convertToSQLparseableValue writes for byte[] and BitSet
	 * values; for example, bytes {10, -1} become x0aff.
	 */
	public static final String BYTE_PREFIX = "x";

	static Collection<String> getVars(RPNExpression expression)
	{
		return expression.getRequiredVariables();
	}

	/**
	 * Given a string form such as "A-MIB::x-y", this returns "A_MIB.x_y": the namespace separator
	 * becomes a dot and hyphens become underscores.
	 */
	static String toValidSQLVarName(ObjectName s)
	{
		return s.toString().replace("::", ".").replace("-", "_");
	}

	/**
	 * Reverses the \x escaping done in convertToSQLparseableValue. The text is split on a literal
	 * \x, and each later piece must start with two hex digits that become one char; "a\x22b" gives
	 * "a" and "22b", so the result is a"b. The -1 limit keeps trailing empty pieces. A piece
	 * shorter than two chars, or with non-hex digits, makes substring or parseInt throw.
	 */
	static String unescape(String escapedString)
	{
		String[] st = escapedString.split("\\\\x", -1);
		StringBuilder unescaped = new StringBuilder(st[0]);

		for (int i = 1; i < st.length; i++)
		{
			String nextToken = st[i];
			int hex = Integer.parseInt(nextToken.substring(0, 2), 16);
			unescaped.append(Character.toString((char) hex));
			unescaped.append(nextToken.substring(2));
		}

		return unescaped.toString();
	}

	/**
	 * Parses the statement and binds the given parameters to its wildcards.
	 */
	public static DMLStmt buildUpdateStatement(MibConnection connection, String updateStatement, Map<Integer, Object> parameterMap) throws SQLException, ParseException
	{
		SQLStart start = connection.getSQLProcessor().parse(updateStatement);
		Map<Integer, SQLwildcard> wildCardMap = new HashMap<>();

		// Parameter indexes start at 1, the way JDBC numbers parameters.
		buildWildcardMap(start, wildCardMap, 1);
		// Each key of parameterMap must be an index found by buildWildcardMap; an unknown key
		// gives a null map lookup and the call throws.
		fillWildcardMap(parameterMap, wildCardMap);

		// Only the first statement of the parsed list is returned, and it must be a DMLStmt or the
		// cast throws.
		return (DMLStmt) connection.getSQLProcessor().getStmtList(start).get(0);
	}

	/**
	 * Stores each parameter value on its wildcard node through jjtSetValue. Wildcards with no
	 * entry in parameterMap are left untouched.
	 */
	public static void fillWildcardMap(Map<Integer, Object> parameterMap, Map<Integer, SQLwildcard> wildCardMap)
	{
		for (Map.Entry<Integer, Object> entry : parameterMap.entrySet())
		{
			wildCardMap.get(entry.getKey()).jjtSetValue(entry.getValue());
		}
	}

	/**
	 * Discovers wildcards depth first and maps them, in order, to their parameter index.
	 */
	public static int buildWildcardMap(Node n, Map<Integer, SQLwildcard> map, int index)
	{
		// The return value is the next unused index, so recursive calls continue one numbering;
		// starting at 1 and finding two wildcards returns 3.
		int nextIndex = index;

		for (int i = 0; i < n.jjtGetNumChildren(); i++)
		{
			Node node = n.jjtGetChild(i);

			if (node instanceof SQLwildcard)
			{
				map.put(nextIndex, (SQLwildcard) node);
				nextIndex++;

				return nextIndex;
			}

			nextIndex = buildWildcardMap(node, map, nextIndex);
		}

		return nextIndex;
	}

	/**
	 * Builds one "select *" per table name and runs them all in a single executeQuery call. The
	 * result list must be in the same order as selectStmts, because tables and result sets are
	 * later paired by position.
	 */
	public static void queryToMibTables(final MibConnection connection, final AsyncCallback<List<MibTable>> cb, final ObjectName... tableNames)
	{
		final List<SelectStmt> selectStmts = new ArrayList<>();
		final List<MibTable> mibTables = new ArrayList<>();

		for (ObjectName tableName : tableNames)
		{
			SelectStmt s = new SelectStmt("*").from(tableName.getFullyQualifiedName());

			selectStmts.add(s);
		}

		connection.createStatement().executeQuery(selectStmts, new MibStatement.SelectCB()
		{
			@Override
			public void onOk(List<NavigableResultSet> results)
			{
				// The tables are created in statement order, from each statement's from-name, so
				// table i lines up with result i in updateTables.
				for (SelectStmt selectStmt : selectStmts)
				{
					MibTable mt = new MibTable(connection.getMib(), selectStmt.getFrom().getObjectName());
					mibTables.add(mt);
				}

				updateTables(mibTables, results);

				cb.onSuccess(mibTables);
			}

			@Override
			public void onFailure(Exception ex)
			{
				cb.onFailure(ex);
			}
		});
	}

	/**
	 * Looks up the column's syntax in the given namespace. An OctetString is reread as an Oid or
	 * an IpAddress from its display string. For an octet-string syntax with display-hint input,
	 * the value is converted only when convert is Boolean.TRUE; null counts as false. In every
	 * other case the value is returned unchanged.
	 */
	static HasASN1ValueAndName autoIpAddressAndOidConversion(Mib mib, HasASN1ValueAndName value, String namespace, Boolean convert) throws SQLException
	{
		HasASN1ValueAndName returnValue = value;

		try
		{
			Syntax syntax = mib.resolveObjectType(new ObjectName(value.getName(), namespace)).getSyntax();

			if (syntax.isEncodedAsObjectIdentifier())
			{
				if (value.getValue() instanceof OctetString)
				{
					// Default ObjectIdentifier assignments are OctetStrings
					returnValue = new AbstractStmt.Value(value.getName(), new Oid(((OctetString) value.getValue()).toDisplayString()));
				}
			} else if (syntax.isEncodedAsIpAddress())
			{
				if (value.getValue() instanceof OctetString)
				{
					// Default IpAddress assignments are OctetStrings
					returnValue = new AbstractStmt.Value(value.getName(), IpAddress.tryParse(((OctetString) value.getValue()).toDisplayString()));

					// A null from tryParse means the text was not an address, so the error reports
					// the raw bytes in hex along with the WRONG_DATA_TYPE code.
					if (returnValue.getValue() == null)
					{
						throw new SQLDataException(value.getName() + ": Cannot parse octet string to an ip address, octet string is (bytes): " + ((OctetString) value.getValue()).toHexString(), "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
					}
				}
			} else if (syntax.isEncodedAsOctetString() && convert != null && convert && syntax.supportsDisplayHintInputFormat())
			{
				// This branch casts the value to OctetString without checking its type first.
				returnValue = new AbstractStmt.Value(value.getName(), syntax.convertString2ASN1Object(((OctetString) value.getValue()).toDisplayString(), Syntax.Format.displayHintAndEnumFormat, Converter.NONE_CONVERTER));
			}

			return returnValue;
		} catch(MissingNamespaceException e)
		{
			throw new SQLException("Invalid column name: " + value.getName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode(), e);
		} catch(NotConvertableException e)
		{
			throw new SQLException("Invalid column name: " + value.getName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode(), e);
		}
	}

	/**
	 * Blocking form of the callback overload. It passes in a SyncCallback, calls run, then returns
	 * getResult; GwtIncompatible keeps it out of GWT client code.
	 */
	@GwtIncompatible
	public static List<MibTable> queryToMibTables(final MibConnection connection, final ObjectName... tableNames) throws Exception
	{
		final SyncCallback<List<MibTable>> cb = new SyncCallback<List<MibTable>>();
		queryToMibTables(connection, cb, tableNames);
		cb.run();
		return cb.getResult();
	}

	/**
	 * results must hold at least as many result sets as mibTables. For each row, a new entry is
	 * filled with every attribute of the table, read by name with a null default and cast to
	 * ASN1Class, and then added to the table.
	 */
	private static void updateTables(final List<MibTable> mibTables, final List<NavigableResultSet> results)
	{
		for(int i = 0; i < mibTables.size(); i++)
		{
			final MibTable mt = mibTables.get(i);
			final NavigableResultSet resultSet = results.get(i);

			for(NavigableResultSet.Entry resultEntry : resultSet.getEntryList(AllCharacteristic.INSTANCE))
			{
				MibTableEntry mtEntry = mt.createTableEntry();

				for(ObjectType attr : mt.getAttributes())
				{
					mtEntry.setValue(attr.getName(), (ASN1Class) resultEntry.getValue(attr.getName(), null));
				}
				mt.addEntry(mtEntry);
			}
		}
	}

	/**
	 * Reads the answer from the table metadata that analyze returns.
	 */
	public static boolean containsRowStatus(MibConnection connection, String tableName)
	{
		return connection.createStatement().analyze(tableName).containsRowStatus();
	}

	/**
	 * Joins "column = literal" for each key column of tableName with " and ". For example, keys
	 * ifIndex=3 and name "a" give ifIndex = 3 and name = "a"; a table without keys gives an empty
	 * string.
	 */
	public static String getWhereExpression(MibConnection connection, SelectStmt select, String tableName, NavigableResultSet.Entry entry) throws SQLException
	{
		List<SelectStmt.Key> l = connection.createStatement().getKeys(select, tableName);
		StringBuilder expBuilder = new StringBuilder();
		boolean first = true;

		for (SelectStmt.Key s : l)
		{
			if (first)
			{
				// Flips first once, so the separator goes only before the second key and those
				// after it.
				first = !first;
			} else
			{
				expBuilder.append(" and ");
			}


			expBuilder.append(s.colName).append(" = ").append(convertToSQLparseableValue(entry.getObject(s.colIdentifier, Object.class)));
		}

		return expBuilder.toString().trim();
	}

	/**
	 * Check if a column name is a part of a table. Return column name and value if yes
	 */
	public static Pair partOfTable(MibConnection connection, SelectStmt select, String tableName, Pair value) throws SQLSyntaxErrorException
	{
		TableMetaData tableMetaData = connection.createStatement().analyze(tableName);
		new Normalizer(connection.getMib()).checkAndNormalizeSelectStmt(select);

		for (Column col : select.getColumns())
		{
			if (col.hasName(value.getName()))
			{
				for (Attribute attribute : col.getAttributeList())
				{
					if (tableMetaData.hasColumn(attribute.getColumnName()) && tableMetaData.getSimpleName().equals(attribute.getTableName()))
					{
						return new Pair(attribute.getColumnName(), value.getValue());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Groups the select's tables by key count and visits the groups from most keys to fewest. A
	 * table qualifies when all its key columns are selected and non-null in entry. With bestMatch,
	 * the search stops after the first group that yields any table.
	 */
	public static List<String> match(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry, boolean bestMatch) throws SQLException
	{
		Map<Integer, List<TableMetaData>> map = getKeyMap(select, connection);
		Integer[] keyMap = map.keySet().toArray(new Integer[0]);
		Arrays.sort(keyMap);
		List<String> tables = new ArrayList<>();

		// Example: tables T2 with two keys and T1 with one, all key values present. bestMatch
		// returns only T2, and allMatch returns T2 and then T1.
		for (int i = keyMap.length - 1; i >= 0 && (!bestMatch || tables.isEmpty()); i--)
		{
			for (TableMetaData tableMetaData : map.get(keyMap[i]))
			{
				boolean hasNullValue = false;

				// The key loop stops at the first null key value, so that table is skipped.
				for (int j = 0; j < tableMetaData.getKeys().size() && !hasNullValue; j++)
				{
					if (!select.hasColumnName(tableMetaData.getKeys().get(j)))
					{
						// A key column missing from the select is an error, not a skipped table.
						throw new SQLException("Select columns does not contain key \"" + tableMetaData.getKeys().get(j) + "\" from table \"" + tableMetaData.getSimpleName() + "\"");
					}

					if (entry.getObject(select.getColumnName(tableMetaData.getKeys().get(j)), Object.class) == null)
					{
						hasNullValue = true;
					}
				}

				if (!hasNullValue)
				{
					// The qualified name is rewritten into SQL identifier form before it is
					// returned.
					tables.add(convertToSQLIdentifier(tableMetaData.getFullyQualifiedName()));
				}
			}
		}

		return tables;
	}

	public static List<String> bestMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException
	{
		return match(connection, select, entry, true);
	}

	public static List<String> allMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException
	{
		return match(connection, select, entry, false);
	}

	/**
	 * Tables that are the from of a column-select wrapper are taken out of the list first. Each
	 * remaining table is analyzed and bucketed by its key count, and each bucket keeps stream
	 * order.
	 */
	private static Map<Integer, List<TableMetaData>> getKeyMap(SelectStmt select, MibConnection connection)
	{
		Map<Integer, List<TableMetaData>> map = new HashMap<>();
		List<SelectStmt.Name> tableList = select.getTables();
		select.getColummSelectWrapperList().forEach(tn -> tableList.remove(tn.select.getFrom()));

		tableList.stream().map(tn -> connection.createStatement().analyze(tn.getFullyQualifiedName())).forEachOrdered(tableMetaData -> {
			int keys = tableMetaData.getKeys().size();

			List<TableMetaData> l = map.get(keys);

			if (l == null)
			{
				map.put(keys, new ArrayList<>(Arrays.asList(tableMetaData)));
			} else
			{
				l.add(tableMetaData);
			}
		});

		return map;
	}

	/**
	 * Returns the first table of the select whose metadata has the column, or null if none has it.
	 */
	public static String getTable(MibConnection connection, SelectStmt selectStatement, String columnName)
	{
		for (SelectStmt.Name tableName : selectStatement.getTables())
		{
			TableMetaData metaData = connection.createStatement().analyze(tableName.getFullyQualifiedName());

			if (metaData.hasColumn(columnName))
			{
				return tableName.getFullyQualifiedName();
			}
		}

		return null;
	}

	/**
	 * A string that holds a double quote becomes an E-prefixed literal with \x22 in place of each
	 * quote, so "ab"c" is written E"ab\x22c". Other strings are simply quoted. Bytes and BitSets
	 * become x-prefixed hex, and every other value uses toString, so a null value throws.
	 */
	public static String convertToSQLparseableValue(Object value)
	{
		if (value instanceof String)
		{
			return ((String) value).contains("\"")
					? "E\"" + ((String) value).replace("\"", "\\x22") + "\""
					: "\"" + value + "\"";
		}
		else if (value instanceof byte[])
		{
			return BYTE_PREFIX + toUnsignedByteArrayString((byte[]) value);
		}
		else if (value instanceof BitSet)
		{
			return BYTE_PREFIX + toUnsignedByteArrayString(toByteArray((BitSet) value));
		}
		else
		{
			return value.toString();
		}
	}

	/**
	 * The first branch that matches wins. An octet string with display-hint input becomes VARCHAR
	 * before the VARBINARY test is reached, and an ExtSyntax boolean is tested before Counter64.
	 * Counter, Gauge and TimeTicks are unsigned 32-bit in SNMP and can exceed int, hence BIGINT;
	 * Counter64 can exceed long, hence NUMERIC.
	 */
	public static int getSQLType(Syntax syntax)
	{
		if (syntax.isEncodedAsIpAddress() || syntax.isEncodedAsObjectIdentifier() || (syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat()))
		{
			return java.sql.Types.VARCHAR;
		}
		else if (syntax instanceof ExtSyntax && ((ExtSyntax) syntax).isBoolean())
		{
			return java.sql.Types.BOOLEAN;
		}
		else if (syntax.isEncodedAsCounter64())
		{
			return java.sql.Types.NUMERIC;
		}
		else if (syntax.isTruthValue())
		{
			return java.sql.Types.BOOLEAN;
		}
		else if (syntax.isEncodedAsNetworkAddress())
		{
			return java.sql.Types.CHAR;
		}
		else if (syntax.isEncodedAsCounter() || syntax.isEncodedAsGauge() || syntax.isEncodedAsTimeTicks())
		{
			return java.sql.Types.BIGINT;
		}
		else if (syntax.isEncodedAsInteger() || syntax.getName().equals("Integer"))
		{
			return java.sql.Types.INTEGER;
		}
		else if (syntax.isEncodedAsOctetString() && !syntax.supportsDisplayHintInputFormat())
		{
			return java.sql.Types.VARBINARY;
		}
		else
		{
			return java.sql.Types.OTHER;
		}
	}

	/**
	 * The name is derived from getSQLType; BIGINT is reported as "LONG", and unmapped types report
	 * the syntax name.
	 */
	public static String getColumnTypeName(Syntax syntax)
	{
		switch (getSQLType(syntax))
		{
			case java.sql.Types.VARCHAR:
				return "VARCHAR";
			case java.sql.Types.CHAR:
				return "CHAR";
			case java.sql.Types.VARBINARY:
				return "VARBINARY";
			case java.sql.Types.INTEGER:
				return "INTEGER";
			case java.sql.Types.NUMERIC:
				return "NUMERIC";
			case java.sql.Types.BIGINT:
				return "LONG";
			case java.sql.Types.BOOLEAN:
				return "BOOLEAN";
			default:
				return "undefined for column no: " + syntax.getName();
		}
	}

	/**
	 * BOOLEAN columns report precision 0; every other type reports 255.
	 */
	public static int getPrecision(Syntax syntax)
	{
		switch (getSQLType(syntax))
		{
			case java.sql.Types.BOOLEAN:
				return 0;
			default:
				return 255;
		}
	}

	/**
	 * The Java class name is derived from getSQLType in the same way as the column type name.
	 */
	public static String getColumnClassName(Syntax syntax)
	{
		switch (getSQLType(syntax))
		{
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
				return java.lang.String.class.getName();
			case java.sql.Types.INTEGER:
				return java.lang.Integer.class.getName();
			case java.sql.Types.NUMERIC:
				return java.math.BigDecimal.class.getName();
			case java.sql.Types.BIGINT:
				return java.lang.Long.class.getName();
			case java.sql.Types.VARBINARY:
				return java.lang.Byte[].class.getName();
			case java.sql.Types.BOOLEAN:
				return java.lang.Boolean.class.getName();
			default:
				return "undefined for column no: " + syntax.getName();
		}
	}

	/**
	 * Maps a JDBC value back to ASN.1 by the syntax, tested in the order below. Most branches
	 * parse the value's toString, and unknown syntaxes throw UnsupportedOperationException.
	 */
	public static ASN1Class convert2Asn1Object(Object jdbcValue, Syntax syntax) throws UnknownHostException, IllegalArgumentException, NotConvertableException
	{
		if (syntax.isEncodedAsObjectIdentifier())
		{
			return new Oid(jdbcValue.toString());
		} else if (syntax.isTruthValue())
		{
			// TruthValue encodes true as 1 and false as 2. Boolean.parseBoolean accepts only
			// "true", ignoring case, so any other text becomes 2.
			return Boolean.parseBoolean(jdbcValue.toString()) ? Integer32.valueOf(1) : Integer32.valueOf(2);
		} else if (syntax.isEncodedAsIpAddress())
		{
			return IpAddress.parse(jdbcValue.toString());
		} else if (syntax.isEncodedAsCounter())
		{
			return Counter.parseCounter(jdbcValue.toString());
		} else if (syntax.isEncodedAsGauge())
		{
			return Gauge.parseGauge(jdbcValue.toString());
		} else if (syntax.isEncodedAsTimeTicks())
		{
			return TimeTicks.parseTimeTicks(jdbcValue.toString());
		} else if (syntax.isEncodedAsInteger())
		{
			return Integer32.decode(jdbcValue.toString());
		} else if (syntax.isEncodedAsCounter64())
		{
			return Counter64.valueOf(jdbcValue.toString());
		} else if (syntax.isEncodedAsOctetString())
		{
			// Without display-hint input, jdbcValue must be a byte[], because the cast is
			// unchecked.
			return syntax.supportsDisplayHintInputFormat() ? syntax.convertString2ASN1Object(jdbcValue.toString(), Syntax.Format.displayHintAndEnumFormat, Converter.NONE_CONVERTER) : new OctetString((byte[]) jdbcValue);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * Dispatches on the value's runtime class, and the result is limited to the types that
	 * checkSQLType allows.
	 */
	public static Object convert2StandardSQLType(Object value, Syntax syntax)
	{
		Object sqlTypeObject = null;

		if (value instanceof Oid)
		{
			sqlTypeObject = ((Oid) value).toString();
		} else if (value instanceof IpAddress)
		{
			sqlTypeObject = ((IpAddress) value).getHostAddress();
		} else if (value instanceof Counter)
		{
			sqlTypeObject = ((Counter) value).longValue();
		} else if (value instanceof Gauge)
		{
			sqlTypeObject = ((Gauge) value).longValue();
		} else if (value instanceof TimeTicks)
		{
			sqlTypeObject = ((TimeTicks) value).longValue();
		} else if (value instanceof Integer32)
		{
			// When the syntax maps to BOOLEAN, 1 becomes true and any other number becomes false;
			// otherwise the int value is returned.
			sqlTypeObject = getSQLType(syntax) == java.sql.Types.BOOLEAN
					? (Object) value.equals(Integer32.valueOf(1)) : Integer.valueOf(((Integer32) value).getValue());
		} else if (value instanceof Counter64)
		{
			sqlTypeObject = new BigDecimal(((Counter64) value).getValue());
		} else if (value instanceof NoSuchObject || value instanceof NoSuchInstance || value instanceof ASN1Null)
		{
			sqlTypeObject = null;
		} else if (value instanceof String)
		{
			sqlTypeObject = value.toString();
		} else if (syntax instanceof ExtSyntax && value instanceof OctetString)
		{
			sqlTypeObject = ((OctetString) value).toDisplayString();
		} else if (getSQLType(syntax) == java.sql.Types.VARCHAR && value instanceof OctetString)
		{
			sqlTypeObject = syntax.convertAsn1Object2String((OctetString) value, Syntax.Format.displayHintAndEnumFormat, Converter.NONE_CONVERTER);
		} else if (value instanceof OctetString)
		{
			sqlTypeObject = ((OctetString) value).getBytes();
		} else
		{
			throw new UnsupportedOperationException("Not supported yet, type: " + value.getClass().getName());
		}

		checkSQLType(sqlTypeObject);

		return sqlTypeObject;
	}

	/**
	 * Joins the update fragments of each pair with commas, and adds a comma only when the text
	 * built so far is not empty.
	 */
	public static String toUpdateString(List<Pair> l)
	{
		String ret = "";

		for (Pair v : l)
		{
			if (!ret.isEmpty())
			{
				ret += ",";
			}

			ret += v.toUpdateString();
		}

		return ret;
	}

	/**
	 * Builds "(a,b) values (1,"x")" with names and literals in list order; an empty list gives "()
	 * values ()".
	 */
	public static String toInsertString(List<Pair> l)
	{
		String ret = "(";

		for (int i = 0; i < l.size(); i++)
		{
			if (i > 0)
			{
				ret += ",";
			}

			ret += l.get(i).getName();
		}

		ret += ") values (";

		for (int i = 0; i < l.size(); i++)
		{
			if (i > 0)
			{
				ret += ",";
			}

			ret += convertToSQLparseableValue(l.get(i).getValue());
		}

		ret += ")";

		return ret;
	}

	/**
	 * Does the same mapping as toValidSQLVarName, but on plain text.
	 */
	public static String convertToSQLIdentifier(String id)
	{
		return id.replace("-", "_").replace("::", ".");
	}

	/**
	 * Maps back toward ObjectName form, so "A_MIB.ifIndex" becomes "A-MIB::ifIndex". Underscores
	 * that were in the name before the forward mapping also become hyphens.
	 */
	static String convert2ObjectName(String id)
	{
		return id.replace("_", "-").replace(".", "::");
	}

	static String getTableNameWithoutNamespace(String tableName)
	{
		// With a dot, the text after the first dot is returned ("A.b.c" gives "b.c"); without one,
		// the ObjectName's own name is used.
		return tableName.contains(".")
				? tableName.substring(tableName.indexOf(".") + 1) : new ObjectName(tableName).getName();
	}

	/**
	 * Allows String, Integer, BigDecimal, Long, byte[], Boolean and null, and throws
	 * RuntimeException for any other type.
	 */
	static void checkSQLType(Object sqlTypeObject)
	{
		if (!(sqlTypeObject instanceof String))
		{
			if (!(sqlTypeObject instanceof Integer))
			{
				if (!(sqlTypeObject instanceof BigDecimal))
				{
					if (!(sqlTypeObject instanceof Long))
					{
						if (!(sqlTypeObject instanceof byte[]))
						{
							if (sqlTypeObject != null)
							{
								if (!(sqlTypeObject instanceof Boolean))
								{
									throw new RuntimeException("unsupported type: " + sqlTypeObject.getClass());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, padding a single digit with a leading zero; an
	 * empty array gives "0", so the literal is x0.
	 */
	private static String toUnsignedByteArrayString(byte[] ba)
	{
		String s = "";

		for (byte b : ba)
		{
			String bs = Integer.toHexString(b & 0xff);
			s += bs.length() == 1 ? "0" : "";
			s += bs;
		}

		if (s.isEmpty())
		{
			s += "0";
		}

		return s;
	}

	/**
	 * Bit 0 goes to the high bit of byte 0. For example, bits {0, 9} give length 10 and two bytes,
	 * 0x80 and 0x40. Clear bits above the highest set bit are not written, because length() stops
	 * there.
	 */
	private static byte[] toByteArray(BitSet bits)
	{
		final int byteLength = (bits.length() + 7) / 8;
		byte[] bytes = new byte[byteLength];

		for (int i = 0; i < bits.length(); i++)
		{
			if (bits.get(i))
			{
				final int bytePos = (i / 8);
				final int bitPos = (7 - (i % 8));
				final int value = bytes[bytePos] | (1 << bitPos);

				bytes[bytePos] = (byte) value;
			}
		}

		return bytes;
	}

	public static List<SelectStmt> removeDependencies(MibConnection connection, final List<SelectStmt> selectStmts, final Map<String, ObjectName[]> capabilityMap, final RPNEvaluator evaluator) throws SQLSyntaxErrorException
	{
		final List<SelectStmt> returnList = new ArrayList<SelectStmt>();

		for (SelectStmt select : selectStmts)
		{
			// All statements are normalized before any of them is pruned.
			new Normalizer(connection.getMib(), connection.getMibDataResource()).checkAndNormalizeSelectStmt(select);
		}

		// Each select is pruned, then dropped completely if its own from table is disabled by a
		// capability.
		selectStmts.forEach(select -> {
			modifySelect(select, capabilityMap, evaluator);
			if (!isRemoved(capabilityMap, select.getFrom().getObjectName(), evaluator))
			{
				returnList.add(select);
			}
		});

		return returnList;
	}

	/**
	 * For every disabled table, the left joins and unions on that table are removed. After that,
	 * Attribute columns whose fully qualified name is disabled are left out, while other column
	 * kinds are always kept.
	 */
	private static void modifySelect(final SelectStmt select, final Map<String, ObjectName[]> capabilityMap, final RPNEvaluator evaluator)
	{
		select.getTables().stream().forEach(tableName -> {
			if (isRemoved(capabilityMap, tableName.getObjectName(), evaluator))
			{
				for (SelectStmt.LeftJoin lf : select.getLeftJoin())
				{
					if (lf.getName().equals(tableName))
					{
						select.removeLeftJoin(lf);
					}
				}

				for (Iterator<SelectStmt.Union> it = select.getUnionList().iterator(); it.hasNext();)
				{
					SelectStmt.Union u = it.next();

					if (u.getSelectStmt().getFrom().equals(tableName))
					{
						select.removeUnion(u);
						it.remove();
					}
				}

			}
		});

		List<Column> newColumns = new ArrayList<Column>();
		select.getColumns().forEach(column -> {
			if (column instanceof Attribute)
			{
				if (!isRemoved(capabilityMap, ((Attribute)column).getFullyQualifiedName(), evaluator))
				{
					newColumns.add(column);
				}
			} else
			{
				newColumns.add(column);
			}
		});
		select.setColumns(newColumns.toArray(new Column[0]));
	}

	/**
	 * The first capability entry that lists the name decides the result: the name is removed when
	 * that entry's expression is not true. Names that no entry lists are never removed.
	 */
	private static boolean isRemoved(final Map<String, ObjectName[]> capabilityMap, final ObjectName tableName, final RPNEvaluator evaluator)
	{
		for (Map.Entry<String, ObjectName[]> entry : capabilityMap.entrySet())
		{
			if (Arrays.asList(entry.getValue()).contains(tableName))
			{
				return !evaluator.isTrue(entry.getKey());
			}
		}

		return false;
	}

	public static String convertToSQLparseableValue(PortList portList, int length)
	{
		// The port list is turned into an octet string of the given length, and its bytes are
		// rendered as a hex literal.
		return SQLUtils.convertToSQLparseableValue(portList.toOctetString(length).getBytes());
	}

	/**
	 * Compares the result sets pairwise by position. Different row counts mean different. Within
	 * rows, only writable columns not on blackList are compared, and byte arrays are compared by
	 * content. Other values differ only when b's value is non-null and unequal, so a null in b
	 * never counts as a change.
	 */
	public static boolean isDifferent(List<NavigableResultSet> a, List<NavigableResultSet> b, List<String> blackList)
	{
		try
		{
			int j = 0;

			for (NavigableResultSet resultSet1 : a)
			{
				int i = 0;
				NavigableResultSet resultSet2 = b.get(j);

				if (resultSet1.getEntryList().size() == resultSet2.getEntryList().size())
				{
					for (NavigableResultSet.Entry e : resultSet1.getEntryList())
					{
						NavigableResultSet.Entry e2 = resultSet2.getEntryList().get(i);

						// A null row on either side ends the comparison with false.
						if (e != null && e2 != null)
						{
							for (String s : e.keySet())
							{
								if (!blackList.contains(s) && resultSet1.getMetaData().isWritable(s))
								{
									if (e.getObject(s) instanceof byte[])
									{
										if (!Arrays.equals(e.getObject(s, byte[].class), e2.getObject(s, byte[].class)))
										{
											return true;
										}
									} else if (e2.getObject(s) != null && !e2.getObject(s).equals(e.getObject(s)))
									{
										return true;
									}
								}
							}

							i++;
						} else
						{
							return false;
						}
					}
				} else
				{
					return true;
				}

				j++;
			}
		} catch(IllegalArgumentException | SQLException ex)
		{
			return false;
		}

		return false;
	}
}
