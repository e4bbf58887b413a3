/*
 * Runs the same SQL-style statements against MibTables held in memory, changing their entries
 * directly. The callback methods defer the synchronous versions to the Scheduler and report
 * through the callback. Insert and delete notify handlers that the package can replace, and the
 * default handlers do nothing. Tables are looked up by their parent attribute name, ignoring
 * namespace.
 */
package hmi.network.sql_lite;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

class SQLTableDataProvider extends SQLDataProviderAdapter {
	/**
	 * deleteEntry is called for every row matched by a DELETE, before its row status is set to
	 * DESTROY and the row is removed.
	 */
	static public class OnDeleteHandler {
		public void deleteEntry(SQLTableDataProvider model, MibTableEntry entry) {

		}
	}

	void setOnDeleteEntryHandler(OnDeleteHandler onDeleteHandler) {
		this.onDeleteHandler = onDeleteHandler;
	}

	/**
	 * Called after an entry is created but before it is added to its table. CREATE_AND_GO calls
	 * newActiveEntry, and any other row status calls newInactiveEntry.
	 */
	static class OnNewEntryHandler {
		public void newInactiveEntry(SQLTableDataProvider model, MibTableEntry entry) {

		}

		public void newActiveEntry(SQLTableDataProvider model, MibTableEntry entry) {

		}
	}

	/**
	 * The tables this provider serves. The first table with a matching name wins.
	 */
	private final List<MibTable> tableList = new ArrayList<MibTable>();

	private static final Logger LOGGER = Logger.getLogger(SQLConstants.TABLE_LOGGER_NAME);

	private OnNewEntryHandler onNewEntryHandler = new OnNewEntryHandler();
	private OnDeleteHandler onDeleteHandler = new OnDeleteHandler();

	void setOnNewEntryHandler(OnNewEntryHandler onNewEntryHandler) {
		this.onNewEntryHandler = onNewEntryHandler;
	}

	SQLTableDataProvider(MibTable... tables) {
		tableList.addAll(Arrays.asList(tables));
	}

	public SQLTableDataProvider(List<MibTable> tableList) {
		this.tableList.addAll(tableList);
	}

	@Override
	public void execute(final List<DMLStmt> dmlStmtList, final MibStatement.DmlCB cb) {
		// The work runs later on the Scheduler, so the callback never fires inside this call. It
		// receives one count per statement, in statement order.
		Scheduler.get().scheduleDeferred(() -> {
			try {
				List<Integer> l = executeSync(dmlStmtList);
				cb.onOk(l.toArray(new Integer[0]));
			} catch (SQLException e) {
				cb.onFailure(e);
			}
		});
	}

	@Override
	public void executeQuery(final List<SelectStmt> selectList, final MibStatement.SelectCB cb) {
		Scheduler.get().scheduleDeferred(() -> {
			try {
				cb.onOk(executeQuerySync(selectList));
			} catch (SQLException e) {
				cb.onFailure(e);
			}
		});
	}

	@Override
	public List<Integer> executeSync(final List<DMLStmt> dmlStmtList) throws SQLException {
		// Statements of any other type add no count. Any exception thrown inside the loop is
		// turned into an SQLException by castException.
		try {
			final List<Integer> updateCount = new ArrayList<Integer>();
			dmlStmtList.forEach(dmlStmt -> {
				if (dmlStmt instanceof UpdateStmt) {
					updateCount.add(Integer.valueOf(executeUpdate(dmlStmt)));
				} else if (dmlStmt instanceof DeleteFromStmt) {
					updateCount.add(Integer.valueOf(executeDelete(dmlStmt)));
				} else if (dmlStmt instanceof InsertIntoStmt) {
					updateCount.add(Integer.valueOf(executeInsert(dmlStmt)));
				}
			});
			return updateCount;
		} catch (Exception e) {
			throw (SQLException)castException(e);
		}
	}

	@Override
	public boolean supportsSyncAccess() {
		return true;
	}

