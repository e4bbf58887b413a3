/*
 * Translates SQL select, update, insert and delete statements into NETCONF-style XML rpc
 * documents, sends them as HTTP tunnel messages to "/mops_data" over a ClientChannel, and turns
 * the replies into result sets or update counts. Each outgoing and incoming document is checked
 * against "/xsd/mops.xsd", and a reply is matched to its request through the message-id that
 * writeHeader takes from a static counter. Queries collect the requested attributes per table in a
 * map that the reply later fills with result sets. Writes whose WHERE clause names an exact index
 * are sent as one indexed request; other writes first run a query, filter the rows locally, then
 * send one indexed request per row, each started from the previous callback. A list of writes goes
 * out either as one combined request or one statement at a time, chosen by a property.
 */
package hmi.network.sql_lite;

import static hmi.network.mops.MopsUtils.addElement;
import static hmi.network.mops.MopsUtils.addMopsElement;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.base.asn1.RPNExpression.Parameter.ASN1Parameter;
import hmi.network.base.asn1.RPNExpression.RPNToken;
import hmi.network.base.asn1.RPNExpression.Variable;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibException;
import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC.RowStatus;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.mops.MopsElementUtils;
import hmi.network.sql_lite.AbstractStmt.Value;
import hmi.network.sql_lite.MibStatement.DmlCB;
import hmi.network.sql_lite.MibStatement.SelectCB;
import hmi.network.sql_lite.NavigableResultSet.Entry;
import hmi.network.sql_lite.NavigableResultSetImpl.EntryImpl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Errors found while building or validating a request are thrown from the calling method; errors
 * found in a reply, or reported by the channel, reach the caller only through the callback it
 * passed in.
 */
class SQLMopsDataProvider extends SQLDataProviderAdapter
{
	
	private final ClientChannel connection;
	private final XmlDocHelper xmlHelper;
	private static final Logger LOGGER = Logger.getLogger(SQLConstants.MOPS_LOGGER_NAME);
	/**
	 * Used both when writing element names through MopsElementUtils and when reading names and
	 * error codes back with getTo; replacing it through setNameMapper affects only requests built
	 * and replies parsed afterwards.
	 */
	private NameMapper nameMapper = new NameMapper();
	/**
	 * Shared by every instance of this class: writeHeader reads the current value as the request's
	 * message-id and then increments it.
	 */
	static int MESSAGE_ID = 0;
	/**
	 * The trailing quote is part of the marker, so the index just past it is the first character
	 * of the encoding name.
	 */
	private static final String STRING_ENCODING ="encoding=\"";

	SQLMopsDataProvider(ClientChannel connection, XmlDocHelper xmlDocHelper) {
		this.connection = connection;
		this.xmlHelper = xmlDocHelper;
	}

	@Override
	public void setQueryTimeout(int seconds) {
		// The channel takes milliseconds, so 30 seconds becomes 30000.
		connection.setReadTimeout(seconds*1000);
	}

