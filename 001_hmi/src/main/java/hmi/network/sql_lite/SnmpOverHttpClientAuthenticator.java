/*
 * Logs a user in over an HTTP client channel by posting URL-encoded credentials to a fixed login
 * page, reading one reply, and turning its parsed connection info into a map holding the access
 * flag and the user name. login runs the send-and-receive on a single-thread executor and waits up
 * to three seconds. It then hands either the map or a LoginException to the callback through the
 * Scheduler's deferred queue, so the callback never runs inside login itself. Timeouts,
 * interruption and empty replies close the channel before the failure is reported.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.ClientChannel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Implements the authentication function via an SNMP over HTTP session.
 */
@GwtIncompatible
public class SnmpOverHttpClientAuthenticator extends ClientChannel.SessionHandler {

    /**
     * The channel to be authenticated.
     */
    private final HttpClientChannel channel;
    private final AuthenticationScheme authenticationScheme;
    private static final String USER_AGENT_VALUE = "WebInterface";
    private static final String LOGIN_URL = "/base/hmlogin_snmp.html";

    public SnmpOverHttpClientAuthenticator(ClientChannel channel, AuthenticationScheme authenticationScheme) {
        this.authenticationScheme = authenticationScheme;
        // Any ClientChannel is accepted, but it is cast here, so a channel that is not an
        // HttpClientChannel fails at construction with a ClassCastException.
        this.channel = (HttpClientChannel) channel;
    }

    /**
     * Logs in on the channel, waiting up to three seconds for the response. The result is passed deferred to the
     * callback.
     */
    @Override
    public void login(final AsyncCallback<Map<String, String>> callback) {
        // Each login gets its own one-thread pool; the shutdown after submit lets that thread end
        // once the task finishes without blocking the caller.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<SortedMap<String, String>> future = executor.submit(() -> {
            HttpMessage msg = buildLoginMessage(authenticationScheme.getUserName(), authenticationScheme.getPassword());
            byte[] completeMsg = msg.getCompleteMsg();
            LOGGER.log(Level.FINEST, "Send login message to {0}", LOGIN_URL);
            channel.write(completeMsg);
            LOGGER.log(Level.FINEST, "ok, successfully send login message");
            HttpMessage receivedMsg = new HttpMessage(channel.getInputStream());
            // A reply without content cannot be parsed, so the channel is closed first; the
            // IOException then surfaces through future.get as an ExecutionException and is
            // reported as RECEIVE.
            if (receivedMsg.getContent() == null) {
                closeFromLoginProcedure();
                throw new IOException();
            }
            LOGGER.log(Level.FINEST, "Received HTTP content for login:\n {0}", new String(receivedMsg.getContent()));
            ConnectionInfo info = ConnectionInfo.parseHttpContent(new XmlJavaDocHelper(), new String(receivedMsg.
                    getContentData()));
            SortedMap<String, String> map = new TreeMap<>();
            map.put("access", Boolean.toString(info.isAccessAllowed()));
            map.put("username", info.getUsername());
            return map;
        });
        executor.shutdown();
        try {
            // Blocks the calling thread for at most three seconds; the result is captured before
            // deferring so the callback sees the finished map.
            SortedMap<String, String> result = future.get(3, TimeUnit.SECONDS);
            Scheduler.get().scheduleDeferred(() -> {
                callback.onSuccess(result);
            });
        } catch (TimeoutException | InterruptedException e) {
            // cancel(true) interrupts the worker, which may still be blocked reading the input
            // stream; closing the channel as well ends that read.
            future.cancel(true);
            closeFromLoginProcedure();
            sendOnFailureDeferred(callback, new LoginException(LoginException.Type.RECEIVE, null));
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            // Only a ValidateException cause maps to the validation error type; every other cause,
            // including the IOException for empty content, becomes RECEIVE.
            if (t instanceof ValidateException) {
                sendOnFailureDeferred(callback, new LoginException(
                                      LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR, null));
            } else {
                sendOnFailureDeferred(callback, new LoginException(LoginException.Type.RECEIVE, null));
            }
        }
    }

    private void sendOnFailureDeferred(final AsyncCallback<Map<String, String>> callback, final Exception e) {
        Scheduler.get().scheduleDeferred(() -> {
            callback.onFailure(e);
        });
    }

    /**
     * Build the SNMPoverHTTP login message.
     */
    private HttpMessage buildLoginMessage(String userName, byte[] password) throws UnsupportedEncodingException {
        // Both values are URL-encoded so an ampersand or equals sign cannot split the form, e.g.
        // user name a&b is sent as a%26b.
        final String credentials = "username=" + URLEncoder.encode(userName, "UTF-8")
                + "&password=" + URLEncoder.encode(new String(password), "UTF-8");
        final HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, LOGIN_URL);
        msg.setRequestProperty("accept", "text/html");
        msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestProperty("host", ((InetSocketAddress) channel.getRemoteSocketAddress())
                .getHostString());
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        // The encoded form is pure ASCII, so the default-charset bytes equal its characters.
        msg.setContent(credentials.getBytes());
        return msg;
    }

    /**
     * Close the channel if the login procedure fails.
     */
    private void closeFromLoginProcedure() {
        try {
            // A close failure is ignored because the login is already being reported as failed.
            channel.close();
        } catch (IOException ignore) {
        }
    }

}
