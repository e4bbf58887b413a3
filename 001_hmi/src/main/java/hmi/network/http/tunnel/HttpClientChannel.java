package hmi.network.http.tunnel;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

/**
 * Implements the client side of the communication for WebIf tests with a HTTP server.
 */


@GwtIncompatible
public class HttpClientChannel extends ClientChannelAdapter
{
    public interface ConnectionClosedListener
    {
        /**
         * @param closeReason
         * @param statusCode
         * @param exception
         */
        void connectionClosed(CloseReason closeReason, HttpMessage.StatusCode statusCode, Exception exception);
    }

    /**
     * Reasons passed to the ConnectionClosedListener.
     */
    public enum CloseReason
    {
        ServerError, Interrupted, UnhandledStatusCode, ReadError, Closed, Logout, Unauthorized, notFound, HttpError
    }

    /**
     * Is called in case of non predictable failure.
     **/
    private ConnectionClosedListener connectionClosedListener = new ConnectionClosedListener()
    {
        @Override
        public void connectionClosed(CloseReason closeReason, HttpMessage.StatusCode statusCode, Exception exception)
        {
            // default Do nothing
        }
    };

    /**
     * Only ever set, never cleared, so after logout() every later read failure is reported as
     * Logout.
     */
    private boolean logoutRequested = false;

    private boolean autoRelogin = false;

    private String [] autoReloginUris;

    /**
     * Kept so receive() can resend the same request after a SERVICE_UNAVAILABLE response without
     * involving the caller.
     */
    private HttpMessage lastSendMessage;

    private Socket connection;

    private static final String USER_AGENT_VALUE = "WebInterface";

    /**
     * Pause in milliseconds before resending after SERVICE_UNAVAILABLE.
     */
    private static final int WAITTIME_FOR_SERVICE_UNAVAILABLE = 2000;

    /**
     * Maximum number of receive attempts.
     */
    private static final int RETRY_FOR_SERVER_ERROR = 4;

    /**
     * @return InputStream
     * @throws IOException in case of IO problems
     */
    public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    /**
     * @return the remote address of the socket
     **/
    public SocketAddress getRemoteSocketAddress()
    {
        return connection.getRemoteSocketAddress();
    }

    /**
     * @return OuptputStream
     * @throws IOException in case of IO problems
     */
    public OutputStream getOuptputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    /**
     * @return timeout in ms
     * @throws SocketException in case of problems
     */
    public int getSoTimeout() throws SocketException
    {
        return connection.getSoTimeout();
    }

    /**
     * @param timeoutMillis
     *            the timeout in milliseconds
     * @throws SocketException if may not be changed or is not valid
     */
    public void setSoTimeout(int timeoutMillis) throws SocketException
    {
        connection.setSoTimeout(timeoutMillis);
    }

    /**
     * @throws IOException in case of IO problems
     */
    public void logout() throws IOException
    {
        // Must be set before close(), because closing the socket makes a pending receive() fail
        // with an IOException, and this flag turns that into Logout instead of ReadError.
        logoutRequested = true;
        close();
    }

    /**
     * To set automatic re-login on authentication problems.
     *
     * @param autoRelogin
     *            true of a re-login should be done.
     * @param uri URIs
     **/
    @Override
    public void setAutoRelogin(boolean autoRelogin, String... uri)
    {
        this.autoRelogin = autoRelogin;
        autoReloginUris = uri;
        // send() looks URIs up with binarySearch, which needs a sorted array. The sort works in
        // place, so an array passed directly has its order changed. With no URIs the array is
        // empty and no request matches.
        Arrays.sort(autoReloginUris);
    }

    /**
     * Enables SO_LINGER with a linger time of 5 seconds.
     *
     * @throws SocketException in case of problems
     */
    public void enableSoLinger() throws SocketException
    {
        if (connection != null && !connection.isClosed())
        {
            // close() then blocks for up to 5 seconds while unsent data is delivered, instead of
            // returning at once. Nothing is done when no socket is set or it is already closed.
            connection.setSoLinger(true, 5);
        }
    }