	@Override
	public void executeQuery(final List<SelectStmt> selectList, final SelectCB callback) throws Exception {
		// Filled with one RequestData per table while the request is built, then given result sets
		// when the reply arrives; the same map instance is captured by the callback below.
		final Map<ObjectName, RequestData> requestMap = new TreeMap<>();
		final NetconfRequest xmlRequest = createQueryRequest(selectList, requestMap);
		String data = xmlHelper.transformToString(xmlRequest.getDocument());
		// A ValidateException here is thrown straight to the caller, before anything is sent.
		xmlHelper.validate(data, "/xsd/mops.xsd");
		LOGGER.fine("Send: "+data);
		HttpTunnelMessage msg = createMessage(data);
		connection.sendRequest(msg, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				try {
					String received = convertXMLByte2String(response.getText());
					LOGGER.fine("Received: "+received);
					xmlHelper.validate(received, "/xsd/mops.xsd");
					// Checks the message-id and attaches a result set to every RequestData; it
					// throws if a requested table is missing from the reply.
					transferToInternalData(received, requestMap, xmlRequest);
					List<NavigableResultSet> l = new ArrayList<>();
					for (SelectStmt selectStmt : selectList) {
						// Each statement's result is built from the shared map, so the list handed
						// to onOk has one result set per statement in the order of selectList.
						l.add(evaluateSingleQueryResponse(mib, selectStmt, null, requestMap));
					}
					callback.onOk(l);
				} catch (Exception e) {
					callback.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception) {
				callOnFailure(exception, callback);
			}
		});
	}
	
	// Decodes as UTF-8 first, then again with the encoding declared in the XML header, if any
	private String convertXMLByte2String(byte[] xmlData)  {
        String xmlString = new String(xmlData, Charset.forName("UTF-8"));
        // A reply without an XML declaration makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        String header = xmlString.substring(xmlString.indexOf("<?xml"), xmlString.indexOf("?>"));
        int indexEncodingParameter = header.indexOf(STRING_ENCODING);
        if (indexEncodingParameter != -1)
        {
            // Example: for the header <?xml version="1.0" encoding="ISO-8859-1" the name runs from
            // just after encoding=" to the next quote, giving "ISO-8859-1", and the raw bytes are
            // decoded again with that charset.
            int indexEncoding = indexEncodingParameter + STRING_ENCODING.length();
            String encoding = header.substring(indexEncoding, header.indexOf("\"", indexEncoding));
            xmlString = new String(xmlData, Charset.forName(encoding));
        }
        return xmlString;
    }

	/**
	 * All statements are gathered into one request, so a list of selects costs a single round
	 * trip.
	 */
	protected NetconfRequest createQueryRequest(List<SelectStmt> selectList, Map<ObjectName, RequestData> requestMap) {
		for (SelectStmt selectStmt : selectList) {
			createSingleQueryRequest(mib, selectStmt,requestMap);
		}
		return transformToMopRequest(requestMap);
	}

	private NetconfRequest transformToMopRequest(Map<ObjectName, RequestData> requestMap) {
		Document doc = xmlHelper.createDocument();
		MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
		NetconfRequest netconfHeader = writeHeader(doc, false);
		Element mibElement = null;
		String currentMibNamespace = null;
		for (ObjectName name:requestMap.keySet()) {
			RequestData requestData = requestMap.get(name);
			Set<ObjectName> attributeList = requestData.attributeList;
			// A new MIB element is opened for the first key and whenever the namespace differs
			// from the previous key's; for keys A:t1, A:t2, B:t3 this gives two MIB elements, the
			// first holding Node elements t1 and t2.
			if (mibElement == null || currentMibNamespace != null && !currentMibNamespace.equals(name.getNamespace())) {
				mibElement = u.createMib(name.getNamespace(), netconfHeader.getElement());				
			}
			currentMibNamespace = name.getNamespace();
			Element tableRef = u.createNode(name.getName(), mibElement);
			for (ObjectName attributeName:attributeList) {
				// One get element per requested attribute inside the table's Node element.
				u.createGet(attributeName, tableRef);
			}
		}
		// Rewraps the whole document with the header's message-id, so getDocument can be used on
		// the returned object while the header object holds only the MIBData element.
		return new NetconfRequest(doc, netconfHeader.messageId);
	}

	/**
	 * Exactly one "ok" element in the reply means success and reports updateCount; otherwise the
	 * reply is searched for the first Attribute carrying an error, and its details are turned into
	 * a failure.
	 */
	private void evaluateDMLResponse(Integer updateCount, String received, DmlCB cb, NetconfRequest request) throws ParseException {
		Document doc = xmlHelper.parseDocument(received);
		NodeList rpcReply = doc.getElementsByTagName("rpc-reply");
		NodeList nl = doc.getDocumentElement().getElementsByTagName("ok");
		// Zero or several "ok" elements both fall through to the error branch.
		if (nl.getLength() == 1) {
			String messageId = ((Element)rpcReply.item(0)).getAttribute("message-id");
			if (messageId.equals(Integer.toString(request.messageId))) {
				cb.onOk(updateCount);
			} else
				cb.onFailure(new SQLException("NetConf MessageID does not match"));
		} else {
			String messageId = ((Element)rpcReply.item(0)).getAttribute("message-id");
			if (messageId.equals(Integer.toString(request.messageId))) {
				Element attribute;
				 // nl is reused for the Attribute elements; it is reassigned again below, which is
				 // why the outer loop is left with break after the first errored Attribute.
				 nl = doc.getDocumentElement().getElementsByTagName("Attribute");
				 boolean cbCalled = false;
				for (int i=0; i<nl.getLength(); i++) {
					attribute = (Element)nl.item(i);
					Attr errorAttr = attribute.getAttributeNode("error");
					if (errorAttr != null)	{
						// Each extendedErrorHandling element that has a path attribute produces
						// its own onFailure call.
						nl = doc.getDocumentElement().getElementsByTagName("extendedErrorHandling");
						for (i=0;i<nl.getLength();i++) {
							attribute = (Element)nl.item(i);
							Attr pathAttr = attribute.getAttributeNode("path");
							if (pathAttr != null) {
								SQLExtendedErrorException extendedEx;
								String msg;
								String[] parameter = getChildContent(attribute.getChildNodes());
								try {
									// The attribute's description is used as a MessageFormat
									// pattern with the child texts as arguments; for a description
									// "Value {0} out of range", children ["42"] and error
									// "wrongValue" the message is "Value 42 out of range:
									// (wrongValue)".
									msg = MessageFormat.format(resolveToAttribute(pathAttr.getValue()).getFormatedDescription(), (Object[])parameter);
								} catch (MibException ex) {
									msg = "no details available";
								}
								extendedEx = new SQLExtendedErrorException(msg + ": ("+errorAttr.getValue()+")", "", VendorCodeError.Error.EXTENDED_ERROR.getCode());
								extendedEx.setAttributeName(pathAttr.getValue());
								extendedEx.setParameter(parameter);
								cb.onFailure(extendedEx);
								cbCalled = true;
							}
						}
						// Without an extended element carrying a path, the failure only holds the
						// raw error value.
						if (!cbCalled) {
							callOnFailure(new SQLException(errorAttr.getValue()), cb);
							cbCalled = true;
						}
						break;
					}
				}
				// Reached when the reply has neither a single "ok" nor any Attribute with an error
				// attribute.
				if (!cbCalled) {
					callOnFailure(new SQLException("unexpected response"), cb);
				}
			} else
				cb.onFailure(new SQLException("NetConf MessageID does not match"));
		}
	}

	/**
	 * Same evaluation as evaluateDMLResponse, but success reports one count per statement sent in
	 * the combined request.
	 */
	private void evaluateAllDMLResponse(Integer updates, String received, DmlCB cb, NetconfRequest request) throws ParseException {
		Document doc = xmlHelper.parseDocument(received);
		NodeList rpcReply = doc.getElementsByTagName("rpc-reply");
		NodeList nl = doc.getDocumentElement().getElementsByTagName("ok");
		if (nl.getLength() == 1) {
			String messageId = ((Element)rpcReply.item(0)).getAttribute("message-id");
			if (messageId.equals(Integer.toString(request.messageId))) {
				// Each statement is counted as one processed row; for three statements onOk
				// receives [1, 1, 1].
				Integer[] processed = new Integer[updates];
				Arrays.fill(processed, Integer.valueOf(1));
				cb.onOk(processed);
			}
			else
				cb.onFailure(new SQLException("NetConf MessageID does not match"));
		} else {
			String messageId = ((Element)rpcReply.item(0)).getAttribute("message-id");
			if (messageId.equals(Integer.toString(request.messageId))) {
				Element attribute;
				 nl = doc.getDocumentElement().getElementsByTagName("Attribute");
				 boolean cbCalled = false;
				for (int i=0; i<nl.getLength(); i++) {
					attribute = (Element)nl.item(i);
					Attr errorAttr = attribute.getAttributeNode("error");
					if (errorAttr != null)	{
						nl = doc.getDocumentElement().getElementsByTagName("extendedErrorHandling");
						for (i=0;i<nl.getLength();i++) {
							attribute = (Element)nl.item(i);
							Attr pathAttr = attribute.getAttributeNode("path");
							if (pathAttr != null) {
								SQLExtendedErrorException extendedEx;
								String msg;
								String[] parameter = getChildContent(attribute.getChildNodes());
								try {
									msg = MessageFormat.format(resolveToAttribute(pathAttr.getValue()).getFormatedDescription(), (Object[])parameter);
								} catch (MibException ex) {
									msg = "no details available";
								}
								extendedEx = new SQLExtendedErrorException(msg + ": ("+errorAttr.getValue()+")", "", VendorCodeError.Error.EXTENDED_ERROR.getCode());
								extendedEx.setAttributeName(pathAttr.getValue());
								extendedEx.setParameter(parameter);
								cb.onFailure(extendedEx);
								cbCalled = true;
							}
						}
						if (!cbCalled) {
							callOnFailure(new SQLException(errorAttr.getValue()), cb);
							cbCalled = true;
						}
						break;
					}
				}
				if (!cbCalled) {
					callOnFailure(new SQLException("unexpected response"), cb);
				}
			} else
				cb.onFailure(new SQLException("NetConf MessageID does not match"));
		}
	}
	
	/**
	 * Only element children are kept, so whitespace text nodes do not shift the positions used as
	 * MessageFormat arguments {0}, {1} and so on.
	 */
	private static String[] getChildContent(NodeList node) {
		ArrayList<String> l = new ArrayList<>();
		for (int i=0;i<node.getLength();i++) {
			if (node.item(i) instanceof Element) {
				Element e = (Element)node.item(i);
				l.add(e.getTextContent());
			}
		}
		return l.toArray(new String[l.size()]);
	}

	private void transferToInternalData(String data, Map<ObjectName, RequestData> requestMap, NetconfRequest request) throws ParseException, SQLException {
		Document doc = xmlHelper.parseDocument(data);
		NodeList rpcReply = doc.getElementsByTagName("rpc-reply");
		// The message-id is checked before any data is taken over, so a reply to a different
		// request leaves the map untouched.
		String messageId = ((Element)rpcReply.item(0)).getAttribute("message-id");
		if (!messageId.equals(Integer.toString(request.messageId)))
			throw new SQLException("NetConf MessageID does not match");
		// getElementsByTagName matches MIB elements at any depth below the root, while only direct
		// children of each MIB named "Node" are read.
		NodeList mibList = doc.getDocumentElement().getElementsByTagName("MIB");
		for (int mibIt=0;mibIt<mibList.getLength();mibIt++) {
			Element mibElement = (Element)mibList.item(mibIt);
			NodeList nodeList = mibElement.getChildNodes();
			for(int nodeIterator=0; nodeIterator<nodeList.getLength();nodeIterator++) {
				org.w3c.dom.Node nodeEl = nodeList.item(nodeIterator);
				if (nodeEl instanceof Element) {
					Element nodeElement = (Element)nodeEl;
					if (nodeElement.getTagName().equals("Node")) {
						// The key is built from the mapped node and MIB names and must equal the
						// ObjectName used while building the request, or the node is ignored.
						ObjectName name = new ObjectName(nameMapper.getTo(getNamedAttributeValue(nodeElement,"name")),nameMapper.getTo(getNamedAttributeValue(mibElement,"name")));
						RequestData requestData = requestMap.get(name);
						if (requestData != null) {
							// A select over the requested attributes is built and normalized so
							// the result set gets the same base-table columns the request asked
							// for.
							SelectStmt select = new SelectStmt(requestData.attributeList.toArray(new Object[0])).from(name.getFullyQualifiedName());
							new Normalizer(mib).checkAndNormalizeSelectStmt(select);
							requestData.resultSet = new NavigableResultSetImpl(mib, select.getAttributesForBaseTable());
							NodeList entryList = nodeElement.getElementsByTagName("Entry");
							for (int i=0;i<entryList.getLength();i++) {
								// Entries are created by the result set itself, filled from the
								// XML, then added in document order.
								EntryImpl entry = requestData.resultSet.buildEntry();
								transferEntry((Element)entryList.item(i), entry);
								requestData.resultSet.add(entry);
							}
						}
					}
				}
			}
		}
		// Every requested table must have appeared in the reply; the first one without a result
		// set is reported by name.
		for (Map.Entry<ObjectName, RequestData> entry : requestMap.entrySet()) {
			if (entry.getValue().resultSet == null) {
				throw new SQLException("Table not found: "+entry.getKey());
			}
		}
	}

	private String getNamedAttributeValue(Element e, String attributeName) {
		Attr attr = e.getAttributeNode(attributeName);
		// Returns null when the attribute is absent, whereas Element.getAttribute would return an
		// empty string; transferEntry relies on null to tell a missing error attribute apart.
		return (attr == null)?null:attr.getValue();
	}

	private void transferEntry(Element entryElement, EntryImpl tableEntry) throws SQLException {
		// Attribute elements are collected at any depth below the Entry element.
		NodeList nodeList = entryElement.getElementsByTagName("Attribute");
		for (int i=0; i<nodeList.getLength();i++) {
			Element attribute = (Element)nodeList.item(i);
			String attrName = nameMapper.getTo(getNamedAttributeValue(attribute, "name"));
			String attrValue = attribute.getTextContent();
			String error = nameMapper.getTo(getNamedAttributeValue(attribute, "error"));
			// The two known error codes become marker values in the row instead of data.
			if ("noSuchName".equals(error)) {
				tableEntry.setValue(attrName, NoSuchObject.INSTANCE);
			} else if ("noSuchInstance".equals(error)) {
				tableEntry.setValue(attrName, NoSuchInstance.INSTANCE);
			} else if (error != null) {
				// Any other error code is only logged and the attribute is left unset in the row.
				LOGGER.log(Level.WARNING, "Unknown error in attribute: "+attrName+", Error: "+error);
			} else {
				// The text content is interpreted in ASN.1 format by the result set's entry.
				tableEntry.setValue(attrName, attrValue, Syntax.Format.asn1Format);
			}
		}
	}

	/**
	 * Builds the rpc root with the NETCONF base namespace, schema location and message-id, then
	 * mibOperation with edit-config for writes or get-config with a running-config source for
	 * reads.
	 */
	private NetconfRequest writeHeader(Document doc, boolean set) {
		Element rpc = addElement(doc, doc, "rpc");
		int messageId = MESSAGE_ID;
		// The id is read before the increment, so the first request uses 0.
		MESSAGE_ID++;
		rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:ietf:params:xml:ns:netconf:base:1.0");
		rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		rpc.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "urn:x-mops:1.0 ../mops.xsd");
		rpc.setAttribute("message-id", Integer.toString(messageId));
		Element mibOp = addMopsElement(doc, rpc, "mibOperation");
		Element getConfig = addMopsElement(doc, mibOp, set?"edit-config":"get-config");
		if (!set) {
			Element source = addMopsElement(doc, getConfig, "source");
			addMopsElement(doc, source, "running-config");
		}
		Element mibData = addMopsElement(doc, getConfig, "MIBData");
		// The returned object wraps the MIBData element, where callers attach their MIB content;
		// they then wrap the document with the same message-id.
		return new NetconfRequest(mibData, messageId);
	}

	/**
	 * Puts every statement into one edit-config document, each with its own MIB and Node element;
	 * updates and deletes must address an exact index or use WHERE TRUE.
	 */
	private NetconfRequest createRequest(List<DMLStmt> stmtList) throws Exception {
		Document doc = xmlHelper.createDocument();
		NetconfRequest netconfHeader = writeHeader(doc, true);
		MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
		for (DMLStmt dmlStmt:stmtList) {
			if (dmlStmt instanceof UpdateStmt) {
				String tableName = ((UpdateStmt)dmlStmt).getFullyQualifiedTableName();
				createUpdateRequest(resolveToIndexAttributesOfOneRequest(tableName, ((UpdateStmt)dmlStmt).getWhere()), u, netconfHeader.getElement(), (UpdateStmt)dmlStmt);
			} else if (dmlStmt instanceof InsertIntoStmt) {
				createInsertIntoRequest((InsertIntoStmt)dmlStmt, u, netconfHeader.getElement());
			} else if (dmlStmt instanceof DeleteFromStmt) {
				String tableName = ((DeleteFromStmt)dmlStmt).getFullyQualifiedTableName();
				createDeleteRequest((DeleteFromStmt)dmlStmt, resolveToIndexAttributesOfOneRequest(tableName, ((DeleteFromStmt)dmlStmt).getWhere()), u, netconfHeader.getElement());
			}
		}
		return new NetconfRequest(doc,netconfHeader.messageId);
	}
	
	private void createUpdateRequest(HasASN1ValueAndName[] indexValues, MopsElementUtils u, Element mibData, UpdateStmt updateStmt) {
		// The target table's namespace and name come from the mib, not from the statement text.
		MibAttribute parentAttribute = mib.getMibAttribute(updateStmt.getFullyQualifiedTableName());
		Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
		Element nodeElement = u.createNode(parentAttribute.getName(), mibElement);
		// With no index values, the Set elements go directly under Node, which is how an update
		// with WHERE TRUE is written.
		if (indexValues.length > 0) {
			Element indexElement = addMopsElement(u.getDoc(), nodeElement, "Index");
			for (HasASN1ValueAndName value: indexValues) {
				u.createAttribute(value.getName(), indexElement, value.getValue().toString());
			}
		}
		for (HasASN1ValueAndName value: updateStmt.getValues()) {
			u.createSet(value, nodeElement, value.getValue().toString());
		}
	}

	/**
	 * Index columns go into the Index element and every other value becomes a Set, followed by a
	 * Set on the row status attribute carrying the statement's row status value.
	 */
	private void createInsertIntoRequest(InsertIntoStmt insertStatement, MopsElementUtils u, Element mibData) throws DOMException {
		ObjectType parentAttribute = mib.getObjectType(insertStatement.getFullyQualifiedTableName());
		Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
		Element nodeElement = u.createNode(parentAttribute.getName(), mibElement);

		// The Index element is added even when none of the values belongs to the index.
		Element indexElement = addMopsElement(u.getDoc(), nodeElement, "Index");
		for (HasASN1ValueAndName v:insertStatement.getValues()) {
			if (parentAttribute.isPartOfIndex(v.getName())) {
				u.createAttribute(v.getName(), indexElement, v.getValue().toString());
			}
		}
		for (HasASN1ValueAndName v:insertStatement.getValues()) {
			if (!parentAttribute.isPartOfIndex(v.getName())) {
				u.createSet(v, nodeElement, v.getValue().toString());
			}
		}
		Element set = addMopsElement(u.getDoc(), parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");
		set.setTextContent(insertStatement.getRowStatusValue().toString());
	}

	private NetconfRequest createInsertIntoRequest(InsertIntoStmt insertStatement) {
		Document doc = xmlHelper.createDocument();
		NetconfRequest netconfHeader = writeHeader(doc, true);
		MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
		createInsertIntoRequest(insertStatement, u, netconfHeader.getElement());
		return new NetconfRequest(u.getDoc(), netconfHeader.messageId);
	}

	private void executeDeleteWithoutFilterSupport(final DeleteFromStmt deleteStmt, final DmlCB cb) throws Exception {
		// Example: on a table indexed by ifIndex, WHERE ifIndex = 3 yields [ifIndex=3] and one
		// indexed delete, while WHERE ifIndex > 3 yields an empty array and takes the
		// select-then-delete path.
		HasASN1ValueAndName[] indexValues = resolveToIndexAttributes(deleteStmt.getTableName().getFullyQualifiedName(), deleteStmt.getWhere());
		// WHERE TRUE also uses the direct path, with an empty index.
		if (indexValues.length > 0 || deleteStmt.getWhere().equals(new RPNExpression(Boolean.TRUE.toString()))) {
			executeSingleDeleteWithIndex(deleteStmt, indexValues, cb);
		} else {
			executeSingleDeleteWithoutIndex(deleteStmt, cb);
		}
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, DmlCB cb) throws Exception {
		// With empty properties the single-request flag is absent, so statements run one at a
		// time.
		executeDMLListWithoutFilterSupport(dmlStmtList, new Properties(), cb);
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, Properties properties, DmlCB cb) throws Exception {
		executeDMLListWithoutFilterSupport(dmlStmtList, properties, cb);
	}

	private void executeDMLListWithoutFilterSupport(final List<DMLStmt> dmlStatementList, Properties properties, final DmlCB cb) throws Exception {
		if (canExecuteInOneRequest(properties)) {
			executeAllUpdate(dmlStatementList, cb);
		} else {
			final Iterator<DMLStmt> dmlStmtIt = dmlStatementList.iterator();
			// Runs the statements strictly one after another: each onOk adds its count and starts
			// the next, and only after the last one is the sum handed to cb.
			DmlCB singleCB = new DmlCB() {
				Integer updateCount = 0;
				@Override
				public void onOk(Integer... updateCount) {
					// A null count is taken as 0; counts 1 and 2 end as cb.onOk(3).
					this.updateCount = this.updateCount+(updateCount[0]==null?0:updateCount[0]);
					if (dmlStmtIt.hasNext()) {
						try {
							executeSingleDML(dmlStmtIt.next(), this);
						} catch (Exception ex) {
							cb.onFailure(ex);
						}
					} else {
						cb.onOk(this.updateCount);
					}
				}

				@Override
				public void onFailure(Exception e) {
					callOnFailure(e, cb);
				}
			};
			// The first statement is started here; an empty list makes next() throw
			// NoSuchElementException.
			executeSingleDML(dmlStmtIt.next(), singleCB);
		}
	}

	private boolean canExecuteInOneRequest(Properties properties)
			throws Exception {
		// The property value must be a Boolean; a String such as "true" causes a
		// ClassCastException.
		return (Boolean)properties.getOrDefault(SQLDataProvider.PROP_SINGLE_REQUEST, false);
	}

	private void executeSingleDML(DMLStmt dmlStmt, DmlCB cb) throws Exception {
		if (dmlStmt instanceof UpdateStmt) {
			executeUpdateWithoutFilterSupport((UpdateStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof InsertIntoStmt) {
			executeInsertInto((InsertIntoStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof DeleteFromStmt) {
			executeDeleteWithoutFilterSupport((DeleteFromStmt) dmlStmt, cb);
		}
	}
	
	/**
	 * Chooses between a direct indexed update and select-then-update based on the table kind, the
	 * WHERE clause and whether the table has a row status column.
	 */
	private void executeUpdateWithoutFilterSupport(final UpdateStmt updateStmt, final DmlCB cb) throws Exception {
		HasASN1ValueAndName[] indexValues = resolveToIndexAttributes(updateStmt.getFullyQualifiedTableName(), updateStmt.getWhere());
		MibAttribute attr = mib.getMibAttribute(updateStmt.getFullyQualifiedTableName());
		// Only a non-entry attribute with a WHERE clause that is true and needs no variables skips
		// to the direct update with an empty index.
		if (attr.isEntry() || !updateStmt.getWhere().getRequiredVariables().isEmpty() || !updateStmt.getWhere().isTrue()) {
			if (indexValues.length > 0) {
				// Even with an exact index, tables with a row status go through the select path so
				// the current row status can be read and handled.
				if ((attr instanceof ObjectType) && ((ObjectType)attr).containsRowStatus()) {
					executeSingleUpdateWithoutIndex(updateStmt, cb);
				}
				else {
					executeSingleUpdateWithIndex(updateStmt, indexValues, cb);
				}
			}
			else
				executeSingleUpdateWithoutIndex(updateStmt, cb);
		}
		else {
			executeSingleUpdateWithIndex(updateStmt, new HasASN1ValueAndName[0], cb);
		}
	}

	/**
	 * Reads each index column of the table from a selected row, giving the index values for one
	 * indexed request; attributes that are not ObjectType yield an empty array.
	 */
	private HasASN1ValueAndName[] buildIndexVariables(ObjectName tableName, Entry entry) {
		MibAttribute attribute = mib.getMibAttribute(tableName);
		List<HasASN1ValueAndName> l = new ArrayList<>();
		if (attribute instanceof ObjectType) {
			ObjectType attr = (ObjectType)attribute;
			for (String s:attr.getIndexList()) {
				Object v = entry.getValue(s, null);
				l.add(new Value(s, (ASN1Class) v));
			}
		}
		return l.toArray(new HasASN1ValueAndName[0]);
	}
	
	/**
	 * Returns the index values when the WHERE clause is a pure conjunction of equalities on index
	 * columns, else an empty array.
	 */
	private HasASN1ValueAndName[] resolveToIndexAttributes(String tableName, RPNExpression rpnExpression) throws Exception {
		List<HasASN1ValueAndName> l = new ArrayList<>();
		boolean doubleDefined=false;
		MibAttribute attr = mib.getMibAttribute(tableName);
		if (attr instanceof ObjectType) {
			ObjectType parentAttribute = (ObjectType)attr;
			// If the required variables do not satisfy containsIndexAttributes, the clause cannot
			// address a single row.
			if (parentAttribute.containsIndexAttributes(rpnExpression.getRequiredVariables())) {
				LinkedList<RPNToken> rpnTokens = rpnExpression.getRPNTokens();
				// Examples on index (a, b): a = 1 AND b = 2 yields [a=1, b=2]; a > 1 hits another
				// operator and yields empty; a = 1 AND a = 2 marks doubleDefined and also yields
				// empty.
				while (!rpnTokens.isEmpty()) {
					RPNToken t = rpnTokens.poll();
					if (t instanceof Variable && !parentAttribute.isPartOfIndex(((Variable)t).getName())
							|| !(t instanceof Variable || t instanceof RPNExpression.Operator.EqualsOperator || t instanceof RPNExpression.Operator.AndOperator)) {
						return new HasASN1ValueAndName[0]; // not an exact index, the rows are selected by the where clause
					}
					if (t instanceof Variable) {
						// A Variable token is followed by its literal, so the next token is
						// consumed as its parameter.
						ASN1Parameter parameter = (ASN1Parameter)rpnTokens.poll();
						// The literal is passed through SQLUtils.autoIpAddressAndOidConversion
						// with the table's namespace before being stored.
						HasASN1ValueAndName h = SQLUtils.autoIpAddressAndOidConversion(mib, 
								new Value(((Variable)t).getName(), parameter.getValue()), 
								parentAttribute.getNamespace(), true);
						for (HasASN1ValueAndName e:l) {
							if (e.getName().equals(h.getName())) {
								doubleDefined=true;
								break;
							}
						}
						l.add(h);
					}
				}
			}
			else
				return new HasASN1ValueAndName[0];
		}
		// A column compared twice cannot name one row, so the result is treated as no exact index.
		if (doubleDefined)
			l.clear();
		return l.toArray(new HasASN1ValueAndName[0]);
	}

	// one request cannot select rows first: without an exact index it would change every row of the table
	private HasASN1ValueAndName[] resolveToIndexAttributesOfOneRequest(String tableName, RPNExpression where) throws Exception {
		HasASN1ValueAndName[] indexValues = resolveToIndexAttributes(tableName, where);
		// WHERE TRUE is allowed with no index values; any other non-index clause stops the
		// combined request before it is sent.
		if (indexValues.length == 0 && !where.equals(new RPNExpression(Boolean.TRUE.toString())))
			throw new SQLException("WHERE not on the index, not possible in a single request: "+where);
		return indexValues;
	}

	private NetconfRequest createUpdateRequest(UpdateStmt updateStmt, HasASN1ValueAndName[] indexValues) {
		Document doc = xmlHelper.createDocument();
		NetconfRequest netconfHeader = writeHeader(doc, true);
		MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
		createUpdateRequest(indexValues, u, netconfHeader.getElement(), updateStmt);
		return new NetconfRequest(doc, netconfHeader.messageId);
	}

	private void executeAllUpdate(final List<DMLStmt> dmlStatementList, final DmlCB cb) throws ValidateException, Exception {
		// Building the request can throw SQLException for a WHERE clause that is not on the index,
		// before anything is sent.
		final NetconfRequest xmlRequest = createRequest(dmlStatementList);
		String data = xmlHelper.transformToString(xmlRequest.getDocument());
		xmlHelper.validate(data, "/xsd/mops.xsd");
		LOGGER.fine("Send: "+data);
		HttpTunnelMessage msg = createMessage(data);
		connection.sendRequest(msg, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				try {
					String received = convertXMLByte2String(response.getText());
					LOGGER.fine("Received: "+received);
					xmlHelper.validate(received, "/xsd/mops.xsd");
					// The number of statements decides how many counts are reported on success.
					evaluateAllDMLResponse(dmlStatementList.size(), received, cb, xmlRequest);
				} catch (ParseException |ValidateException | IOException e) {
					cb.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception) {
				callOnFailure(exception, cb);
			}
		});
	}

	/**
	 * Holds either the whole Document or the MIBData element, together with the message-id used to
	 * match the reply; the getter that does not match the held node throws ClassCastException.
	 */
	private static class NetconfRequest {
		org.w3c.dom.Node node;
		int messageId;

		private NetconfRequest(org.w3c.dom.Node node, int messageId) {
			this.node = node;
			this.messageId = messageId;
		}
		
		Document getDocument() {
			return (Document)node;
		}
		
		Element getElement() {
			return (Element)node;
		}
	}

	private void createDeleteRequest(DeleteFromStmt deleteStmt, HasASN1ValueAndName[] indexValues, MopsElementUtils u, Element mibData) {
		ObjectType parentAttribute = mib.getObjectType(deleteStmt.getTableName());
		Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
		Element nodeElement = u.createNode(parentAttribute.getName(), mibElement);
		if (indexValues.length > 0) {
			Element indexElement = addMopsElement(u.getDoc(), nodeElement, "Index");
			for (HasASN1ValueAndName value: indexValues) {
				u.createAttribute(value.getName(), indexElement, value.getValue().toString());
			}
		}
		Element set = addMopsElement(u.getDoc(), parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");
		// A delete is written as setting the row status attribute to destroy for the given index.
		set.setTextContent(RowStatus.DESTROY.getValue().toString());
	}

	private NetconfRequest createDeleteRequest(DeleteFromStmt deleteStmt, HasASN1ValueAndName[] indexValues) {
		Document doc = xmlHelper.createDocument();
		MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
		NetconfRequest netconfHeader = writeHeader(doc, true);
		createDeleteRequest(deleteStmt, indexValues, u, netconfHeader.getElement());
		return new NetconfRequest(doc, netconfHeader.messageId);
	}

	private void executeSingleUpdateWithIndex(final UpdateStmt updateStmt, HasASN1ValueAndName[] indexValues, final DmlCB cb) throws Exception {
		final NetconfRequest xmlRequest = createUpdateRequest(updateStmt, indexValues);
		String data = xmlHelper.transformToString(xmlRequest.getDocument());
		xmlHelper.validate(data, "/xsd/mops.xsd");
		LOGGER.fine("Send: "+data);
		HttpTunnelMessage msg = createMessage(data);
		connection.sendRequest(msg, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				try {
					String received = convertXMLByte2String(response.getText());
					LOGGER.fine("Received: "+received);
					xmlHelper.validate(received, "/xsd/mops.xsd");
					// A successful indexed update reports a count of 1.
					evaluateDMLResponse(1, received, cb, xmlRequest);
				} catch (Exception e) {
					cb.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception) {
				callOnFailure(exception, cb);
			}
		});
	}

	private void executeSingleDeleteWithIndex(final DeleteFromStmt deleteStmt, HasASN1ValueAndName[] indexValues, final DmlCB cb) throws Exception {
		final NetconfRequest xmlRequest = createDeleteRequest(deleteStmt, indexValues);
		String data = xmlHelper.transformToString(xmlRequest.getDocument());
		xmlHelper.validate(data, "/xsd/mops.xsd");
		LOGGER.fine("Send: "+data);
		HttpTunnelMessage msg = createMessage(data);
		connection.sendRequest(msg, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				try {
					String received = convertXMLByte2String(response.getText());
					LOGGER.fine("Received: "+received);
					xmlHelper.validate(received, "/xsd/mops.xsd");
					evaluateDMLResponse(1, received, cb, xmlRequest);
				} catch (ParseException |ValidateException | IOException e) {
					cb.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception) {
				callOnFailure(exception, cb);
			}
		});
	}

	
	private void executeSingleUpdateWithoutIndex(final UpdateStmt updateStmt, final DmlCB cb) throws Exception {
		// The select fetches the index columns, the row status and every column the WHERE clause
		// uses, so rows can be filtered locally and addressed by index afterwards.
		SelectStmt selectStmt = generateSelectStmtFromWhere(updateStmt.getFullyQualifiedTableName(), updateStmt.getWhere(), true);
		executeQuery(Arrays.asList(selectStmt), new SelectCB() {
			
			@Override
			public void onOk(List<NavigableResultSet> result) {
				final NavigableResultSet rs = result.get(0);
				// The WHERE clause is evaluated here on the fetched rows.
				List<Entry> l = rs.getEntryList(new RPNCharacteristic(updateStmt.getWhere()));
				final Iterator<Entry> it = l.iterator();
				final DmlCB writeCB = new DmlCB() {
					int updateCount = 0;
					@Override
					public void onFailure(Exception caught) {
						cb.onFailure(caught);
					}
					@Override
					public void onOk(Integer... updateCount) {
						// Counts one per finished row and starts the next row's update.
						this.updateCount++;
						executeUpdateFromIndexResult(it, this, this.updateCount);
					}
				};
				// Starts with count 0; if no row matches, cb.onOk(0) is called at once.
				executeUpdateFromIndexResult(it, writeCB, 0);
			}

			// True only when the table has a row status, the statement does not set it, the row is
			// currently active, isWriteActiveAll is false and no attribute from getActveList is
			// being updated.
			private boolean isWriteRowStatusInactiveRequired(UpdateStmt updateStmt, Entry indexEntry) {
				boolean required = false;
				MibAttribute attribute = mib.getMibAttribute(updateStmt.getFullyQualifiedTableName());
				if (attribute instanceof ObjectType) {
					ObjectType rowStatus = ((ObjectType)attribute).getRowStatusAttribute();
					if (rowStatus != null) {
						// The row status was fetched because generateSelectStmtFromWhere was
						// called with withRowStatus set.
						Integer currentRowStatusValue = indexEntry.getObject(rowStatus.getName(), Integer.class);
						required =  !updateStmt.isValueUpdated(rowStatus.getName());
						required &= (currentRowStatusValue.equals(RowStatus.ACTIVE.getValue()));
						required &=! updateStmt.isWriteActiveAll();
						for (String active: updateStmt.getActveList()) {
							if (updateStmt.isValueUpdated(active)) {
								required = false;
								break;
							}
						}
					}
				}
				return required;
			}

			private void executeUpdateFromIndexResult(final Iterator<Entry> it,final DmlCB writeCB, int updateCount) {
				if (it.hasNext()){
					final Entry entry = it.next();
					if (isWriteRowStatusInactiveRequired(updateStmt,entry)) {//must first be set to notInService
						// The row is first set to notInService by itself, then updated with the
						// original values.
						final ObjectType rowStatus = mib.getObjectType(updateStmt.getFullyQualifiedTableName()).getRowStatusAttribute();
						UpdateStmt updateStmtWithRowStatusNotInService = new UpdateStmt(updateStmt.getFullyQualifiedTableName());
						updateStmtWithRowStatusNotInService.set(new Value(rowStatus.getName(), Integer32.valueOf(RowStatus.NOT_IN_SERVICE.getValue().intValue())));
						try {
							executeSingleUpdateWithIndex(updateStmtWithRowStatusNotInService, buildIndexVariables(updateStmt.getTableName(), entry), 
									new DmlCB() {
										@Override
										public void onOk(Integer... updateCount) {
											final UpdateStmt updateStmtWithIndex = new UpdateStmt(updateStmt.getFullyQualifiedTableName());
											// The original values are extended by one slot for
											// active; SET a = 5 becomes [a = 5, rowStatus =
											// active], returning the row to service in the same
											// request.
											HasASN1ValueAndName[] updateValues = Arrays.copyOf(updateStmt.getValues(), updateStmt.getValues().length+1);
											updateValues[updateStmt.getValues().length] = new Value(rowStatus.getName(), Integer32.valueOf(RowStatus.ACTIVE.getValue().intValue()));
											updateStmtWithIndex.set(updateValues);
											try {
												// writeCB is passed only to the second request, so a
												// row is counted once although two requests are
												// sent.
												executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry), writeCB);
											} catch (Exception ex) {
												cb.onFailure(ex);
											}
										}

										@Override
										public void onFailure(Exception ex) {
											cb.onFailure(ex);
										}
									});
						} catch (Exception ex) {
							cb.onFailure(ex);
						}
					}
					else {
						final UpdateStmt updateStmtWithIndex = new UpdateStmt(updateStmt.getFullyQualifiedTableName());
						updateStmtWithIndex.set(updateStmt.getValues());
						try {
							executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry), writeCB);
						} catch (Exception ex) {
							cb.onFailure(ex);
						}
					}
				}
				else {
					// All matching rows are written; the number of updated rows is reported.
					cb.onOk(updateCount);
				}
			}
			
			@Override
			public void onFailure(Exception ex) {
				cb.onFailure(ex);
			}
		});
	}

	private void executeSingleDeleteWithoutIndex(final DeleteFromStmt deleteStmt, final DmlCB cb) throws Exception {
		// Row status is not fetched for deletes, since no row status step is needed before
		// destroy.
		SelectStmt selectStmt = generateSelectStmtFromWhere(deleteStmt.getFullyQualifiedTableName(), deleteStmt.getWhere(), false);
		executeQuery(Arrays.asList(selectStmt), new SelectCB() {
			@Override
			public void onOk(List<NavigableResultSet> result) {
				final NavigableResultSet rs = result.get(0);
				List<Entry> l = rs.getEntryList(new RPNCharacteristic(deleteStmt.getWhere()));
				final Iterator<Entry> it = l.iterator();
				final DmlCB writeCB = new DmlCB() {
					int updateCountAll = 0;
					@Override
					public void onFailure(Exception caught) {
						cb.onFailure(caught);
					}

					@Override
					public void onOk(Integer... updateCount) {
						// Adds the count of the previous delete, which is 1 for each indexed
						// delete.
						updateCountAll+=updateCount[0];
						if (it.hasNext()) {
							try {
								Entry entry = it.next();
								DeleteFromStmt deleteStmtWithIndex = new DeleteFromStmt(deleteStmt.getTableName().getFullyQualifiedName());
								executeSingleDeleteWithIndex(deleteStmtWithIndex, buildIndexVariables(deleteStmt.getTableName(), entry), this);
							} catch (Exception e) {
								cb.onFailure(e);
							}
						}
						else {
							cb.onOk(updateCountAll);
						}
					}
				};
				try {
					// The first delete is started here; with no matching rows cb.onOk(0) is called
					// without any write request.
					if (it.hasNext()) {
						Entry entry = it.next();
						final DeleteFromStmt deleteStmtWithIndex = new DeleteFromStmt(deleteStmt.getTableName().getFullyQualifiedName());
						executeSingleDeleteWithIndex(deleteStmtWithIndex, buildIndexVariables(deleteStmt.getTableName(), entry), writeCB);
					}
					else {
						cb.onOk(0);
					}
				} catch (Exception e) {
					cb.onFailure(e);
				}
			}
			
			@Override
			public void onFailure(Exception ex) {
				cb.onFailure(ex);
			}
		});
	}

	private static HttpTunnelMessage createMessage(String data) throws IOException {
		// getBytes uses the platform default charset.
		HttpTunnelMessage msg = new HttpTunnelMessage("/mops_data", data.getBytes());
		msg.setRequestProperty("content-type", "application/xml");
		return msg;
	}
	
	private void executeInsertInto(final InsertIntoStmt stmt, final DmlCB cb) throws Exception {
		final NetconfRequest xmlRequest = createInsertIntoRequest(stmt);
		String data = xmlHelper.transformToString(xmlRequest.getDocument());
		xmlHelper.validate(data, "/xsd/mops.xsd");
		LOGGER.fine("Send: "+data);
		HttpTunnelMessage msg = createMessage(data);
		connection.sendRequest(msg, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				try {
					String received = convertXMLByte2String(response.getText());
					LOGGER.fine("Received: "+received);
					xmlHelper.validate(received, "/xsd/mops.xsd");
					// A successful insert reports a count of 1.
					evaluateDMLResponse(1, received, cb, xmlRequest);
				} catch (ParseException |ValidateException | IOException e) {
					cb.onFailure(e);
				}
			}

			@Override
			public void onError(Request request, Exception exception) {
				callOnFailure(exception, cb);
			}
		});
	}

	@Override
	public void close(AsyncCallback cb) {
		this.connection.close(cb);
	}

	private SelectStmt generateSelectStmtFromWhere(String fullyQualifiedTableName, RPNExpression where, boolean withRowStatus) throws SQLSyntaxErrorException {
		// A set avoids duplicate columns when the WHERE clause uses an index or row status column;
		// for index ifIndex, row status rs and WHERE name = 'x' the columns are ifIndex, rs and
		// name in unspecified order.
		Set<String> attributeList = new HashSet<>();
		MibAttribute attr = mib.getMibAttribute(fullyQualifiedTableName);
		if (attr instanceof ObjectType) {
			ObjectType parent = (ObjectType)attr;
			attributeList.addAll(parent.getIndexList());
			if (withRowStatus && parent.containsRowStatus()) attributeList.add(parent.getRowStatusAttribute().getName());
		}
		for (String vars:SQLUtils.getVars(where)) {
			attributeList.add(vars);
		}
		SelectStmt selectStmt = new SelectStmt(attributeList.toArray(new String[attributeList.size()])).from(fullyQualifiedTableName);
		// Normalizing here lets a bad column name fail before the query is sent.
		new Normalizer(mib).checkAndNormalizeSelectStmt(selectStmt);
		return selectStmt;
	}

	public void setNameMapper(NameMapper nameMapper) {
		this.nameMapper = nameMapper;
	}
}
