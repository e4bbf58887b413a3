/*
 * Answers NETCONF-style XML RPCs carried in a MibMessage by reading or writing entries of the
 * given MibTable list, with the Mib supplying attribute definitions and syntaxes. performRequest
 * checks the request against the MOPS schema and calls process. process runs every get-config
 * block, then every edit-config block, and passes each mib element to processMIB and each node
 * element to processNode. From there one of two methods handles the node: processExistingEntries
 * filters existing rows, or processIndexEntries addresses a single row by its index. Single values
 * go through processAttribute and setValue. The instance flag processingError is reset for each
 * request and raised by attribute-level errors; it decides whether an edit-config reply is a bare
 * ok and whether created or destroyed rows are committed.
 */
package hmi.network.mops;

import hmi.common.base.Characteristic;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.AllCharacteristic;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OidBuffer;
import hmi.network.base.asn1.RPNCharacteristic;
import hmi.network.base.asn1.RPNExpression;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.NameMapper;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.MibTableEntryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Answers MOPS (NETCONF-style) requests against a set of MIB tables. */
public final class MopsResponderModel implements CommandResponderModel {

    private static final Logger LOGGER = Logger.getLogger(MopsConstants.LOGGER_NAME);
    /**
     * Every name attribute read from the request passes through getTo before any MIB or table
     * lookup, so replacing the mapper changes which tables and attributes the requests address.
     */
    private NameMapper mapper = new NameMapper();
    private final XmlDocHelper docHelper;
    private final List<MibTable> tableList;
    private final Mib mib;
    private final List<Node> errorList = new ArrayList<Node>();
    /**
     * Request-wide error flag. performRequest resets it to false. processAttribute, setValue and
     * processIndexEntries set it on an attribute error. process and processIndexEntries read it to
     * decide the reply shape and whether rows are added or removed.
     */
    private boolean processingError = false;
    /**
     * The default handlers pass data through unchanged or do nothing, so a caller only needs to
     * replace the hooks it cares about.
     */
    private OnRequestHandler onRequestHandler = new OnRequestHandler();
    private OnNewEntryHandler onNewEntryHandler = new OnNewEntryHandler();
    private OnDeleteHandler onDeleteHandler = new OnDeleteHandler();
    /**
     * Counts calls to performRequest, including requests that are later rejected or fail.
     */
    private long requestCount = 0;

    /** @param mapper name mapper */
    public void setNameMapper(NameMapper mapper) {
        this.mapper = mapper;
    }

    /** @return name mapper */
    public NameMapper getNameMapper() {
        return mapper;
    }

    /** Hook for the raw received and sent data. */
    public static class OnRequestHandler {

        /** @param recData
         * @return recData
         */
        public String onReceived(String recData) {
            // The returned string replaces the received data and is validated afterwards, so an
            // override may rewrite the input into schema-valid form.
            return recData;
        }

        /** @param send
         * @return send
         */
        public byte[] onBeforeSend(byte[] send) {
            // Runs after the reply has passed schema validation, so changes made here are sent
            // without being checked again.
            return send;
        }
    }

    /** Hook called when a table entry is created. */
    public static class OnNewEntryHandler {

        /** @param model */
        public void newInactiveEntry(MopsResponderModel model, MibTableEntry entry) {
        }

        /** @param model */
        public void newActiveEntry(MopsResponderModel model, MibTableEntry entry) {
        }
    }

    /** Hook called when a table entry is deleted. */
    public static class OnDeleteHandler {

        /** @param model */
        public void deleteEntry(MopsResponderModel model, MibTableEntry entry) {
        }
    }