    /**
     * Writes the complete HTTP message to the socket.
     * 
     * @param completeMsg
     *            Complete http message
     * @throws IOException
     *             If sending failed
     */
    public void write(byte[] completeMsg) throws IOException
    {
        // The socket is null after close(), so a write after closing fails with this exception
        // rather than a NullPointerException.
        if (connection == null)
        {
            throw new IllegalStateException("Socket not set");
        }
        connection.getOutputStream().write(completeMsg);
    }

    /**
     * Return the received Message.
     * @return HttpMessage
     */
    public HttpMessage receive()
    {
        HttpMessage receivedMsg = null;

        // Only a SERVICE_UNAVAILABLE response leads to another pass, where the request is resent
        // and the next response is read. Every other status returns after the first read, so at
        // most three resends happen.
        for (int retry = 0; retry < RETRY_FOR_SERVER_ERROR; retry++)
        {
            try
            {
                LOGGER.log(Level.FINEST, "Wait for message");
                receivedMsg = new HttpMessage(connection.getInputStream());
                LOGGER.log(Level.FINEST, "Received message, {0}", receivedMsg);

                // On the fourth read the listener gets ServerError, and the message is returned
                // without its status being examined.
                if ((retry + 1) == RETRY_FOR_SERVER_ERROR)
                {
                    connectionClosedListener.connectionClosed(CloseReason.ServerError, null, null);
                    return receivedMsg;
                }

                switch (receivedMsg.getStatusCode())
                {
                case ST_SUCCESS_OK:
                case ST_SERV_ERR_INTERNAL_SERVER_ERROR:
                case CT_BAD_REQUEST:
                case CT_REQUEST_ENTITY_TOO_LARGE:
                    // These responses are passed to the caller
                    break;

                case ST_SERV_ERR_SERVICE_UNAVAILABLE:
                    LOGGER.log(Level.FINE, "Service temp not avail, retry request: {0}", receivedMsg.getStatusCode());
                    try
                    {
                        Thread.sleep(WAITTIME_FOR_SERVICE_UNAVAILABLE);
                    }
                    catch (InterruptedException ex)
                    {
                        LOGGER.log(Level.SEVERE, "https reader thread interrupted");
                        connectionClosedListener.connectionClosed(CloseReason.Interrupted, null, ex);
                    }

                    // If this resend fails, the IOException handler returns the
                    // SERVICE_UNAVAILABLE message itself, since receivedMsg has not been cleared
                    // yet.
                    write(lastSendMessage.getCompleteMsg());
                    // Cleared so the check after the switch does not return, and the loop reads
                    // the response to the resend.
                    receivedMsg = null;
                    break;

                // Returned to the caller unchanged; send() decides whether to log in again.
                case CT_UNAUTHORIZED:
                    LOGGER.log(Level.INFO, "Server requests authentication");
                    break;

                case CT_NOT_FOUND:
                    connectionClosedListener.connectionClosed(CloseReason.HttpError, HttpMessage.StatusCode.CT_NOT_FOUND, null);
                    break;

                // The listener is told, but the message is still returned to the caller.
                default:
                    LOGGER.log(Level.WARNING, "Received unhandled statusCode, close connection: {0}", receivedMsg.getStatusCode());
                    connectionClosedListener.connectionClosed(CloseReason.UnhandledStatusCode, null, null);
                }
            }
            catch (IOException ex)
            {
                LOGGER.log(Level.FINEST, "IOException: {0}", ex.toString());
                // This happens also when the socket is closed by someone else (error)
                // close has a separate reason code
                if (logoutRequested)
                {
                    connectionClosedListener.connectionClosed(CloseReason.Logout, null, null);
                }
                else
                {
                    connectionClosedListener.connectionClosed(CloseReason.ReadError, null, ex);
                }
                // This is null unless the failure came from the resend after a
                // SERVICE_UNAVAILABLE.
                return receivedMsg;
            }

            if (receivedMsg != null)
            {
                return receivedMsg;
            }
        } // retry for suspected server errors
        return receivedMsg;
    }

    /**
     * allows to reuse this connection on new messages.
     * @param socket
     *            the raw tcp socket used to build the connection
     * @throws IOException in case of IO problems
     **/
    public void setSocket(Socket socket) throws IOException
    {
        connection = socket;
    }

