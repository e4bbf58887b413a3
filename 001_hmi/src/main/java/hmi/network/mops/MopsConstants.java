/*
 * Holds the string constants for building and reading mops messages: XML element and attribute
 * names, the mops and netconf namespaces, classpath schema paths and a logger name. Every field is
 * static, so callers use the values without creating an instance, and the netconf rpc envelope
 * names sit beside the mops payload names.
 */
package hmi.network.mops;

/**
 * Node and attribute names for mops messages. This includes also some netconf specific elements.
 * 
 */
public final class MopsConstants
{

    /**
     * The private constructor, together with the final class, keeps this a constants holder that
     * is never instantiated.
     */
    private MopsConstants()
    {

    }
    /**
     * Unlike the public constants, both prefixes are non-final and visible only inside this
     * package.
     */
    static String NETCONF_PREFIX = "netconf";

    static String MOPS_PREFIX = "mops";

    public static final String LOGGER_NAME = "MibTable.MOPS";
    public static final String MOPS_SCHEMA = "/xsd/mops.xsd";
    public static final String MOPS_AUTH_SCHEMA = "/xsd/mopsAuth.xsd";
    public static final String MOPS_NS = "urn:x-mops:1.0";
    /**
     * This is the standard NETCONF base 1.0 namespace URN.
     */
    public static final String NETCONF_NS = "urn:ietf:params:xml:ns:netconf:base:1.0";

    public static final String EL_EXTENDED_ERROR_HANDLING = "extendedErrorHandling";
    public static final String EL_MIB_DATA = "MIBData";
    public static final String EL_MIB = "MIB";
    public static final String EL_NODE = "Node";
    public static final String EL_RPN_FILTER = "Filter";

    /**
     * The edit-config and get-config operations are standard NETCONF operations.
     */
    public static final String EL_EDITCONFIG = "edit-config";
    public static final String EL_MIB_OPERATION = "mibOperation";
    public static final String EL_GETCONFIG = "get-config";
    public static final String EL_RUNNINGCONFIG = "running-config";
    public static final String EL_SOURCE = "source";

    public static final String EL_SET = "Set";
    public static final String EL_ENTRY = "Entry";
    public static final String EL_ATTRIBUTE = "Attribute";
    public static final String EL_GET = "Get";

    public static final String EL_OK = "ok";
    public static final String EL_MIB_RESPONSE = "mibResponse";

    public static final String EL_RPC = "rpc";
    public static final String EL_RPCREPLY = "rpc-reply";

    public static final String EL_INDEX = "Index";
    public static final String EL_PARAMETER = "parameter";

    /**
     * In NETCONF, an rpc-reply carries the same message-id as the rpc it answers.
     */
    public static final String ATTR_MESSAGEID = "message-id";
    public static final String ATTR_PATH = "path";
    public static final String ATTR_RPN = "rpn";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ERROR = "error";
    public static final String ATTR_ERROR_NO_SUCH_NAME = "noSuchName";
    public static final String ATTR_ERROR_NO_SUCH_INSTANCE = "noSuchInstance";

}
