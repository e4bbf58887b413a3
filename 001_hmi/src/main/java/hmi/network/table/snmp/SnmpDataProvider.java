package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.DataProvider;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a MibTable from an SNMP agent and writes its entries back, through a
 * {@link ClientChannel} such as {@link CommandRequesterChannel}. A table (a
 * conceptual row with an index) is walked column by column with get-next; the
 * scalars of a group are read with one get. An entry is written with one set.
 */
@GwtIncompatible
public class SnmpDataProvider implements DataProvider
{
	/** Key of propInfo: the community, default "public". */
	public static final String PROP_COMMUNITY = "community";

	private static final int GET = 0xA0;
	private static final int GET_NEXT = 0xA1;
	private static final int SET = 0xA3;

	private static final Logger LOGGER = Logger.getLogger("MibTable.SNMP");

	private final ClientChannel channel;
	private final Map propInfo;
	private final MibTable table;

	public SnmpDataProvider(ClientChannel channel, Map propInfo, MibTable table)
	{
		this.channel = channel;
		this.propInfo = propInfo;
		this.table = table;
	}

	/** {@inheritDoc} */
	@Override
	public void refresh(TableAsyncCallback callback)
	{
		if (table.getParentAttribute().isEntry()) {
			new Walk(callback).start();
		}
		else {
			getScalars(callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void write(MibTableEntry entry, TableAsyncCallback callback)
	{
		NonTrapPDU pdu = new NonTrapPDU(SET);
		for (ObjectType attr : table.getAttributes()) {
			ASN1Class value = entry.getValue(attr.getName(), null);
			// only the row's own columns: an index column of another table is no instance of this row
			if (attr.isWriteable() && attr.getParent() == table.getParentAttribute() && !value.isExceptionClass()) {
				pdu.addVarBind(new VarBind(attr.getObjectId().concat(entry.getIndex()), value));
			}
		}
		send(pdu, callback, response -> callback.onSuccess());
	}

	private void getScalars(TableAsyncCallback callback)
	{
		List<ObjectType> columns = new ArrayList<>();
		NonTrapPDU pdu = new NonTrapPDU(GET);
		for (ObjectType attr : table.getAttributes()) {
			if (attr.isReadable()) {
				columns.add(attr);
				pdu.addVarBind(new VarBind(attr.getObjectId().concat(Oid.ZERO_OID)));
			}
		}
		send(pdu, callback, response -> {
			MibTableEntry entry = table.createTableEntry();
			for (int i = 0; i < columns.size(); i++) {
				entry.setValue(columns.get(i).getName(), response.getVarBindList().get(i).getValue());
			}
			table.addEntry(entry);
			callback.onSuccess();
		});
	}

	/**
	 * Walks the readable columns of the table that belong to its row object,
	 * all at once; the index values come from the instance part of the OIDs.
	 */
	private class Walk
	{
		private final TableAsyncCallback callback;
		/** The walked columns and the OID reached in each. */
		private final Map<ObjectType, Oid> position = new LinkedHashMap<>();
		private final Map<Oid, MibTableEntry> entries = new LinkedHashMap<>();

		Walk(TableAsyncCallback callback)
		{
			this.callback = callback;
			MibAttribute row = table.getParentAttribute();
			for (ObjectType attr : table.getAttributes()) {
				if (attr.isReadable() && attr.getParent() == row) {
					position.put(attr, attr.getObjectId());
				}
			}
		}

		void start()
		{
			if (position.isEmpty()) {
				finish();
				return;
			}
			List<ObjectType> columns = new ArrayList<>(position.keySet());
			NonTrapPDU pdu = new NonTrapPDU(GET_NEXT);
			for (ObjectType column : columns) {
				pdu.addVarBind(new VarBind(position.get(column)));
			}
			send(pdu, callback, response -> {
				for (int i = 0; i < columns.size(); i++) {
					received(columns.get(i), response.getVarBindList().get(i));
				}
				start();
			});
		}

		private void received(ObjectType column, VarBind varBind)
		{
			Oid columnOid = column.getObjectId();
			if (varBind.getValue().isExceptionClass() || !varBind.getName().beginsWith(columnOid)) {
				position.remove(column);
				return;
			}
			Oid instance = varBind.getName().subOid(columnOid.getSize());
			MibTableEntry entry = entries.get(instance);
			if (entry == null) {
				entry = table.createEntry(instance);
				entries.put(instance, entry);
			}
			entry.setValue(column.getName(), varBind.getValue());
			position.put(column, varBind.getName());
		}

		private void finish()
		{
			for (MibTableEntry entry : entries.values()) {
				table.addEntry(entry);
			}
			callback.onSuccess();
		}
	}

	private interface ResponseHandler
	{
		void handle(NonTrapPDU response) throws Exception;
	}

	/**
	 * Sends a request; an error status fails the callback, else the handler
	 * gets the response PDU.
	 */
	private void send(NonTrapPDU pdu, TableAsyncCallback callback, ResponseHandler handler)
	{
		channel.sendRequest(new SnmpMessage(createMessage(pdu), null), new RequestCallback()
		{
			@Override
			public void onResponseReceived(Request request, Response response)
			{
				try {
					NonTrapPDU received = ((SnmpMessage) response.getMibMessage()).msg.getNonTrapPDU();
					int status = received.getErrorStatus();
					if (status != 0) {
						throw new SnmpException("SNMP error: " + errorName(status) + ", index: " + received.getErrorIndex());
					}
					handler.handle(received);
				}
				catch (Exception e) {
					LOGGER.log(Level.FINE, "request failed", e);
					callback.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception)
			{
				callback.onFailure(exception);
			}
		});
	}

	private static String errorName(int status)
	{
		MibTable.SnmpErrorTag[] tags = MibTable.SnmpErrorTag.values();
		return status < tags.length ? tags[status].getName() : String.valueOf(status);
	}

	private Message createMessage(NonTrapPDU pdu)
	{
		Object community = propInfo == null ? null : propInfo.get(PROP_COMMUNITY);
		OctetString c = OctetString.valueOf(community == null ? "public" : community.toString());
		MessageV2c msg = new MessageV2c(pdu);
		msg.setCommunity(c);
		return msg;
	}
}
