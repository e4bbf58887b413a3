/*
 * Answers the MOPS login, password-change, data and logout URIs for an HTTP channel and keeps the
 * sessions that logins create. A login accepted by checkMopsAccess gets a new numeric session key.
 * Later data and logout requests carry that key after "Mops" in the Authorization header, and
 * getSessionKey looks it up and refreshes its last-access time. A periodic task on a shared daemon
 * executor drops this instance's sessions once they have been idle longer than getIdleTimeout.
 * Every access to the session list is synchronized on that list.
 */
package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example implementation of the MOPS server-side authentication.
 * <p>
 * Supported resources are: /mops_login, /mops_changePassword, /mops_logout and /mops_data
 *
 */
@GwtIncompatible
public class MopsServerAuthenticator implements Authenticator
{
    private static final Logger LOGGER = Logger.getLogger("MibTable.MOPS.authenticator.server");
    /**
     * Fifteen minutes in milliseconds, the same unit as the lastAccess times the cleanup task
     * compares it with.
     */
    private static final int IDLE_TIMEOUT_MSEC = 15 * 60 * 1000;
    /**
     * Cleanup period in seconds, used by the no-argument constructor.
     */
    private static final int CLEANUP_TIMER = 60;
    /**
     * One static daemon thread runs the cleanup tasks of all instances one after another and never
     * keeps the JVM alive on its own.
     */
    private static final ScheduledExecutorService CLEANUP_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "MopsServerAuthenticator.cleanup");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Session keys are the decimal strings "1", "2", "3" and so on, unique within this instance
     * only.
     */
    private final AtomicInteger nextSessionKey = new AtomicInteger(1);
    private final XmlDocHelper docHelper = new XmlJavaDocHelper();
    /**
     * Guarded by its own monitor: login, logout, key lookup and the cleanup task all synchronize
     * on this list.
     */
    private final List<Session> sessionList = new ArrayList<>();
    /**
     * When true, logins answer 401 with a password-change request and create no session, and
     * password changes answer with the outcome held in passwordChangeSuccessful; when false,
     * password changes get 404.
     */
    boolean FPC = false;
    boolean passwordChangeSuccessful = true;

    private boolean isAccessAllowed(MopsAuthenticatorUtils.PasswordChangeRequest info)
    {
        return true;
    }

    protected boolean isFPC()
    {
        return FPC;
    }

    enum Scheme
    {
        Basic, Mops, None
    };

    /**
     * lastAccess is the only mutable field; getSessionKey updates it and the cleanup task reads
     * it, both while holding the sessionList lock.
     */
    private static class Session
    {
        private final String user;
        private final String sessionKey;
        private final String vacmGroupName;
        private final String appName;
        private final Date issueTime;
        private Date lastAccess;

        private Session(String user, String vacmGroupName, String appName, String sessionKey)
        {
            this.user = user;
            this.vacmGroupName = vacmGroupName;
            this.appName = appName;
            this.sessionKey = sessionKey;
            issueTime = new Date();
            lastAccess = issueTime;
        }

        private String getSessionKey()
        {
            return sessionKey;
        }

        private String getVacmGroupName()
        {
            return vacmGroupName;
        }
    }

    public MopsServerAuthenticator()
    {
        this(CLEANUP_TIMER);
    }

    /**
     * Schedules this instance's idle cleanup every cleanupTimer seconds, with the first run one
     * period after construction. With the default 60, a session last used at time t is removed by
     * the first run after t + 900000 ms, so up to 60 s later.
     */
    public MopsServerAuthenticator(int cleanupTimer)
    {
        // the task holds the instance weakly and ends once the instance is no longer used
        WeakReference<MopsServerAuthenticator> reference = new WeakReference<>(this);
        CLEANUP_EXECUTOR.scheduleAtFixedRate(() ->
        {
            MopsServerAuthenticator authenticator = reference.get();
            if (authenticator == null)
            {
                // an exception suppresses the later runs of a periodic task
                throw new CancellationException();
            }
            LOGGER.fine("Run cleanup idle timer");
            // Takes the same lock as login and logout so that removals here cannot interleave with
            // them; removal goes through the iterator because the list is changed while it is
            // being walked.
            synchronized (authenticator.sessionList)
            {
                ListIterator<Session> it = authenticator.sessionList.listIterator();
                while (it.hasNext())
                {
                    Session session = it.next();
                    // Strict comparison: a session survives while now is at most lastAccess plus
                    // the timeout, and the timeout is fetched again for every session on every
                    // run.
                    if (session.lastAccess.getTime() + authenticator.getIdleTimeout() < (new Date()).getTime())
                    {
                        it.remove();
                    }
                }
            }
        }, cleanupTimer, cleanupTimer, TimeUnit.SECONDS);
    }

    /**
     * Override point; read in milliseconds on each cleanup run.
     */
    protected int getIdleTimeout()
    {
        return IDLE_TIMEOUT_MSEC;
    }

    @Override
    public List<String> getRequestURIs()
    {
        return Arrays.asList("/mops_login", "/mops_changePassword", "/mops_data", "/mops_logout");
    }

    /**
     * Dispatches on the exact request URI. Login and password change always end the request with a
     * built reply, while data and logout can return unprocessed. Any other URI is left
     * unprocessed.
     */
    @Override
    public ProcessResponse process(HttpMessage message) throws IOException
    {
        switch (message.getRequestURI())
        {
        case "/mops_changePassword":
            LOGGER.fine("process pwchange");
            return ProcessResponse.buildProcessed(processPWChange(message));
        case "/mops_login":
            LOGGER.fine("process login");
            return ProcessResponse.buildProcessed(processLogin(message));
        case "/mops_data":
            LOGGER.fine("process data");
            return processData(message);
        case "/mops_logout":
            LOGGER.fine("process logout");
            return processLogout(message);
        default:
            break;
        }
        return ProcessResponse.buildUnprocessed();
    }

    /**
     * Parses the XML body; parse or validation failures give 400. Otherwise the reply depends on
     * isFPC and passwordChangeSuccessful, and every reply that is not 400 is delayed before being
     * returned.
     */
    private HttpMessage processPWChange(HttpMessage receivedMsg) throws IOException
    {
        try
        {
            MopsAuthenticatorUtils.PasswordChangeRequest info = MopsAuthenticatorUtils.parsePasswordChange(docHelper,
                    new String(receivedMsg.getContentData()));

            HttpMessage responseMsg;
            if (isAccessAllowed(info))
            {
                if (!isFPC())
                {
                    responseMsg = buildNotFoundMessage();
                }
                else
                {
                    if (passwordChangeSuccessful)
                    {
                        responseMsg = buildOkMessage(MopsAuthenticatorUtils.buildPasswordChangeOk(docHelper).getBytes());
                    }
                    else
                    {
                        responseMsg = buildOkMessage(MopsAuthenticatorUtils.buildPasswordChangeFailed(docHelper).getBytes());
                    }
                }
            }
            else
            {
                responseMsg = buildAuthRequiredMessage("Mops");
            }

            // simulate password change validation
            try
            {
                // nextInt(4) yields 0 to 3, so the sleep is 100 + 100·k ms, for example 300 ms for
                // k = 2; an interrupt, such as MopsServer.stop interrupting its thread group,
                // surfaces as an IOException.
                Thread.sleep(100 + (100 * (new Random()).nextInt(4)));
                return responseMsg;
            }
            catch (InterruptedException ex)
            {
                throw new IOException(ex);
            }
        }
        catch (ParseException | ValidateException ex)
        {
            return buildBadRequestMessage();
        }

    }

    /**
     * A non-null group name from checkMopsAccess grants the login, and the OK reply carries the
     * new session key and that group name. With FPC set, no session is created and the client is
     * asked to change its password first.
     */
    private HttpMessage processLogin(HttpMessage receivedMsg) throws IOException
    {
        try
        {
            MopsAuthenticatorUtils.LoginRequest info = MopsAuthenticatorUtils.parseLogin(docHelper, new String(receivedMsg.getContentData()));
            String vacmGroupName = checkMopsAccess(info);
            HttpMessage responseMsg;
            if (vacmGroupName != null)
            {
                if (isFPC())
                {
                    responseMsg = buildAuthRequiredMessage("Mops");
                    responseMsg.setContent(MopsAuthenticatorUtils.buildPasswordChangeRequest(docHelper).getBytes());
                }
                else
                {
                    // getAndIncrement hands out keys in login order without duplicates, even when
                    // several threads log in at once.
                    Session session = new Session(info.getUsername(), vacmGroupName, info.getAppName(), Integer.toString(nextSessionKey.getAndIncrement()));
                    LOGGER.log(Level.FINE, "New session with session-key: {0}", session.getSessionKey());
                    synchronized (sessionList)
                    {
                        sessionList.add(session);
                    }
                    responseMsg = buildOkMessage(
                            MopsAuthenticatorUtils.buildLoginOk(docHelper, session.getSessionKey(), session.getVacmGroupName(), "local").getBytes());
                }
            }
            else
            {
                responseMsg = buildAuthRequiredMessage("Mops");
            }

            // simulate authentication process
            try
            {
                // The same 100 to 400 ms delay as for password changes, applied to granted and
                // refused logins alike.
                Thread.sleep(100 + (100 * (new Random()).nextInt(4)));
                return responseMsg;
            }
            catch (InterruptedException ex)
            {
                throw new IOException(ex);
            }
        }
        catch (ParseException | ValidateException ex)
        {
            return buildBadRequestMessage();
        }
    }

    /**
     * Mops scheme: a known session key lets the request through unprocessed, and an unknown one
     * gets 401 Mops. Basic scheme: the credentials go to checkBasicAuthAccess, and a refusal gets
     * 401 Basic. A missing header or any other scheme also gets 401 Basic.
     */
    private ProcessResponse processData(HttpMessage receivedMsg) throws IOException
    {
        Scheme scheme = getScheme(receivedMsg);
        switch (scheme)
        {
        case Mops:
            // getSessionKey returns null for a key not in sessionList, and verify turns that into
            // a processed 401.
            ProcessResponse resp = verify(getSessionKey(receivedMsg));
            if (resp.isProcessed())
            {
                return resp;
            }
            break;
        case Basic:
            if (!checkBasicAuthentication(receivedMsg))
            {
                return ProcessResponse.buildProcessed(buildAuthRequiredMessage("Basic"));
            }
            break;
        default:
            return ProcessResponse.buildProcessed(buildAuthRequiredMessage("Basic"));
        }
        return ProcessResponse.buildUnprocessed();
    }

    /**
     * Only a known key gets past verify. The loop then removes that session and answers 200 with
     * no content; resp is still unprocessed if the session disappeared in between, for example
     * because the cleanup task removed it.
     */
    protected ProcessResponse processLogout(HttpMessage receivedMsg) throws IOException
    {
        String sessionKey = getSessionKey(receivedMsg);
        ProcessResponse resp = verify(sessionKey);
        if (resp.isProcessed())
        {
            return resp;
        }
        synchronized (sessionList)
        {
            ListIterator<Session> it = sessionList.listIterator();
            while (it.hasNext())
            {
                Session session = it.next();
                if (session.getSessionKey().equals(sessionKey))
                {
                    it.remove();
                    return ProcessResponse.buildProcessed(buildOkMessage(null));
                }
            }
        }
        return resp;
    }

    /**
     * Relies on getSessionKey having already matched the key against sessionList: any non-null key
     * passes, and null yields 401 Mops.
     */
    protected ProcessResponse verify(String sessionKey) throws IOException
    {
        if (sessionKey != null)
        {
            LOGGER.fine("verification ok");
            return ProcessResponse.buildUnprocessed();
        }
        LOGGER.fine("verification failed");
        return ProcessResponse.buildProcessed(buildAuthRequiredMessage("Mops"));
    }

    /**
     * Takes everything after "Mops" and one separator character; for "Mops 7" the start index is 0
     * + 4 + 1 = 5 and the key is "7". A match refreshes lastAccess, so every authorized request
     * restarts the idle timeout.
     */
    private String getSessionKey(HttpMessage msg)
    {
        String authorizationInfo = msg.getStringParameterValue(HttpMessage.PARAM_AUTHORIZATION);
        if (authorizationInfo != null)
        {
            int startIndex = authorizationInfo.indexOf("Mops") + "Mops".length() + 1;
            String sessionKey = authorizationInfo.substring(startIndex);
            LOGGER.finer("Received session-key: " + sessionKey);

            synchronized (sessionList)
            {
                for (Session session : sessionList)
                {
                    if (session.getSessionKey().equals(sessionKey))
                    {
                        session.lastAccess = new Date();
                        return sessionKey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Case-sensitive prefix match; an absent header and any unknown prefix both give None.
     */
    private Scheme getScheme(HttpMessage msg)
    {
        String authorizationInfo = msg.getStringParameterValue(HttpMessage.PARAM_AUTHORIZATION);
        if (authorizationInfo != null)
        {
            if (authorizationInfo.startsWith("Basic"))
            {
                return Scheme.Basic;
            }
            else if (authorizationInfo.startsWith("Mops"))
            {
                return Scheme.Mops;
            }
            else
            {
                return Scheme.None;
            }
        }
        return Scheme.None;
    }

    private HttpMessage buildOkMessage(byte[] content)
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
        msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
        msg.setContent(content);
        return msg;
    }

    private HttpMessage buildBadRequestMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
        msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
        return msg;
    }

    private HttpMessage buildNotFoundMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_NOT_FOUND);
        msg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");
        return msg;
    }

    /**
     * Accepts only the two schemes this class can answer, so the header is either "Basic
     * realm=mops" or "Mops realm=mops"; any other argument throws IllegalArgumentException.
     */
    protected HttpMessage buildAuthRequiredMessage(String authScheme)
    {
        if (!(authScheme.equals("Basic") || authScheme.equals("Mops")))
        {
            throw new IllegalArgumentException();
        }
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_UNAUTHORIZED);
        msg.setRequestProperty("WWW-Authenticate", authScheme + " realm=mops");
        return msg;
    }

    /**
     * Override point: the group name returned here is sent to the client in the login reply, and
     * null refuses the login with 401.
     */
    protected String checkMopsAccess(MopsAuthenticatorUtils.LoginRequest loginRequest)
    {
        return "Administrator";
    }

    /**
     * Override point for Basic credentials; returning true lets the data request through
     * unprocessed.
     */
    protected boolean checkBasicAuthAccess(String user, String password)
    {
        return true;
    }

    /**
     * Decodes the Base64 text that follows "Basic" and one separator, then splits it at the first
     * colon, so a password can itself contain colons; the decoded "u:a:b" gives user "u" and
     * password "a:b". Invalid Base64 throws IllegalArgumentException, which is caught and turned
     * into false.
     */
    private boolean checkBasicAuthentication(HttpMessage receivedMsg) throws IOException
    {
        try
        {
            String authorizationInfo = receivedMsg.getStringParameterValue(HttpMessage.PARAM_AUTHORIZATION);
            if (authorizationInfo == null)
            {
                return false;
            }
            int startIndex = authorizationInfo.indexOf("Basic") + "Basic".length() + 1;
            byte[] authData = Base64.getDecoder().decode(authorizationInfo.substring(startIndex));
            String credentials = new String(authData);

            String user = credentials.substring(0, credentials.indexOf(":"));
            String password = credentials.substring(credentials.indexOf(":") + 1);

            return checkBasicAuthAccess(user, password);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }
}
