/*
 * Runs a session-key login, logout and password-change exchange over an HTTP client channel, and
 * stamps outgoing requests with an authorization header that carries the current key. login either
 * reuses a key already held by the credentials or runs loginSync on a single worker thread, then
 * hands the outcome to the callback through the scheduler's deferred queue. loginSync, close and
 * pwChange each build a POST request, set its host header from the channel's remote address, write
 * the bytes and read the reply from the same channel. The sessionKey field is written by login and
 * read by preRequest and close, so a logout sends whatever key the latest login stored.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mops.MopsAuthenticatorUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Handles the login procedure and session-key generation for a Mops client. <p>After successful login and before every send request the
 * {@code MopsClientAuthenticator} adds an authorization header with the current session-key as attribute to the request {@link
 * HttpMessage message}.</p>
 */
public class MopsClientAuthenticator extends ClientChannel.SessionHandler
{

    /**
     * Every login, logout and password-change exchange goes through this channel; the protected
     * constructor leaves it null.
     */
    @GwtIncompatible
    private HttpClientChannel channel;

    /**
     * Sent as the user-agent header on all three request types.
     */
    private static final String USER_AGENT_VALUE = "WebInterface";

    /**
     * Created on demand as an XmlJavaDocHelper in login's network branch and in pwChange; the
     * message builders pass it to MopsAuthenticatorUtils, so it must be set before they run.
     */
    protected XmlDocHelper docHelper;

    /**
     * the current session-key
     */
    protected String sessionKey;

    /**
     * the user-name and password for the login procedure
     */
    protected AuthenticationScheme authenticationScheme;
    /**
     * Both go into the login body built by buildLoginMessage; properties is null when the
     * three-argument constructor is used.
     */
    private final String appName;
    private final Map<String, String> properties;

    /**
     * A null value makes loginSync keep the channel's current read timeout instead of replacing it
     * for the reply.
     */
    protected Integer loginTimeout;

    /**
     * A null value makes close read the logout reply with whatever read timeout the channel
     * already has.
     */
    protected Integer logoutTimeout;

