/*
 * Intercepts HTTP requests routed to the SNMP tunnel and answers the proprietary login form.
 * process checks the request URI. For the login URI it splits the form body into user and
 * password, decides access, and returns a response whose body is a ConnectionInfo document
 * carrying the configured device type and version. Any other URI is returned as unprocessed.
 */
package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB;
import hmi.network.mib.table.ServerChannel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Authenticator for proprietary SNMP over HTTP support.
 */
@GwtIncompatible
public class SnmpOverHttpServerAuthenticator implements Authenticator
{
    private final static Logger LOGGER = Logger.getLogger(ServerChannel.LOGGER_NAME);

    private final static String LOGIN_URI = "/base/hmlogin_snmp.html";

    /**
     * Both start empty and are read into each ConnectionInfo reply at the time of the login, so
     * set them before logins arrive.
     */
    private String deviceType = "";
    private String deviceVersion = "";

    SnmpOverHttpServerAuthenticator()
    {
    }

    @Override
    public ProcessResponse process(final HttpMessage receivedMsg) throws IOException
    {
        final String uri = receivedMsg.getRequestURI();

        switch (uri)
        {
        case LOGIN_URI:
            // Only index 0 (user) and index 1 (password) come back; the optional role is parsed
            // but only logged.
            final String[] authParameter = getAuthParameter(receivedMsg.getContent());
            return ProcessResponse.buildProcessed(performProprietaryLogin(authParameter[0], authParameter[1]));
        default:
            // not a proprietary login
            return ProcessResponse.buildUnprocessed();
        }
    }

    public void setDeviceType(final String deviceType)
    {
        this.deviceType = deviceType;
    }

    public void setDeviceVersion(final String deviceVersion)
    {
        this.deviceVersion = deviceVersion;
    }

    private boolean isAccessAllowed(final String user, final String password)
    {
        return true; // login always allowed
    }

    private HttpMessage performProprietaryLogin(final String user, final String password) throws IOException
    {
        final boolean accessAllowed = isAccessAllowed(user, password);
        // Both branches answer with HTTP 200; the allow or deny decision travels only in the
        // ConnectionInfo body.
        if (accessAllowed)
        {
            LOGGER.log(Level.FINEST, "Send proprietary login ok Message");
            return buildOkMessage(ConnectionInfo.createAccessAllowed(new XmlJavaDocHelper(), deviceType, deviceVersion, user, 1, SNMP_FRAMEWORK_MIB.SnmpSecurityLevel.AUTH_PRIV,
                    false).build().getBytes());
        }
        else
        {
            LOGGER.log(Level.FINEST, "Send proprietary access denied message");
            return buildOkMessage(ConnectionInfo.createAccessNotAllowed(new XmlJavaDocHelper(), deviceType, deviceVersion).build().getBytes());
        }
    }

    private HttpMessage buildOkMessage(byte[] content)
    {
        final HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
        msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
        msg.setContent(content);

        return msg;
    }

    /**
     * Expects a URL-encoded body in the fixed order username, password, optional role, with at
     * least one '&'. For "username=a%40b&password=x&role=admin", the first '&' at 14 gives user
     * "a@b". The password starts at 14+1+9=24 and ends at the '&' at 25, giving "x". The role is
     * the text after that '&' minus "role=", giving "admin". Without any '&', substring(9, -1)
     * throws.
     */
    private String[] getAuthParameter(final byte[] content)
    {
        final String authorizationInfo = new String(content);
        int sepIndex = authorizationInfo.indexOf("&");
        final String username = urlDecode(authorizationInfo.substring("username=".length(), sepIndex));
        // the password ends at the next separator, if any
        final int passwordStart = sepIndex + 1 + "password=".length();
        final int passwordEnd = authorizationInfo.indexOf("&", passwordStart);
        final String password = urlDecode(authorizationInfo.substring(passwordStart, passwordEnd != -1 ? passwordEnd : authorizationInfo.length()));

        String role = null;
        sepIndex = authorizationInfo.indexOf("&", sepIndex + 1);
        if (sepIndex != -1)
        {
            role = urlDecode(authorizationInfo.substring(sepIndex + 1).substring("role=".length()));
        }
        // The password is replaced by a mask so it never reaches the log.
        LOGGER.log(Level.FINER, "getAuthParameter: Credentials(user/password/role): {0}/{1}/{2}", new Object[] { username, "****", role });
        return new String[] { username, password };
    }

    private static String urlDecode(final String source)
    {
        try
        {
            // UTF-8 is a standard charset every JVM supports, so the checked exception is only
            // rethrown unchecked.
            return URLDecoder.decode(source, "UTF-8");
        }
        catch (final UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<String> getRequestURIs()
    {
        // Lists both the login URI and the tunnel URI; process answers only the login URI and
        // returns unprocessed for the other.
        return Arrays.asList(LOGIN_URI, SnmpOverHttpConstants.URI);
    }
}