	@Override
	public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList)
			throws SQLException {
		// Statements that read the same table share one RequestData, as in the SNMP provider.
		Map<ObjectName, RequestData> requestMap = new TreeMap<ObjectName, RequestData>();
		selectList.forEach(selectStmt -> SQLDataProviderAdapter.createSingleQueryRequest(mib,
				selectStmt, requestMap));
		for (ObjectName name : requestMap.keySet()) {
			MibTable table = getTable(name);
			RequestData requestData = requestMap.get(name);
			SelectStmt select = new SelectStmt(requestData.attributeList
					.toArray(new ObjectName[0])).from(name
					.getFullyQualifiedName());
			new Normalizer(mib).checkAndNormalizeSelectStmt(select);

			// A name with no served table fails the whole query and names the missing table.
			if (table == null) {
				throw new SQLException("Table not found: "
						+ name.getFullyQualifiedName());
			}
			requestData.resultSet = getResultSet(table,
					select.getAttributesForBaseTable());
		}
		List<NavigableResultSet> l = new ArrayList<NavigableResultSet>();
		for (SelectStmt selectStmt : selectList) {
			l.add(evaluateSingleQueryResponse(mib, selectStmt, null, requestMap));
		}
		return l;
	}

	/**
	 * Builds the entry index from the statement values in index order. Example: for index (a, b)
	 * and values b=2, a=5, the index is [5, 2]. The method always returns 1.
	 */
	private int executeInsert(DMLStmt dmlStmt) throws IllegalArgumentException {
		InsertIntoStmt insertStmt = (InsertIntoStmt) dmlStmt;
		MibTable sourceTable = getTable(insertStmt
				.getFullyQualifiedTableName());
		ObjectType parent = (ObjectType) sourceTable.getParentAttribute();
		String rowStatusAttribute = parent.getRowStatusAttribute().getName();

		List<ASN1Class> l = new ArrayList<ASN1Class>();
		// the index values in the order of the table's index, whatever the order of the columns
		for (String indexName : parent.getAugments() != null ? parent.getAugmentedIndexList() : parent.getIndexList()) {
			for (HasASN1ValueAndName v : insertStmt.getValues()) {
				if (v.getName().equals(indexName))
					l.add(v.getValue());
			}
		}

		MibTableEntry entry = sourceTable.createTableEntry(l
				.toArray(new ASN1Class[0]));
		if (SNMPv2_TC.RowStatus.CREATE_AND_GO.getValue().equals(insertStmt.getRowStatusValue())) {
			onNewEntryHandler.newActiveEntry(this, entry);
		} else {
			onNewEntryHandler.newInactiveEntry(this, entry);
		}
		// The row status is set after the entry is added, then only the non-index columns are set,
		// because the index values are already part of the entry.
		sourceTable.addEntry(entry);
		entry.setValue(rowStatusAttribute,
				Integer32.valueOf(insertStmt.getRowStatusValue()));
		for (HasASN1ValueAndName v : insertStmt.getValues()) {
			if (!parent.isPartOfIndex(v.getName())) {
				entry.setValue(v.getName(), v.getValue());
			}
		}

		return 1;
	}

	/**
	 * Counts only rows whose table has a row status column. Rows in other tables still reach the
	 * delete handler but are neither removed nor counted.
	 */
	private int executeDelete(DMLStmt dmlStmt) {
		DeleteFromStmt deleteStmt = (DeleteFromStmt) dmlStmt;
		MibTable sourceTable = getTable(deleteStmt.getTableName().toString());
		int updateCount = 0;
		for (MibTableEntry entry : sourceTable.getEntryList(new RPNCharacteristic(
				deleteStmt.getWhere()))) {
			onDeleteHandler.deleteEntry(this, entry);

			ObjectType parent = (ObjectType) entry.getMibTable()
					.getParentAttribute();
			ObjectType rowStatusAttribute = parent.getRowStatusAttribute();
			// Check if we have a dynamically created table
			if (rowStatusAttribute != null) {
				entry.setValue(rowStatusAttribute.getName(),
						Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
				sourceTable.removeEntry(entry);
				updateCount++;
			}
		}

		return updateCount;
	}

	/**
	 * Every SET value is applied to each row matching the WHERE clause. Example: 4 matching rows
	 * and 2 SET columns give 8 setValue calls and a count of 4.
	 */
	private int executeUpdate(DMLStmt dmlStmt) {
		UpdateStmt updateStmt = (UpdateStmt) dmlStmt;
		MibTable sourceTable = getTable(updateStmt
				.getFullyQualifiedTableName());
		int updateCount = 0;
		for (MibTableEntry entry : sourceTable.getEntryList(new RPNCharacteristic(
				updateStmt.getWhere()))) {
			updateCount++;
			for (HasASN1ValueAndName value : updateStmt.getValues()) {
				entry.setValue(value.getName(), value.getValue());
			}
		}
		return updateCount;
	}

	private MibTable getTable(String name) {
		return getTable(new ObjectName(name));
	}

	private MibTable getTable(ObjectName name) {
		for (MibTable table : tableList) {
			ObjectName parentName = new ObjectName(table.getParentAttribute()
					.getName(), table.getParentAttribute().getNamespace());
			if (parentName.equalsIgnoreNamespace(name)) {
				return table;
			}
		}
		return null;
	}
}