    /**
     * @param channel the associated {@link HttpClientChannel}
     * @param authenticationScheme the credentials for the login procedure
     * @param appName            the application identifier
     * @param properties         a map containing application specific properties used for the login procedure
     */
    @GwtIncompatible
    public MopsClientAuthenticator(final HttpClientChannel channel, final AuthenticationScheme authenticationScheme, final String appName,
            final Map<String, String> properties)
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        this.properties = properties;
    }

    /**
     * @param channel            the associated {@link HttpClientChannel}
     * @param authenticationScheme the credentials for the login procedure
     * @param appName            the application identifier
     */
    @GwtIncompatible
    public MopsClientAuthenticator(final HttpClientChannel channel, final AuthenticationScheme authenticationScheme, final String appName)
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        this.properties = null;
    }

    /**
     * Constructor without an associated channel.
     *
     * @param authenticationScheme the credentials for the login procedure
     * @param appName            the application identifier
     * @param properties         a map containing application specific properties used for the login procedure
     */
    protected MopsClientAuthenticator(final AuthenticationScheme authenticationScheme, final String appName, final Map<String, String> properties)
    {
        // The channel field is not assigned here and stays null.
        this.authenticationScheme = authenticationScheme;
        this.appName = appName;
        this.properties = properties;
    }

    @Override
    public void preRequest(final MibMessage mibMsg)
    {
        // The key is read at call time, so requests sent after a new login pick up the new key
        // without further setup.
        preRequest(mibMsg, getSessionKey());
    }

    /**
     * Subclasses can pass a key other than the stored one; the message is cast to HttpMessage, so
     * any other MibMessage type throws ClassCastException.
     */
    protected final void preRequest(final MibMessage mibMsg, final String sessionKey)
    {
        LOGGER.fine("Adding authentication header with session-key");
        addAuthorizationHeader((HttpMessage) mibMsg, sessionKey);
    }

    private void addAuthorizationHeader(final HttpMessage sendMsg, final String sessionKey)
    {
        // The value is the scheme word plus the key; a key abc gives the header value "Mops abc".
        sendMsg.setRequestProperty("authorization", "Mops " + sessionKey);
    }


    @Override
    @GwtIncompatible
    public void login(final AsyncCallback<Map<String, String>> callback)
    {
        // A key already held by the credentials skips the network entirely: listener and callback
        // get the same one-entry map, and here the callback runs directly rather than deferred.
        if (authenticationScheme.getSessionKey() != null)
        {
            sessionKey = authenticationScheme.getSessionKey();
            Map<String, String> m = new TreeMap<String, String>();
            m.put("session-key", authenticationScheme.getSessionKey());
            authenticationListener.afterLogin(m);
            callback.onSuccess(m);
        }
        else
        {
            if (docHelper == null)
            {
                docHelper = new XmlJavaDocHelper();
            }
            // loginSync runs on its own thread so the wait below can be bounded; shutdown right
            // after submit lets that thread end once the task finishes without cancelling the
            // task.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Callable<SortedMap<String, String>> loginRequest = new Callable<SortedMap<String, String>>()
            {

                @Override
                public SortedMap<String, String> call() throws Exception
                {
                    return loginSync();
                }

            };

            final Future<SortedMap<String, String>> future = executor.submit(loginRequest);
            executor.shutdown();
            try
            {
                // Blocks the calling thread until loginSync returns or the bound passes; the
                // successful map reaches the callback only through the deferred queue.
                final SortedMap<String, String> result = future.get(3000L, TimeUnit.SECONDS);
                Scheduler.get().scheduleDeferred(() -> callback.onSuccess(result));
            }
            catch (TimeoutException | InterruptedException e)
            {
                // A timeout and an interrupted wait are both reported as the same RECEIVE failure.
                sendOnFailureDeferred(callback, new LoginException(LoginException.Type.RECEIVE, null));
            }
            catch (ExecutionException e)
            {
                // ExecutionException wraps whatever loginSync threw: a ValidateException becomes
                // LOGIN_RESPONSE_VALIDATE_ERROR, a LoginException is passed on unchanged, and
                // anything else, such as an IOException from the write, becomes RECEIVE.
                Throwable t = e.getCause();
                if (t instanceof ValidateException)
                {
                    sendOnFailureDeferred(callback, new LoginException(LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR, null));
                }
                else if (t instanceof LoginException)
                {
                    sendOnFailureDeferred(callback, (Exception) t);
                }
                else
                {
                    sendOnFailureDeferred(callback, new LoginException(LoginException.Type.RECEIVE, null));
                }
            }
        }
    }

    @Override
    public final void setLoginTimeout(final int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }

    @Override
    public final void setLogoutTimeout(final Integer logoutTimeout)
    {
        // Taking an Integer lets callers pass null to return close to the channel's existing
        // timeout.
        this.logoutTimeout = logoutTimeout;
    }

    @GwtIncompatible
    private SortedMap<String, String> loginSync() throws Exception
    {
        final HttpMessage loginMsg = buildLoginMessage();
        // getHostString gives the host name or literal address the socket address was built from,
        // without a reverse lookup.
        loginMsg.setRequestProperty("host", ((InetSocketAddress) channel.getRemoteSocketAddress()).getHostString());
        final byte[] completeMsg = loginMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send login message");
        channel.write(completeMsg);
        LOGGER.log(Level.FINE, "successfully send login message");
        // The original timeout is saved before the try so the finally block can restore it whether
        // the reply parses, fails or throws.
        final int timeoutMillis = channel.getSoTimeout();
        HttpMessage receivedMsg;
        try
        {
            if (loginTimeout != null)
            {
                channel.setSoTimeout(loginTimeout);
            }
            // Parses the reply straight from the channel's input stream, unlike close and
            // pwChange, which use channel.receive.
            receivedMsg = new HttpMessage(channel.getInputStream());
            if (receivedMsg.getContent() == null)
            {
                // With no content the channel is closed before throwing, so a later attempt needs
                // the channel reopened.
                closeFromLoginProcedure();
                throw new LoginException(LoginException.Type.RECEIVE);
            }
            final SortedMap<String, String> map;
            switch (receivedMsg.getStatusCode())
            {
                // On OK the XML body yields the session key, which is stored before the listener
                // hears of it; listener and caller each get their own map built from the same
                // response.
                case ST_SUCCESS_OK:
                    LOGGER.log(Level.FINER, "Received HTTP content for login");
                    final MopsAuthenticatorUtils.LoginResponse response = MopsAuthenticatorUtils.parseLoginOk(docHelper,
                            new String(receivedMsg.getContent()));
                    sessionKey = response.getSessionKey();
                    LOGGER.log(Level.FINE, "New session-key received");
                    if (authenticationListener != null)
                    {
                        authenticationListener.afterLogin(buildMap(response));
                    }
                    map = buildMap(response);
                    break;
                case CT_UNAUTHORIZED:
                    // An empty unauthorized body can carry no password-change request, so it is
                    // reported as a plain authorization failure without parsing.
                    if (receivedMsg.getContent().length == 0)
                    {
                        throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
                    }
                    // A body asking for a password change turns into PW_CHANGE_REQUESTED, which
                    // login passes on unchanged to the callback; any other unauthorized body is
                    // AUTHORIZATION_FAILED.
                    final boolean pwChange = MopsAuthenticatorUtils.parsePasswordChangeRequest(docHelper, new String(receivedMsg.getContent()));
                    if (pwChange)
                    {
                        throw new LoginException(LoginException.Type.PW_CHANGE_REQUESTED);
                    }
                    throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
                default:
                    // Every other status code becomes an exception built from its numeric value.
                    throw LoginException.buildHttpException(receivedMsg.getStatusCode().intValue());
            }
            return map;
        }
        finally
        {
            channel.setSoTimeout(timeoutMillis);
        }
    }

    private void sendOnFailureDeferred(final AsyncCallback<Map<String, String>> callback, final Exception e)
    {
        // Deferring keeps failures on the same scheduler queue as the success path, so the
        // callback does not run inside login's catch blocks.
        Scheduler.get().scheduleDeferred(() -> callback.onFailure(e));
    }


    @Override
    @GwtIncompatible
    public void close(final AsyncCallback callback)
    {
        // Uses the key stored by the latest login; buildLogoutMessage puts it in the authorization
        // header.
        final String sessionKey = getSessionKey();
        final HttpMessage logoutMsg = buildLogoutMessage(sessionKey);
        logoutMsg.setRequestProperty("host", ((InetSocketAddress) channel.getRemoteSocketAddress()).getHostString());
        final byte[] completeMsg = logoutMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send logout message");
        try
        {
            channel.write(completeMsg);
        }
        catch (IOException ioe)
        {
            // When the write fails the callback fails at once and no reply is read.
            callback.onFailure(new LogoutException(LogoutException.Type.SEND, ioe));
            return;
        }
        LOGGER.log(Level.FINEST, "ok, successfully send logout message");
        if (logoutTimeout != null)
        {
            try
            {
                channel.setSoTimeout(logoutTimeout);
            }
            catch (SocketException ex)
            {
                callback.onFailure(new LogoutException(LogoutException.Type.RECEIVE));
            }
        }
        // Only whether a reply arrived is checked: null becomes a RECEIVE failure, while any
        // reply, whatever its status, counts as success with a null value.
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log(Level.FINEST, "Received response for logout:\n {0}", receivedMsg);
        Scheduler.get().scheduleDeferred(() -> {
            if (receivedMsg == null)
            {
                callback.onFailure(new LogoutException(LogoutException.Type.RECEIVE));
            }
            else
            {
                callback.onSuccess(null);
            }
        });

    }


    @Override
    @GwtIncompatible
    public void pwChange(final String newPassword, final AsyncCallback callback)
    {
        // buildPasswordChangeMessage needs the helper, and pwChange may be called without a prior
        // network login having created it.
        if (docHelper == null)
        {
            docHelper = new XmlJavaDocHelper();
        }
        // The body carries the user name and current password from the credentials plus the new
        // password; the stored credentials are not updated here.
        final HttpMessage pwChangeMsg = buildPasswordChangeMessage(newPassword);
        pwChangeMsg.setRequestProperty("host", ((InetSocketAddress) channel.getRemoteSocketAddress()).getHostString());
        final byte[] completeMsg = pwChangeMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send pwChange message");
        try
        {
            channel.write(completeMsg);
        }
        catch (IOException ex)
        {
            callback.onFailure(ex);
            return;
        }
        LOGGER.log(Level.FINE, "successfully send pwChange message");
        // Unlike login and close, every pwChange callback below runs directly on the calling
        // thread.
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log(Level.FINEST, "Received response for pwChange:\n {0}", receivedMsg);
        if (receivedMsg == null)
        {
            callback.onFailure(new LoginException(LoginException.Type.RECEIVE));
            return;
        }
        // On OK a parsed true means success and false means AUTHORIZATION_FAILED; unparsable or
        // invalid XML becomes RESPONSE_PARSE_ERROR, and any other status goes through
        // buildHttpException.
        switch (receivedMsg.getStatusCode())
        {
            case ST_SUCCESS_OK:
                try
                {
                    final boolean success = MopsAuthenticatorUtils.parsePasswordChangeResponse(docHelper,
                            new String(receivedMsg.getContent()));
                    if (success)
                    {
                        callback.onSuccess(null);
                    }
                    else
                    {
                        LOGGER.fine("GwtHttpClientChannel.sendRequest (onResponseReceived) pw change failed");
                        callback.onFailure(new LoginException(LoginException.Type.AUTHORIZATION_FAILED));
                    }
                }
                catch (hmi.dom.base.ParseException | ValidateException ex)
                {
                    LOGGER.fine("GwtHttpClientChannel.sendRequest (onResponseReceived) invalid content");
                    callback.onFailure(new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR));
                }
                break;
            default:
                callback.onFailure(LoginException.buildHttpException(receivedMsg.getStatusCode().intValue()));
        }
    }

    /**
     * Builds the login request message with appropriate attributes.
     *
     * @return An HTTP request message
     */
    protected final HttpMessage buildLoginMessage() throws ValidateException
    {
        final HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_login");
        msg.setRequestProperty("accept", "application/xml");
        msg.setRequestProperty("content-type", "application/xml");
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        // String.getBytes without a charset encodes the XML with the platform default charset.
        msg.setContent(MopsAuthenticatorUtils.buildLogin(docHelper, authenticationScheme.getUserName(), new String(authenticationScheme
                        .getPassword()), appName, properties)
                .getBytes());
        return msg;
    }


    /**
     * Builds the logout request message
     *
     * @param sessionKey session-key for the logout procedure
     * @return An HTTP request message
     */
    protected HttpMessage buildLogoutMessage(final String sessionKey)
    {
        // The logout request has no body, so it sets no accept or content-type header, only the
        // authorization header with the given key.
        final HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_logout");
        addAuthorizationHeader(msg, sessionKey);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        return msg;
    }

    /**
     * @param newPassword the new login password
     */
    protected HttpMessage buildPasswordChangeMessage(final String newPassword)
    {
        final HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_changePassword");
        msg.setRequestProperty("accept", "application/xml");
        msg.setRequestProperty("content-type", "application/xml");
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        msg.setContent(MopsAuthenticatorUtils.buildPasswordChange(docHelper, authenticationScheme.getUserName(), new String(
                authenticationScheme.getPassword()), newPassword).getBytes());
        return msg;
    }


    @GwtIncompatible
    private void closeFromLoginProcedure()
    {
        // An IOException on close is swallowed so the LoginException thrown right after it in
        // loginSync is the one that propagates.
        try
        {
            channel.close();
        }
        catch (IOException ioe)
        {

        }
    }

    protected final String getSessionKey()
    {
        // Returns null until a login has stored a key.
        return sessionKey;
    }

    /**
     * Builds a sorted map of the {@code MopsAuthenticatorUtils.LoginResponse} that can be passed to {@code AuthenticationListener}
     *
     * @param response the login response message
     * @return a sorted map containing a set of key-value pairs describing the authentication
     */
    protected final SortedMap<String, String> buildMap(final MopsAuthenticatorUtils.LoginResponse response)
    {
        // TreeMap keeps keys in natural order, so iteration yields authType, role, then
        // session-key.
        final SortedMap<String, String> map = new TreeMap<String, String>();
        map.put("authType", response.getAuthType());
        map.put("role", response.getRole());
        map.put("session-key", response.getSessionKey());
        return map;
    }
}