    /** Maps the MOPS and NETCONF namespaces to their prefixes. */
    static final NamespaceContext MOPS_NS_CONTEXT = new NamespaceContext() {


        /** {@inheritDoc}  */
        @Override
        public String getPrefix(String namespaceURI) {
            // A null namespace gets the NETCONF prefix, the same prefix as the NETCONF namespace
            // itself.
            if (namespaceURI == null) {
                return MopsConstants.NETCONF_PREFIX;
            } else if (namespaceURI.equals(MopsConstants.MOPS_NS)) {
                return MopsConstants.MOPS_PREFIX;
            } else if (namespaceURI.equals(MopsConstants.NETCONF_NS)) {
                return MopsConstants.NETCONF_PREFIX;
            } else {
                // Only the MOPS and NETCONF namespaces are mapped; any other URI throws instead of
                // returning null.
                throw new UnsupportedOperationException("Not supported yet, namespace <" + namespaceURI + ">");
            }
        }


        /** {@inheritDoc}  */
        @Override
        public String getNamespaceURI(String prefix) {
            // Only prefix lookup is implemented; reverse lookup and prefix enumeration both throw.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /** {@inheritDoc}  */
        @Override
        public Iterator getPrefixes(String namespaceURI) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    /**
     * @param tableList
     * @param mib
     * @param docHelper
     */
    public MopsResponderModel(List<MibTable> tableList, Mib mib, XmlDocHelper docHelper) {

        // The list is stored as passed, and getTable walks it on every lookup.
        this.tableList = tableList;
        this.docHelper = docHelper;
        this.mib = mib;
    }

    /**
     * @param onRequestHandler
     */
    public void setOnRequestHandler(OnRequestHandler onRequestHandler) {
        this.onRequestHandler = onRequestHandler;
    }

    /**
     * @param onNewEntryHandler
     */
    public void setOnNewEntryHandler(OnNewEntryHandler onNewEntryHandler) {
        this.onNewEntryHandler = onNewEntryHandler;
    }

    /**
     * @param onDeleteHandler
     */
    public void setOnDeleteHandler(OnDeleteHandler onDeleteHandler) {
        this.onDeleteHandler = onDeleteHandler;
    }

    /** @return message counter */
    public long getRequestCount() {
        return requestCount;
    }

    /**
     * Processes a request.
     *
     * @param packet
     */

    @Override
    public MibMessage performRequest(MibMessage packet) {
        // Incremented before validation and before the try block, so malformed and failing
        // requests are counted too.
        requestCount++;
        try {
            // Resets the error flag so that errors from an earlier request do not turn this reply
            // into an error reply or block row commits.
            processingError = false;
            // Decodes the bytes with the platform default charset; process encodes the reply the
            // same way.
            String recData = new String(packet.getData());
            LOGGER.fine("received: " + recData);
            recData = onRequestHandler.onReceived(recData);
            try {
                // An invalid request never reaches process. It is answered with Bad Request, and
                // the body holds the validation exception's stack trace.
                docHelper.validate(recData, MopsConstants.MOPS_SCHEMA);
            } catch (ValidateException e) {
                ByteArrayOutputStream sw = new ByteArrayOutputStream();
                PrintStream pw = new PrintStream(sw);
                e.printStackTrace(pw);
                try {
                    return new HttpTunnelMessage(HttpMessage.StatusCode.CT_BAD_REQUEST, sw.toByteArray());
                } catch (IOException ex) {
                    // If even the error response cannot be built, the caller receives null.
                    LOGGER.severe("");
                    return null;
                }
            }
            // The reply is validated against the same schema as the request. A validation failure
            // here throws to the outer catch and becomes an internal server error rather than a
            // reply.
            byte[] send = process(recData);
            String sendString = new String(send);
            LOGGER.fine("Send: " + sendString);
            docHelper.validate(sendString, MopsConstants.MOPS_SCHEMA);
            send = onRequestHandler.onBeforeSend(send);
            return new HttpTunnelMessage(send);
        } catch (Exception e) {
            // Any exception from processing, including the RuntimeException raised for undefined
            // attributes and the IllegalArgumentException from isImplied, is answered with
            // Internal Server Error and the stack trace as the body.
            LOGGER.log(Level.WARNING, "", e);
            ByteArrayOutputStream sw = new ByteArrayOutputStream();
            PrintStream pw = new PrintStream(sw);
            e.printStackTrace(pw);
            try {
                return new HttpTunnelMessage(HttpMessage.StatusCode.ST_SERV_ERR_INTERNAL_SERVER_ERROR, sw.toByteArray());
            } catch (IOException ex) {
                LOGGER.severe("");
                return null;
            }
        }
    }

    /**
     * processes a string.
     *
     * @param xmlData
     * @return ret
     */
    private byte[] process(String xmlData) throws Exception {
        LOGGER.finer("process input: " + xmlData);
        // Cleared at the start of each request; nothing shown here adds to it.
        errorList.clear();
        Document inDoc = docHelper.parseDocument(xmlData);
        Document outDoc = docHelper.createDocument();
        MopsElementUtils outUtils = new MopsElementUtils(mapper, outDoc);

        outDoc.setXmlStandalone(true);
        // Builds the rpc-reply root with NETCONF as the default namespace and an
        // xsi:schemaLocation pointing at the MOPS schema.
        Element rpcReplyElement = MopsUtils.addElement(outDoc, outDoc, MopsConstants.EL_RPCREPLY);
        rpcReplyElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", MopsConstants.NETCONF_NS);
        rpcReplyElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rpcReplyElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "urn:x-mops:1.0 ../mops.xsd");
        // Uses the first rpc element only. Its message-id is copied onto the reply so the client
        // can pair reply and request.
        Element rpcElement = (Element) inDoc.getElementsByTagName(MopsConstants.EL_RPC).item(0);
        String messageId = rpcElement.getAttribute(MopsConstants.ATTR_MESSAGEID);
        rpcReplyElement.setAttribute(MopsConstants.ATTR_MESSAGEID, messageId);

        // The mib-response element is created detached. Get-config and edit-config both write into
        // the same outMibDataElement, and the response is attached only under the conditions
        // below.
        Element mibResponseElement = outDoc.createElementNS(MopsConstants.MOPS_NS, MopsConstants.EL_MIB_RESPONSE);
        Element outMibDataElement = MopsUtils.addMopsElement(outDoc, mibResponseElement, MopsConstants.EL_MIB_DATA);

        // getElementsByTagName searches all descendants. From each get-config only its first
        // mib-data element is used, but every mib element below that is processed.
        NodeList getConfigList = inDoc.getElementsByTagName(MopsConstants.EL_GETCONFIG);
        for (int i = 0; i < getConfigList.getLength(); i++) {
            Element getConfigElement = (Element) getConfigList.item(i);
            Element mibDataElement = (Element) getConfigElement.getElementsByTagName(MopsConstants.EL_MIB_DATA).item(0);
            NodeList mibElementList = mibDataElement.getElementsByTagName(MopsConstants.EL_MIB);

            for (int j = 0; j < mibElementList.getLength(); j++) {
                Element mibElement = (Element) mibElementList.item(j);
                processMIB(outUtils, outMibDataElement, mibElement, rpcReplyElement, false);
            }
        }

        // Attached once if at least one get-config was present, whether or not it produced errors.
        if (getConfigList.getLength() > 0) {
            rpcReplyElement.appendChild(mibResponseElement);
        }


        NodeList editConfigList = inDoc.getElementsByTagName(MopsConstants.EL_EDITCONFIG);
        for (int i = 0; i < editConfigList.getLength(); i++) {
            Element editConfigElement = (Element) editConfigList.item(i);
            Element mibDataElement = (Element) editConfigElement.getElementsByTagName(MopsConstants.EL_MIB_DATA).item(0);
            NodeList mibElementList = mibDataElement.getElementsByTagName(MopsConstants.EL_MIB);

            for (int j = 0; j < mibElementList.getLength(); j++) {
                Element mibElement = (Element) mibElementList.item(j);
                processMIB(outUtils, outMibDataElement, mibElement, rpcReplyElement, true);
            }
        }

        // An edit-config reply carries the mib-response only when some attribute raised
        // processingError; otherwise it is a bare ok element. With get-config and a failing
        // edit-config together, the second appendChild moves the already attached response, so it
        // appears once. With get-config and a clean edit-config, the reply holds the mib-response
        // followed by ok.
        if (editConfigList.getLength() > 0) {
            if (processingError) {
                rpcReplyElement.appendChild(mibResponseElement);
            } else {
                MopsUtils.addElement(outDoc, rpcReplyElement, MopsConstants.EL_OK);
            }
        }

        // Serialises the reply and encodes it with the platform default charset.
        String result = docHelper.transformToString(outDoc);
        LOGGER.finer("returns :" + result);
        return result.getBytes();
    }

    /**
     * @param outUtils
     * @param outMibDataElement
     * @param mibElement
     * @param rpcReplyElement
     */
    private void processMIB(MopsElementUtils outUtils, Element outMibDataElement, Element mibElement,
            Element rpcReplyElement, boolean editConfig) throws Exception {
        // The mapped name is used both for the output element and for the isLoaded check.
        String mibName = mapper.getTo(mibElement.getAttribute(MopsConstants.ATTR_NAME));

        // The output mib element is created before the check so that an unknown MIB can be marked
        // on it.
        Element outMIBElement = outUtils.createMib(mibName, outMibDataElement);

        if (mib.isLoaded(mibName)) {

            // Collects node elements at any depth below this mib element.
            NodeList mibElementList = mibElement.getElementsByTagName(MopsConstants.EL_NODE);

            for (int i = 0; i < mibElementList.getLength(); i++) {
                Element nodeElement = (Element) mibElementList.item(i);
                String name = mapper.getTo(nodeElement.getAttribute(MopsConstants.ATTR_NAME));

                processNode(outUtils, mibName, name, outMIBElement, nodeElement, rpcReplyElement, editConfig);
            }
        } else {
            // processingError is not touched here, so this marker alone does not keep an
            // edit-config reply from being ok.
            outMIBElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
        }
    }

    /**
     * @param outUtils
     * @param mibName
     * @param name
     * @param outMIBElement
     * @param nodeElement
     * @param rpcReplyElement
     */
    private void processNode(MopsElementUtils outUtils, String mibName, String name, Element outMIBElement,
            Element nodeElement, Element rpcReplyElement, boolean editConfig) throws Exception {
        // Created first so that an unknown node can be marked on it.
        Element tableElement = outUtils.createNode(name, outMIBElement);

        MibAttribute parentAttribute = mib.getMibAttribute(new ObjectName(name, mibName));

        if (parentAttribute != null) {

            // Both lists are collected. processExistingEntries uses one or the other depending on
            // editConfig, while processIndexEntries uses only the set list.
            NodeList mibElementListGet = nodeElement.getElementsByTagName(MopsConstants.EL_GET);
            NodeList mibElementListSet = nodeElement.getElementsByTagName(MopsConstants.EL_SET);

            // Tables are matched by the mapped node name. If none matches, the node element stays
            // empty and carries no error.
            MibTable table = getTable(name);
            if (table != null) {
                NodeList indexList = nodeElement.getElementsByTagName(MopsConstants.EL_INDEX);
                if (indexList.getLength() == 0) {
                    // no index given: work on the existing entries
                    Characteristic<RPNExpression.SourceChainSource> characteristic = null;
                    NodeList upnFilterList = nodeElement.getElementsByTagName(MopsConstants.EL_RPN_FILTER);
                    // Exactly one rpn filter element selects rows by its RPN expression. Zero
                    // filters, or more than one, select all rows.
                    if (upnFilterList.getLength() == 1) {
                        Element upnFilterElement = (Element) upnFilterList.item(0);
                        characteristic = new RPNCharacteristic(upnFilterElement.getAttribute(MopsConstants.ATTR_RPN));
                    } else {
                        characteristic = new AllCharacteristic();
                    }
                    processExistingEntries(
                            table,
                            characteristic,
                            outUtils,
                            tableElement,
                            editConfig,
                            mibElementListSet,
                            parentAttribute,
                            mibName,
                            rpcReplyElement,
                            mibElementListGet);
                } else {
                    // index given: address or create a single entry
                    processIndexEntries(outUtils, tableElement, table, parentAttribute, nodeElement, mibElementListSet);
                }
            }
        } else {
            // Marks the node as unknown without setting processingError.
            tableElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
        }
    }

    /**
     * @param table
     * @param characteristic
     * @param outUtils
     * @param tableElement
     * @param editConfig
     * @param mibElementListSet
     * @param parentAttribute
     * @param mibName
     * @param rpcReplyElement
     * @param mibElementListGet
     * @throws DOMException
     */
    private void processExistingEntries(MibTable table, Characteristic<RPNExpression.SourceChainSource> characteristic,
            MopsElementUtils outUtils, Element tableElement, boolean editConfig, NodeList mibElementListSet,
            MibAttribute parentAttribute, String mibName, Element rpcReplyElement, NodeList mibElementListGet)
            throws DOMException {
        // One output entry element is added for each row that matches the characteristic,
        // including a row that is removed by a destroy below.
        for (MibTableEntry entry : table.getEntryList(characteristic)) {
            Element entryElement = MopsUtils.addMopsElement(outUtils.getDoc(), tableElement, MopsConstants.EL_ENTRY);

            if (editConfig) {
                for (int i = 0; i < mibElementListSet.getLength(); i++) {
                    Element attributeElement = (Element) mibElementListSet.item(i);

                    String attributeName = mapper.getTo(attributeElement.getAttribute(MopsConstants.ATTR_NAME));
                    // The row-status destroy check needs an ObjectType parent. For any other
                    // parent type, every set element is applied as a plain value.
                    if (parentAttribute instanceof ObjectType) {
                        ObjectType ot = (ObjectType) parentAttribute;
                        // A destroy request calls the delete hook before removing the row, then
                        // breaks, so set elements after it are not applied to the removed row.
                        if (isDeleteRequest(ot, attributeName, attributeElement)) {
                            onDeleteHandler.deleteEntry(this, entry);
                            table.removeEntry(entry);
                            break;
                        } else {
                            processAttribute(
                                outUtils,
                                mibName,
                                parentAttribute,
                                entryElement,
                                attributeElement,
                                entry,
                                rpcReplyElement,
                                editConfig);
                        }
                    } else {
                        processAttribute(outUtils, mibName, parentAttribute, entryElement, attributeElement, entry, rpcReplyElement, editConfig);
                    }
                }
            } else {
                // Read mode uses the get elements only and never changes the table.
                for (int i = 0; i < mibElementListGet.getLength(); i++) {
                    Element attributeElement = (Element) mibElementListGet.item(i);
                    processAttribute(outUtils, mibName, parentAttribute, entryElement, attributeElement, entry, rpcReplyElement, editConfig);
                }
            }
        }
    }

    /**
     * @param ot
     * @param attributeName
     * @param attributeElement
     * @return true if the attribute sets the row status to createAndGo
     * @throws DOMException
     */
    private static boolean isCreateAndGoRequest(ObjectType ot, String attributeName, Element attributeElement)
            throws DOMException {
        // True only when the table has a row-status column, the request names that column, and the
        // element text equals the createAndGo value's string form exactly. Surrounding whitespace
        // makes it false.
        ObjectType rowStatus = ot.getRowStatusAttribute();
        boolean isRequest = false;
        if (rowStatus != null) {
            isRequest = rowStatus.getName().equals(attributeName)
                    && attributeElement.getTextContent()
                            .equals(SNMPv2_TC.RowStatus.CREATE_AND_GO.getValue().toString());
        }
        return isRequest;
    }

    /**
     * @param nodeEntry
     * @param attributeName
     * @param attributeElement
     * @return true if the attribute sets the row status to createAndWait
     * @throws DOMException
     */
    private static boolean isCreateAndWaitRequest(ObjectType nodeEntry, String attributeName, Element attributeElement)
            throws DOMException {
        // Same test as isCreateAndGoRequest, but against the createAndWait value.
        ObjectType rowStatus = nodeEntry.getRowStatusAttribute();
        boolean isRequest = false;
        if (rowStatus != null) {
            isRequest = rowStatus.getName().equals(attributeName) && attributeElement.getTextContent()
                    .equals(SNMPv2_TC.RowStatus.CREATE_AND_WAIT.getValue().toString());
        }
        return isRequest;
    }

    /**
     * @param nodeEntry
     * @param attributeName
     * @param attributeElement
     * @return true if the attribute sets the row status to destroy
     */
    private static boolean isDeleteRequest(ObjectType nodeEntry, String attributeName, Element attributeElement) {
        // Same test against the destroy value. processExistingEntries and processIndexEntries both
        // use it to decide whether to remove a row.
        ObjectType rowStatus = nodeEntry.getRowStatusAttribute();
        boolean isRequest = false;
        if (rowStatus != null) {
            isRequest = rowStatus.getName().equals(attributeName)
                    && attributeElement.getTextContent().equals(SNMPv2_TC.RowStatus.DESTROY.getValue().toString());
        }
        return isRequest;
    }


    /**
     * Processes one attribute.
     * @param outElement
     * @param attributeElement
     * @param entry
     */
    private void processAttribute(MopsElementUtils outUtils, String mibName, MibAttribute parentAttribute,
            Element outElement, Element attributeElement, MibTableEntry entry, Element rpcReplyElement, boolean set) {
        String name = mapper.getTo(attributeElement.getAttribute(MopsConstants.ATTR_NAME));

        // The output attribute is created before any checks so that every error below can be
        // attached to it.
        Element outAttributeElement = outUtils.createAttribute(name, outElement, "");
        ObjectType mibAttributeElement = parentAttribute.getChild(name);
        // If the name is not a direct child, the parent's MIB definition is searched. A
        // MissingNamespaceException leaves the result null, which ends in no-such-name.
        if ((mibAttributeElement == null) && (parentAttribute instanceof ObjectType)) {
            // not a child by name, try to resolve it in the MIB definition
            ObjectType parentAttributeObjectType = (ObjectType) parentAttribute;
            MibDefinition mibDef = parentAttributeObjectType.getMIBDefintion();
            try {
                mibAttributeElement = mibDef.resolveObjectType(name);
            } catch (MissingNamespaceException e) {
            }
        }

        if (mibAttributeElement != null) {
            // A known attribute that is not an accessible child of this parent is reported like an
            // unknown name and raises processingError.
            if (!parentAttribute.isAccessibleChild(mibAttributeElement)) {
                outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
                processingError = true;
            } else {
                try {
                    boolean hasUseDisplayHint = attributeElement.hasAttribute("useDisplayHint");
                    boolean useDisplayHint = false;
                    if (hasUseDisplayHint) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case. The
                        // request's attribute text is echoed unchanged onto the output element.
                        useDisplayHint = Boolean.parseBoolean(attributeElement.getAttribute("useDisplayHint"));
                        outAttributeElement.setAttribute(
                            "useDisplayHint",
                            attributeElement.getAttribute("useDisplayHint"));

                    }


                    if (set) {
                        // Write mode: the element text is parsed in ASN.1 format, and conversion
                        // errors become error attributes through setValue.
                        setValue(entry, name, attributeElement.getTextContent(), outAttributeElement,
                                outUtils.getDoc());
                    } else {
                        ASN1Class value = entry.getValue(name, null);
                        // In read mode a missing object and a missing instance get different error
                        // markers. Neither sets processingError.
                        if (value instanceof NoSuchObject) {
                            outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
                        } else if (value instanceof NoSuchInstance) {
                            outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_INSTANCE);
                        } else {
                            // With useDisplayHint the value is rendered using display hints and
                            // enum names; otherwise in plain ASN.1 format.
                            outAttributeElement.setTextContent(mibAttributeElement.getSyntax().convertAsn1Object2String(value, useDisplayHint ? Syntax.Format.displayHintAndEnumFormat : Syntax.Format.asn1Format, null));
                        }
                    }
                } catch (AttributeNotDefinedException e) {
                    // Wrapped unchecked, so it reaches performRequest and produces an internal
                    // server error instead of an error attribute.
                    throw new RuntimeException("unexpected AttributeNotDefinedException: ", e);
                } catch (NotConvertableException e) {
                    // A value that cannot be converted is marked invalidValue and raises
                    // processingError.
                    outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, MibTable.ErrorTag.invalidValue.getName());
                    processingError = true;
                }
            }
        } else {
            outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
            processingError = true;
        }
    }

    /**
     *
     * @param name
     * @return the table with this name, or null
     */
    public MibTable getTable(String name) {
        // Linear search with an exact name match; the first table with that name wins, and null is
        // returned if none matches.
        for (MibTable table : tableList) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    /**
     *
     * @param parentAttribute
     * @param indexAttributeName
     * @return whether the index element is IMPLIED
     */
    private boolean isImplied(ObjectType parentAttribute, String indexAttributeName) {
        // An augmenting table uses its base table's index, so the lookup recurses into the
        // augmented row type in the same namespace.
        if (parentAttribute.getAugments() != null) {
            return isImplied(
                mib.resolveObjectType(
                    new ObjectName(parentAttribute.getAugments(), parentAttribute.getNamespace())
                ),
                indexAttributeName
            );
        }

        for (ObjectType.IndexElement iA : parentAttribute.getIndexElementList()) {
            if (iA.getName().equals(indexAttributeName)) {
                return iA.isImplied();
            }
        }

        // The name is not part of the index. The exception propagates through processIndexEntries
        // and becomes an internal server error.
        throw new IllegalArgumentException();
    }

    /**
     * @param outUtils
     * @param tableElement
     * @param sourceTable
     * @param parentAttribute
     * @param nodeElement
     * @param mibElementListSet
     * @throws NotConvertableException
     */
    private void processIndexEntries(MopsElementUtils outUtils, Element tableElement, MibTable sourceTable,
            MibAttribute parentAttribute, Element nodeElement, NodeList mibElementListSet)
            throws NotConvertableException {
        // Exactly one output entry element is produced for the addressed row.
        Element entryElement = MopsUtils.addMopsElement(outUtils.getDoc(), tableElement, MopsConstants.EL_ENTRY);

        // Only the first index element is read. The order of its attribute elements sets the order
        // of the index components in the OID.
        Element indexElement = (Element) nodeElement.getElementsByTagName(MopsConstants.EL_INDEX).item(0);
        NodeList attributeList = indexElement.getElementsByTagName(MopsConstants.EL_ATTRIBUTE);
        ASN1Class[] index = new ASN1Class[attributeList.getLength()];
        OidBuffer oid = new OidBuffer();
        for (int i = 0; i < attributeList.getLength(); i++) {
            Element attributeElement = (Element) attributeList.item(i);
            String attributeName = mapper.getTo(attributeElement.getAttribute(MopsConstants.ATTR_NAME));

            // Each index value is parsed with the syntax of its own attribute, resolved in the
            // parent's namespace.
            Syntax syntax = mib.resolveObjectType(parentAttribute.getNamespace(), attributeName).getSyntax();
            index[i] = syntax.convertString2ASN1Object(attributeElement.getTextContent(), Syntax.Format.asn1Format, null);

            // toOid receives true when the index element is not IMPLIED. Each converted component
            // is appended to the OID used for the row lookup.
            oid.add(index[i].toOid(!isImplied((ObjectType) parentAttribute, attributeName)));

            // Echoes each index attribute name into the output entry element.
            MopsUtils.addMopsElement(outUtils.getDoc(), attributeName, entryElement, MopsConstants.EL_ATTRIBUTE);
        }

        MibTableEntry entry;

        try {
            // A lookup failure creates a new row from the converted index values. That row is
            // added to the table only by a createAndWait or createAndGo set element below;
            // otherwise values are written to a row that stays outside the table.
            entry = sourceTable.getFirstEntry(new MibTable.IndexCharacteristic(oid.getOid()));
        } catch (MibTableEntryException ex) {
            entry = sourceTable.createTableEntry(index);
        }


        // Assumes the parent is an ObjectType. Without a row-status column, outAttributeElement is
        // null and the row-status branches below never match.
        ObjectType rowStatus = ((ObjectType) parentAttribute).getRowStatusAttribute();
        Element outAttributeElement = rowStatus == null ? null : outUtils.createAttribute(rowStatus.getName(), entryElement, "");


        for (int i = 0; i < mibElementListSet.getLength(); i++) {
            Element attributeElement = (Element) mibElementListSet.item(i);
            String attributeName = mapper.getTo(attributeElement.getAttribute(MopsConstants.ATTR_NAME));
            String value = attributeElement.getTextContent();

            // createAndWait calls the inactive-entry hook, then writes NOT_READY through setValue.
            // The row is added only if no attribute error has occurred anywhere in the request so
            // far, because processingError is request-wide.
            if (isCreateAndWaitRequest((ObjectType) parentAttribute, attributeName, attributeElement)) {
                onNewEntryHandler.newInactiveEntry(this, entry);
                setValue(
                    entry,
                    rowStatus.getName(),
                    SNMPv2_TC.RowStatus.NOT_READY.getValue().toString(),
                    outAttributeElement,
                    outUtils.getDoc());
                if (!processingError) {
                    sourceTable.addEntry(entry);
                }
            } else if (isCreateAndGoRequest((ObjectType) parentAttribute, attributeName, attributeElement)) {
                onNewEntryHandler.newActiveEntry(this, entry);
                // createAndGo writes ACTIVE directly as an Integer32, bypassing setValue's error
                // reporting, and adds the row whatever processingError holds.
                entry.setValue(rowStatus.getName(), Integer32.valueOf(SNMPv2_TC.RowStatus.ACTIVE.getValue().intValue()));
                sourceTable.addEntry(entry);

            } else if (isDeleteRequest((ObjectType) parentAttribute, attributeName, attributeElement)) {
                // The delete hook runs before the row-status value is written. The row is removed
                // by its index only if no error has been flagged, and only then does the loop
                // stop.
                onDeleteHandler.deleteEntry(this, entry);
                setValue(entry, attributeName, value, outAttributeElement, outUtils.getDoc());
                if (!processingError) {
                    sourceTable.removeEntry(entry.getIndex());
                    break;
                }
            } else {
                // Any other set element must name an accessible child of the row. Otherwise it
                // gets its own output attribute marked no-such-name.
                ObjectType attributeType = resolveChildAttribute(parentAttribute, attributeName);
                if ((attributeType == null) || !parentAttribute.isAccessibleChild(attributeType)) {
                    Element errorElement = outUtils.createAttribute(attributeName, entryElement, "");
                    errorElement.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
                    processingError = true;
                } else {
                    setValue(entry, attributeName, value, outUtils.createAttribute(attributeName, entryElement, ""), outUtils.getDoc());
                }
            }
        }
    }

    /**
     * @param parentAttribute
     * @param name
     * @return the child attribute with this name, or null
     */
    private static ObjectType resolveChildAttribute(MibAttribute parentAttribute, String name) {
        // Tries a direct child first, then the parent's MIB definition. A missing namespace yields
        // null rather than an exception.
        ObjectType child = parentAttribute.getChild(name);
        if ((child == null) && (parentAttribute instanceof ObjectType)) {
            MibDefinition mibDef = ((ObjectType) parentAttribute).getMIBDefintion();
            try {
                child = mibDef.resolveObjectType(name);
            } catch (MissingNamespaceException e) {
            }
        }
        return child;
    }

    /**
     * @param entry
     * @param varName
     * @param value
     * @param outAttributeElement
     * @param outDoc
     */
    private void setValue(MibTableEntry entry, String varName, String value, Element outAttributeElement,
            Document outDoc) throws DOMException, IllegalArgumentException, NotConvertableException {
        try {
            // The text is always parsed in ASN.1 format, never with display hints. A
            // NotConvertableException or IllegalArgumentException passes to the caller unchanged.
            entry.setValue(varName, value, Syntax.Format.asn1Format);
        } catch (MibTableEntry.InvalidValueException v) {

            // The row's error tag is copied onto the output attribute.
            outAttributeElement.setAttribute(MopsConstants.ATTR_ERROR, v.errorTag.getName());


            // When an extended error name is present, an extended error element is added with that
            // name as its path attribute and one parameter child per exception parameter, in
            // order.
            if (v.extendErrorName != null) {
                Element extendedErrorElement = MopsUtils.addMopsElement(
                    outDoc,
                    v.extendErrorName,
                    outAttributeElement,
                    MopsConstants.EL_EXTENDED_ERROR_HANDLING,
                    MopsConstants.ATTR_PATH);
                for (String parameter : v.parameter) {
                    Element extendedErrorElementParameter = MopsUtils.addMopsElement(outDoc,
                            extendedErrorElement,
                            MopsConstants.EL_PARAMETER);
                    extendedErrorElementParameter.setTextContent(parameter);
                }
            }
            // Any rejected value marks the request, which turns an edit-config reply into a
            // mib-response and blocks later createAndWait and destroy commits.
            processingError = true;
        }
    }

}
