/*
 * Creates and reads the XML bodies of a MOPS login and its response, a password change request,
 * and a password change and its result. Builders add a root element in the MOPS namespace, add one
 * child per value and serialize through the given XmlDocHelper; only buildLogin also validates its
 * output against the auth schema. Each parser validates the text against that schema first, then
 * checks the root's local name and reads child texts by namespace and local name. The result
 * classes are created only by the parsers.
 */
package hmi.network.mops;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds and parses the bodies of the MOPS login, password change and their responses. Both ends use this class; the shapes are
 * defined by {@link MopsConstants#MOPS_AUTH_SCHEMA}.
 */
public final class MopsAuthenticatorUtils
{
    /**
     * Local element names in the MOPS namespace; a parsed body must use the names the auth schema
     * declares, or validation fails.
     */
    private static final String EL_LOGIN = "login";
    private static final String EL_LOGIN_RESPONSE = "loginResponse";
    private static final String EL_PW_CHANGE_REQUEST = "passwordChangeRequest";
    private static final String EL_PW_CHANGE = "passwordChange";
    private static final String EL_PW_CHANGE_RESPONSE = "passwordChangeResponse";
    private static final String EL_USERNAME = "username";
    private static final String EL_PASSWORD = "password";
    private static final String EL_APP_NAME = "appName";
    private static final String EL_PROPERTY = "property";
    private static final String EL_SESSION_KEY = "session-key";
    private static final String EL_ROLE = "role";
    private static final String EL_AUTH_TYPE = "authType";
    private static final String EL_OLD_PASSWORD = "oldPassword";
    private static final String EL_NEW_PASSWORD = "newPassword";
    private static final String EL_RESULT = "result";
    /**
     * Result texts of a password change response; only RESULT_OK is read back as success.
     */
    private static final String RESULT_OK = "ok";
    private static final String RESULT_FAILED = "failed";

    private MopsAuthenticatorUtils()
    {

    }

    /**
     * A received login request.
     */
    public static final class LoginRequest
    {
        private final String username;
        private final String appName;

        /**
         * Holds only the user and the application name; the password and properties in the message
         * are not kept.
         */
        private LoginRequest(String username, String appName)
        {
            this.username = username;
            this.appName = appName;
        }

        public String getUsername()
        {
            return username;
        }

        public String getAppName()
        {
            return appName;
        }
    }

    /**
     * A received answer to a successful login.
     */
    public static final class LoginResponse
    {
        private final String sessionKey;
        private final String role;
        private final String authType;

        /**
         * A field is null when its element is missing from the response.
         */
        private LoginResponse(String sessionKey, String role, String authType)
        {
            this.sessionKey = sessionKey;
            this.role = role;
            this.authType = authType;
        }

        public String getSessionKey()
        {
            return sessionKey;
        }

        public String getRole()
        {
            return role;
        }

        public String getAuthType()
        {
            return authType;
        }
    }

    /**
     * A received password change.
     */
    public static final class PasswordChangeRequest
    {
        /**
         * Carries no data, so the caller learns only that the body was valid and had the expected
         * root.
         */
        private PasswordChangeRequest()
        {
        }
    }

    /**
     * Each property entry becomes a property element with the value as its text and the key as its
     * name attribute; a null map adds none. Validation runs on the serialized text, so output that
     * breaks the schema throws ValidateException instead of being returned.
     */
    public static String buildLogin(XmlDocHelper h, String user, String password, String appName, Map<String, String> properties)
            throws ValidateException
    {
        Document doc = h.createDocument();
        Element root = addRoot(doc, EL_LOGIN);
        addText(doc, root, EL_USERNAME, user);
        addText(doc, root, EL_PASSWORD, password);
        addText(doc, root, EL_APP_NAME, appName);
        if (properties != null)
        {
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                addText(doc, root, EL_PROPERTY, property.getValue()).setAttribute(MopsConstants.ATTR_NAME, property.getKey());
            }
        }
        String login = h.transformToString(doc);
        h.validate(login, MopsConstants.MOPS_AUTH_SCHEMA);
        return login;
    }

    public static LoginRequest parseLogin(XmlDocHelper h, String data) throws ParseException, ValidateException
    {
        Element root = parse(h, data, EL_LOGIN);
        return new LoginRequest(getText(root, EL_USERNAME), getText(root, EL_APP_NAME));
    }

    public static String buildLoginOk(XmlDocHelper h, String sessionKey, String role, String authType)
    {
        Document doc = h.createDocument();
        Element root = addRoot(doc, EL_LOGIN_RESPONSE);
        addText(doc, root, EL_SESSION_KEY, sessionKey);
        addText(doc, root, EL_ROLE, role);
        addText(doc, root, EL_AUTH_TYPE, authType);
        // Returned as serialized, without a schema check.
        return h.transformToString(doc);
    }

    public static LoginResponse parseLoginOk(XmlDocHelper h, String data) throws ParseException, ValidateException
    {
        Element root = parse(h, data, EL_LOGIN_RESPONSE);
        return new LoginResponse(getText(root, EL_SESSION_KEY), getText(root, EL_ROLE), getText(root, EL_AUTH_TYPE));
    }

    public static String buildPasswordChangeRequest(XmlDocHelper h)
    {
        Document doc = h.createDocument();
        addRoot(doc, EL_PW_CHANGE_REQUEST);
        return h.transformToString(doc);
    }

    /**
     * @return true if the data asks for a password change
     */
    public static boolean parsePasswordChangeRequest(XmlDocHelper h, String data) throws ParseException, ValidateException
    {
        // Validates before parsing, so any valid body whose root is not passwordChangeRequest,
        // e.g. a loginResponse, gives false rather than throwing.
        h.validate(data, MopsConstants.MOPS_AUTH_SCHEMA);
        return EL_PW_CHANGE_REQUEST.equals(h.parseDocument(data).getDocumentElement().getLocalName());
    }

    public static String buildPasswordChange(XmlDocHelper h, String user, String oldPassword, String newPassword)
    {
        Document doc = h.createDocument();
        Element root = addRoot(doc, EL_PW_CHANGE);
        addText(doc, root, EL_USERNAME, user);
        addText(doc, root, EL_OLD_PASSWORD, oldPassword);
        addText(doc, root, EL_NEW_PASSWORD, newPassword);
        return h.transformToString(doc);
    }

    public static PasswordChangeRequest parsePasswordChange(XmlDocHelper h, String data) throws ParseException, ValidateException
    {
        parse(h, data, EL_PW_CHANGE);
        return new PasswordChangeRequest();
    }

    public static String buildPasswordChangeOk(XmlDocHelper h)
    {
        return buildPasswordChangeResponse(h, RESULT_OK);
    }

    public static String buildPasswordChangeFailed(XmlDocHelper h)
    {
        return buildPasswordChangeResponse(h, RESULT_FAILED);
    }

    /**
     * @return true if the password was changed
     */
    public static boolean parsePasswordChangeResponse(XmlDocHelper h, String data) throws ParseException, ValidateException
    {
        // Any result text other than ok gives false, and so does a missing result element, which
        // getText reports as null.
        return RESULT_OK.equals(getText(parse(h, data, EL_PW_CHANGE_RESPONSE), EL_RESULT));
    }

    private static String buildPasswordChangeResponse(XmlDocHelper h, String result)
    {
        Document doc = h.createDocument();
        addText(doc, addRoot(doc, EL_PW_CHANGE_RESPONSE), EL_RESULT, result);
        return h.transformToString(doc);
    }

    private static Element addRoot(Document doc, String name)
    {
        // createElementNS is used so that the local-name and namespace lookups in parse and
        // getText match the element.
        Element root = doc.createElementNS(MopsConstants.MOPS_NS, name);
        doc.appendChild(root);
        return root;
    }

    private static Element addText(Document doc, Element parent, String name, String text)
    {
        // Returns the child so a caller can add attributes to it; a null text leaves the element
        // empty.
        Element e = MopsUtils.addMopsElement(doc, parent, name);
        e.setTextContent(text);
        return e;
    }

    private static Element parse(XmlDocHelper h, String data, String rootName) throws ParseException, ValidateException
    {
        h.validate(data, MopsConstants.MOPS_AUTH_SCHEMA);
        Element root = h.parseDocument(data).getDocumentElement();
        // A body with the wrong root, e.g. a loginResponse given to parseLogin, throws
        // ParseException wrapping IllegalArgumentException.
        if (!rootName.equals(root.getLocalName()))
        {
            throw new ParseException(new IllegalArgumentException("Expected " + rootName + ", received " + root.getLocalName()));
        }
        return root;
    }

    private static String getText(Element parent, String name)
    {
        NodeList l = parent.getElementsByTagNameNS(MopsConstants.MOPS_NS, name);
        // Searches all descendants and takes the first match in document order; no match gives
        // null.
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
