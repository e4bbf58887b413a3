package hmi.network.http.tunnel;

import hmi.dom.base.ParseException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The answer to an SNMP over HTTP login: whether access is allowed, for whom and to which device.
 */
public final class ConnectionInfo
{
    private static final String EL_ROOT = "ConnectionInfo";
    private static final String EL_ACCESS = "access";
    private static final String EL_DEVICE_TYPE = "deviceType";
    private static final String EL_DEVICE_VERSION = "deviceVersion";
    private static final String EL_USERNAME = "username";
    private static final String EL_ACCESS_LEVEL = "accessLevel";
    private static final String EL_SECURITY_LEVEL = "securityLevel";
    private static final String EL_PASSWORD_CHANGE = "passwordChange";

    private final XmlDocHelper docHelper;
    private final boolean accessAllowed;
    private final String deviceType;
    private final String deviceVersion;
    private String username;
    private int accessLevel;
    private String securityLevel;
    private boolean passwordChange;

    private ConnectionInfo(XmlDocHelper docHelper, boolean accessAllowed, String deviceType, String deviceVersion)
    {
        this.docHelper = docHelper;
        this.accessAllowed = accessAllowed;
        this.deviceType = deviceType;
        this.deviceVersion = deviceVersion;
    }

    /**
     * @param docHelper the xml helper
     * @param deviceType the device type
     * @param deviceVersion the device software version
     * @param username the user that logged in
     * @param accessLevel the access level of the user
     * @param securityLevel the SNMP security level of the session
     * @param passwordChange whether the user must change the password
     * @return the answer that allows access
     */
    public static ConnectionInfo createAccessAllowed(XmlDocHelper docHelper, String deviceType, String deviceVersion, String username,
            int accessLevel, SNMP_FRAMEWORK_MIB.SnmpSecurityLevel securityLevel, boolean passwordChange)
    {
        ConnectionInfo info = new ConnectionInfo(docHelper, true, deviceType, deviceVersion);
        info.username = username;
        info.accessLevel = accessLevel;
        info.securityLevel = securityLevel.name();
        info.passwordChange = passwordChange;
        return info;
    }

    /**
     * @param docHelper the xml helper
     * @param deviceType the device type
     * @param deviceVersion the device software version
     * @return the answer that denies access
     */
    public static ConnectionInfo createAccessNotAllowed(XmlDocHelper docHelper, String deviceType, String deviceVersion)
    {
        return new ConnectionInfo(docHelper, false, deviceType, deviceVersion);
    }

    /**
     * @param docHelper the xml helper
     * @param content the xml built by {@link #build()}
     * @return the received answer
     * @throws ParseException if the content is no connection info
     */
    public static ConnectionInfo parseHttpContent(XmlDocHelper docHelper, String content) throws ParseException
    {
        Element root = docHelper.parseDocument(content).getDocumentElement();
        if (!EL_ROOT.equals(root.getNodeName()))
        {
            throw new ParseException(new IllegalArgumentException("No " + EL_ROOT + ": " + root.getNodeName()));
        }
        ConnectionInfo info = new ConnectionInfo(docHelper, Boolean.parseBoolean(getText(root, EL_ACCESS)), getText(root, EL_DEVICE_TYPE),
                getText(root, EL_DEVICE_VERSION));
        info.username = getText(root, EL_USERNAME);
        return info;
    }

    /**
     * @return the xml of this answer
     */
    public String build()
    {
        Document doc = docHelper.createDocument();
        Element root = doc.createElement(EL_ROOT);
        doc.appendChild(root);
        addText(doc, root, EL_ACCESS, Boolean.toString(accessAllowed));
        addText(doc, root, EL_DEVICE_TYPE, deviceType);
        addText(doc, root, EL_DEVICE_VERSION, deviceVersion);
        if (accessAllowed)
        {
            addText(doc, root, EL_USERNAME, username);
            addText(doc, root, EL_ACCESS_LEVEL, Integer.toString(accessLevel));
            addText(doc, root, EL_SECURITY_LEVEL, securityLevel);
            addText(doc, root, EL_PASSWORD_CHANGE, Boolean.toString(passwordChange));
        }
        return docHelper.transformToString(doc);
    }

    public boolean isAccessAllowed()
    {
        return accessAllowed;
    }

    public String getUsername()
    {
        return username;
    }

    private static void addText(Document doc, Element parent, String name, String text)
    {
        Element e = doc.createElement(name);
        e.setTextContent(text);
        parent.appendChild(e);
    }

    private static String getText(Element parent, String name)
    {
        NodeList l = parent.getElementsByTagName(name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