    /**
     * Is used for only error handling.
     *
     * @param connectionClosedListener
     *            Listener called for this case
     */
    public void setConnectionClosedListener(ConnectionClosedListener connectionClosedListener)
    {
        this.connectionClosedListener = connectionClosedListener;
    }

    @Override
    public void send(final MibMessage sendMessage, final RequestCallback requestCallback)
    {
        // Sending and the blocking receive run deferred through the Scheduler, not on the caller's
        // thread, and the callback is invoked from there.
        Scheduler.get().scheduleDeferred(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HttpTunnelMessage tunnelMsg = (HttpTunnelMessage) sendMessage;
                        send(sendMessage);
                        HttpMessage received = receive();
                        if (received == null)
                        {
                            // receive() yields null after a read failure; the callback sees this
                            // as an IOException.
                            throw new IOException("No response received");
                        }
                        // Only 200 counts as success. Every other status, including the 500, 400
                        // and 413 that receive() passes through, reaches onError as a
                        // RequestException carrying the numeric code.
                        if (received.getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK)
                        {
                            requestCallback.onResponseReceived(new Request(sendMessage), new Response(new HttpTunnelMessage(received)));
                        }
                        // On unauthorized, log in again automatically for the configured URIs and resend the request
                        else if (received.getStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED && autoRelogin)
                        {
                            // Relogin only happens for URIs in the sorted list from
                            // setAutoRelogin. After a successful login the original message and
                            // callback go to sendRequest again.
                            if (Arrays.binarySearch(autoReloginUris, tunnelMsg.getRequestURI()) >= 0)
                            {
                                login(new AsyncCallback<Map<String, String>>()
                                    {

                                        @Override
                                        public void onFailure(Exception e)
                                        {
                                            LOGGER.log(Level.FINE, "automatic relogin failed");
                                            requestCallback.onError(new Request(sendMessage), e);
                                        }

                                        @Override
                                        public void onSuccess(Map<String, String> t)
                                        {
                                            LOGGER.log(Level.FINE, "automatic relogin successful");
                                            sendRequest(sendMessage, requestCallback);
                                        }
                                    });
                            }
                            else
                            {
                                requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
                            }
                        }
                        else
                        {
                            requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
                        }
                    }
                    catch (IOException e)
                    {
                        requestCallback.onError(new Request(sendMessage), e);
                    }
                }
            });

    }

    private void send(MibMessage mibMsg) throws IOException
    {
        HttpMessage sendMsg = (HttpMessage) mibMsg;
        sendMsg.setRequestProperty(HttpMessage.PARAM_USER_AGENT, USER_AGENT_VALUE);
        // getHostString does not do a reverse lookup; it gives the name or literal the socket
        // address was created with.
        sendMsg.setRequestProperty(HttpMessage.PARAM_HOST, ((InetSocketAddress) connection.getRemoteSocketAddress()).getHostString());
        // Stored after the headers are set, so a resend on SERVICE_UNAVAILABLE carries the same
        // headers.
        lastSendMessage = sendMsg;
        LOGGER.log(Level.FINE, "send: {0}", new String(sendMsg.getCompleteMsg()));
        write(sendMsg.getCompleteMsg());
    }

    public void close() throws IOException
    {
        if (connection != null)
        {
            connection.close();
            // Nulled so a repeated close() does nothing and a later write() fails fast.
            connection = null;
        }
    }

    @Override
    public void close(AsyncCallback cb)
    {
        // The socket is closed only after the superclass close succeeds, and then deferred through
        // the Scheduler. A superclass failure leaves the socket open.
        super.close(new AsyncCallback()
            {
                @Override
                public void onFailure(Exception e)
                {
                    cb.onFailure(e);
                }

                @Override
                public void onSuccess(Object t)
                {
                    Scheduler.get().scheduleDeferred(() -> {
                    try
                    {
                        connection.close();
                        cb.onSuccess(null);
                    }
                    catch (IOException ex)
                    {
                        cb.onFailure(ex);
                    }
                });
                }

            });

    }

}
