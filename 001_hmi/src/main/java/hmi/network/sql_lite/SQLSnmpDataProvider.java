/*
 * Runs SQL-style statements against SNMP agents by loading and writing MibTables through the
 * shared ClientChannel, using the inherited mib for schema lookups. A query gathers the attributes
 * it needs per table, then QueryCB refreshes each table in turn before building result sets. DML
 * statements run one after another through SingleDmlCB. Update and delete first refresh a table,
 * filter its rows locally by the WHERE clause, and then write each matching row in turn, each
 * write starting from the previous write's success callback. Insert writes a single new row.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.table.snmp.SnmpDataProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data provider for SNMP. Create a table cache containing all tables
 * required to perform the request (Query/Insert/Update/Delete). Then perform
 * the operation against this cache and finally write the data back if needed.
 */
class SQLSnmpDataProvider extends SQLDataProviderAdapter {
	private final static Logger LOGGER = Logger.getLogger(SQLConstants.SNMP_LOGGER_NAME);

	private final ClientChannel channel;
	private final Map propInfo;

	SQLSnmpDataProvider(ClientChannel channel, Map propInfo) throws IOException {
		this.channel = channel;
		this.propInfo = propInfo;
	}

	/**
	 * Returns the first table whose parent attribute name equals name when namespaces are ignored,
	 * or null when none matches.
	 */
	private MibTable getTable(List<MibTable> tableList, ObjectName name) {
		for (MibTable table : tableList) {
			ObjectName parentName = new ObjectName(table.getParentAttribute()
					.getName(), table.getParentAttribute().getNamespace());
			if (parentName.equalsIgnoreNamespace(name)) {
				return table;
			}
		}
		return null;
	}

	@Override
	public void setQueryTimeout(int seconds) {

	}

	@Override
	public void executeQuery(List<SelectStmt> selectStmtList,
			MibStatement.SelectCB cb) throws Exception {
		// The TreeMap is keyed by table name, so statements reading the same table share one
		// RequestData, and tables are refreshed in key order.
		Map<ObjectName, RequestData> requestMap = new TreeMap<ObjectName, RequestData>();

		for (SelectStmt selectStmt : selectStmtList) {
			SQLDataProviderAdapter.createSingleQueryRequest(mib, selectStmt,
					requestMap);
		}
		// Each requested table gets its own MibTable and its own SnmpDataProvider on the same
		// channel.
		List<MibTable> tableList = new ArrayList<MibTable>();
		for (ObjectName name : requestMap.keySet()) {
			MibTable t = new MibTable(mib, name);
			t.setDataProvider(new SnmpDataProvider(channel, propInfo, t));
			tableList.add(t);
		}
		Iterator<MibTable> it = tableList.iterator();
		TableAsyncCallback tCallBack = new QueryCB(cb, it, tableList,
				requestMap, selectStmtList);
		// Only the first refresh is started here; QueryCB starts the rest. With no requested
		// tables, next() throws NoSuchElementException.
		it.next().refresh(tCallBack);
	}

	private void executeDelete(DeleteFromStmt deleteStmt, MibStatement.DmlCB cb)
			throws Exception {
		// The delete table loads the index columns, the row status column and every WHERE
		// variable, so the filter can be evaluated locally and each match destroyed through its
		// row status.
		ObjectType parent = mib.getObjectType(deleteStmt
				.getTableName());
		String rowStatusAttributeName = parent.getRowStatusAttribute().getName();

		List<String> attributeList = new ArrayList<String>(
				parent.getIndexList());
		attributeList.add(rowStatusAttributeName);

		// Variables already listed are skipped, so each attribute is requested only once.
		for (String requiredRPNVar : SQLUtils.getVars(deleteStmt.getWhere())) {
			if (!attributeList.contains(requiredRPNVar)) {
				attributeList.add(requiredRPNVar);
			}
		}

		MibTable table = new MibTable(mib, deleteStmt.getTableName(),
				attributeList.toArray(new String[attributeList.size()]));
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		table.refresh(new RefreshDeleteCB(cb, table, deleteStmt,
				rowStatusAttributeName));
	}

	private void executeInsert(InsertIntoStmt insertStmt, MibStatement.DmlCB cb)
			throws Exception {
		ObjectType parent = mib.getObjectType(insertStmt
				.getFullyQualifiedTableName());
		// The row status column is listed first and set last, after all statement values, with the
		// value the statement supplies.
		String rowStatusAttributeName = parent.getRowStatusAttribute().getName();

		List<String> attributeList = new ArrayList<String>();
		attributeList.add(rowStatusAttributeName);
		attributeList.addAll(getNames(insertStmt.getValues()));
		MibTable table = new MibTable(mib, insertStmt.getTableName(),
				attributeList.toArray(new String[attributeList.size()]));
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		MibTableEntry entry = table.createTableEntry();

		for (HasASN1ValueAndName value : insertStmt.getValues()) {
			entry.setValue(value.getName(), value.getValue());
		}
		entry.setValue(
				rowStatusAttributeName,
				Integer32.valueOf(insertStmt.getRowStatusValue()));

		// InsertCB reports exactly one affected row on success.
		entry.write(new InsertCB(cb));
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws Exception {
		// Statements run strictly in order, and the next one starts only after the previous one
		// reports success. An empty list makes next() throw NoSuchElementException.
		Iterator<DMLStmt> dmlIterator = dmlStmtList.iterator();
		MibStatement.DmlCB singleCB = new SingleDmlCB(dmlIterator, cb);
		executeDML(dmlIterator.next(), singleCB);
	}

	private void executeDML(DMLStmt dmlStmt, MibStatement.DmlCB cb) throws Exception {
		if (dmlStmt instanceof UpdateStmt) {
			executeUpdate((UpdateStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof InsertIntoStmt) {
			executeInsert((InsertIntoStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof DeleteFromStmt) {
			executeDelete((DeleteFromStmt) dmlStmt, cb);
		}
	}

	/**
	 * Builds two tables. The read table holds the index columns, the SET columns and the WHERE
	 * variables. The write table holds only the index and SET columns, so a write sends just
	 * those.
	 */
	private void executeUpdate(UpdateStmt updateStmt, MibStatement.DmlCB cb)
			throws Exception {
		Set<String> attributeList = new HashSet<String>();
		MibAttribute attr = mib.getMibAttribute(updateStmt
				.getFullyQualifiedTableName());
		if (attr instanceof ObjectType) {
			ObjectType parent = (ObjectType) attr;
			attributeList.addAll(parent.getIndexList());
			// An augmenting table also needs the index columns of the table it augments.
			if (parent.getAugments() != null) {
				attributeList.addAll(parent.getAugmentedIndexList());
			}
		}
		for (HasASN1ValueAndName value : updateStmt.getValues()) {
			attributeList.add(value.getName());
		}
		// writeTable's columns are fixed here, before the WHERE variables are added, so columns
		// used only for filtering are never written back.
		MibTable writeTable = new MibTable(mib, updateStmt.getTableName(),
				attributeList.toArray(new String[attributeList.size()]));

		attributeList.addAll(updateStmt.getWhere().getRequiredVariables());
		MibTable table = new MibTable(mib, updateStmt.getTableName(),
				attributeList.toArray(new String[attributeList.size()]));
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		writeTable.setDataProvider(new SnmpDataProvider(channel, propInfo,
				writeTable));
		table.refresh(new UpdateCB(cb, table, updateStmt, writeTable));
	}

	private Collection<String> getNames(HasASN1ValueAndName[] values) {
		List<String> l = new ArrayList<String>(values.length);
		for (HasASN1ValueAndName value : values) {
			l.add(value.getName());
		}
		return l;
	}

	@Override
	public void close(final AsyncCallback cb) {
		channel.close(cb);
	}

	/**
	 * Passes failures through and turns a successful write into an update count of 1.
	 */
	private static class InsertCB implements TableAsyncCallback {
		private final MibStatement.DmlCB cb;

		public InsertCB(MibStatement.DmlCB cb) {
			this.cb = cb;
		}

		@Override
		public void onFailure(Exception caught) {
			this.cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			LOGGER.finest("");
			cb.onOk(1);
		}
	}

	/**
	 * Runs after the read table is refreshed. It filters the rows and writes them one at a time,
	 * and updateCount holds the number of writes started.
	 */
	private class UpdateCB implements TableAsyncCallback {
		private final MibStatement.DmlCB cb;
		private final MibTable table;
		private final UpdateStmt updateStmt;
		private final MibTable writeTable;
		private int updateCount;

		public UpdateCB(MibStatement.DmlCB cb, MibTable table, UpdateStmt updateStmt,
				MibTable writeTable) {
			this.cb = cb;
			this.table = table;
			this.updateStmt = updateStmt;
			this.writeTable = writeTable;
		}

		@Override
		public void onFailure(Exception caught) {
			this.cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			List<MibTableEntry> l = table.getEntryList(new RPNCharacteristic(
					updateStmt.getWhere()));
			Iterator<MibTableEntry> it = l.iterator();
			TableAsyncCallback writeCB = new UpdateWriteCB(it);
			writeEntry(it, writeCB);
		}

		/**
		 * Each successful write calls back into this method until the iterator is exhausted.
		 * Example: with 3 matching rows there are 3 writes and then onOk(3). With none, onOk(0) is
		 * reported at once.
		 */
		private void writeEntry(Iterator<MibTableEntry> it,
				TableAsyncCallback writeCB)
				throws AttributeNotDefinedException {
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				// The write row reuses the matched row's index, so the values land on the same row
				// in the agent.
				MibTableEntry writeEntry = writeTable.createEntry(entry
						.getIndex());
				for (HasASN1ValueAndName value : updateStmt.getValues()) {
					writeEntry.setValue(value.getName(), value.getValue());
				}
				updateCount++;
				writeEntry.write(writeCB);
			} else {
				cb.onOk(updateCount);
			}
		}

		/**
		 * Shares the outer iterator, so each success advances to the next matched row.
		 */
		private class UpdateWriteCB implements TableAsyncCallback {
			private final Iterator<MibTableEntry> it;

			public UpdateWriteCB(Iterator<MibTableEntry> it) {
				this.it = it;
			}

			@Override
			public void onFailure(Exception caught) {
				cb.onFailure(caught);
			}

			@Override
			public void onSuccess() {
				writeEntry(it, this);
			}
		}
	}

	/**
	 * Chains the statements. Only the last statement's count reaches the outer callback. Example:
	 * an insert followed by an update of 2 rows reports 2.
	 */
	private class SingleDmlCB implements MibStatement.DmlCB {
		private final Iterator<DMLStmt> dmlIterator;
		private final MibStatement.DmlCB cb;

		public SingleDmlCB(Iterator<DMLStmt> dmlIterator, MibStatement.DmlCB cb) {
			this.dmlIterator = dmlIterator;
			this.cb = cb;
		}

		@Override
		public void onOk(Integer... updateCount) {
			LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
			if (dmlIterator.hasNext()) {
				try {
					// An exception thrown while starting the next statement goes straight to the
					// outer callback instead of through callOnFailure.
					executeDML(dmlIterator.next(), this);
				} catch (Exception ex) {
					cb.onFailure(ex);
				}
			} else {
				cb.onOk(updateCount[0]);
			}
		}

		@Override
		public void onFailure(Exception e) {
			SQLSnmpDataProvider.this.callOnFailure(e, cb);
		}
	}

	/**
	 * onSuccess follows each completed DESTROY write. It counts that write, then destroys the next
	 * row. Example: for 2 matches, RefreshDeleteCB writes the first row, the count becomes 1 and
	 * the second row is written, then the count becomes 2 and onOk(2) is reported.
	 */
	private static class WriteDeleteCB implements TableAsyncCallback {
		private final MibStatement.DmlCB cb;
		private final Iterator<MibTableEntry> it;
		private final String rowStatusAttributeName;
		private int deleteCount;

		public WriteDeleteCB(MibStatement.DmlCB cb, Iterator<MibTableEntry> it, String rowStatusAttributeName) {
			this.cb = cb;
			this.it = it;
			this.rowStatusAttributeName = rowStatusAttributeName;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			// each call follows a written entry
			deleteCount++;
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				entry.setValue(
						rowStatusAttributeName,
						Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
				entry.write(this);
			} else {
				cb.onOk(deleteCount);
			}
		}
	}

	/**
	 * After the refresh it filters rows by WHERE and starts the first DESTROY write. If nothing
	 * matches it reports 0 without writing.
	 */
	private static class RefreshDeleteCB implements TableAsyncCallback {
		private final MibStatement.DmlCB cb;
		private final MibTable table;
		private final DeleteFromStmt deleteStmt;
		private final String rowStatusAttributeName;

		public RefreshDeleteCB(MibStatement.DmlCB cb, MibTable table,
				DeleteFromStmt deleteStmt, String rowStatusAttributeName) {
			this.cb = cb;
			this.table = table;
			this.deleteStmt = deleteStmt;
			this.rowStatusAttributeName = rowStatusAttributeName;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			List<MibTableEntry> l = table.getEntryList(new RPNCharacteristic(
					deleteStmt.getWhere()));

			Iterator<MibTableEntry> it = l.iterator();
			TableAsyncCallback writeCB = new WriteDeleteCB(cb, it, rowStatusAttributeName);
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				entry.setValue(
						rowStatusAttributeName,
						Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
				entry.write(writeCB);
			} else {
				cb.onOk(0);
			}
		}
	}

	/**
	 * Refreshes the remaining tables one per callback. After the last one it builds the results
	 * from the loaded data.
	 */
	private class QueryCB implements TableAsyncCallback {
		private final MibStatement.SelectCB cb;
		private final Iterator<MibTable> it;
		private final List<MibTable> tableList;
		private final Map<ObjectName, RequestData> requestMap;
		private final List<SelectStmt> selectStmtList;

		public QueryCB(MibStatement.SelectCB cb, Iterator<MibTable> it,
				List<MibTable> tableList,
				Map<ObjectName, RequestData> requestMap,
				List<SelectStmt> selectStmtList) {
			this.cb = cb;
			this.it = it;
			this.tableList = tableList;
			this.requestMap = requestMap;
			this.selectStmtList = selectStmtList;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			if (it.hasNext()) {
				it.next().refresh(this);
			} else {
				if (LOGGER.isLoggable(Level.FINE)) {
					for (MibTable table : tableList) {
						LOGGER.fine("Table: " + table.getName());
						LOGGER.fine(table.toString());
					}
				}
				try {
					for (ObjectName name : requestMap.keySet()) {
						MibTable table = getTable(tableList, name);
						RequestData requestData = requestMap.get(name);
						// Rebuilds a SELECT holding only the attributes collected for this table,
						// normalizes it, and reads that table's result set into the shared
						// RequestData.
						SelectStmt select = new SelectStmt(
								requestData.attributeList
										.toArray(new ObjectName[0]))
								.from(name.getFullyQualifiedName());

						new Normalizer(mib).checkAndNormalizeSelectStmt(select);

						requestData.resultSet = getResultSet(table, select
								.getAttributesForBaseTable());
					}
					List<NavigableResultSet> l = new ArrayList<NavigableResultSet>();
					// Each original statement is evaluated against the filled requestMap, so the
					// results come back in the order of selectStmtList.
					for (SelectStmt selectStmt : selectStmtList) {
						l.add(evaluateSingleQueryResponse(mib, selectStmt, null,
								requestMap));
					}
					cb.onOk(l);
				} catch (SQLException ex) {
					cb.onFailure(ex);
				}
			}
		}
	}
}
