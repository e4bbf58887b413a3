/*
 * Base class for channel transports that routes sendRequest, login and close through a replaceable
 * SessionHandler, so a subclass only implements send. The timeouts are kept in fields. Login and
 * logout timeouts are pushed to whichever handler is current, both when they are set and when a
 * new handler is installed, so the order of those calls does not matter.
 */
package hmi.network.mib.table;

import hmi.network.base.callback.AsyncCallback;

import java.util.Map;
import java.util.logging.Logger;

public abstract class ClientChannelAdapter implements ClientChannel {

    private SessionHandler sessionHandler = new SessionHandler();
    /**
     * Defaults to 3 * 1000 = 3000. This class only stores the value, and subclasses read it when
     * sending.
     */
    protected int readTimeout = 3 * 1000;
    /**
     * Null means never set, and unset values are never forwarded to the session handler; the same
     * holds for logoutTimeout.
     */
    protected Integer loginTimeout = null;
    protected Integer logoutTimeout = null;
    protected final static Logger LOGGER = Logger.getLogger("network.http-tunnel.client");

    @Override
    public final void sendRequest(MibMessage sendMessage, RequestCallback requestCallback) {
        // preRequest runs first so the handler sees the message before the subclass transmits it.
        sessionHandler.preRequest(sendMessage);
        send(sendMessage, requestCallback);
    }

    protected abstract void send(MibMessage sendMessage, RequestCallback requestCallback);

    @Override
    public final void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public final void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
        setSessionHandlerTimeout();
    }

    @Override
    public final void setLogoutTimeout(int logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
        setSessionHandlerTimeout();
    }

    @Override
    public void setAutoRelogin(boolean autoRelogin, String... uri) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public final void login(AsyncCallback<Map<String, String>> callback) {
        sessionHandler.login(callback);
    }

    @Override
    public void close(AsyncCallback callback) {
        sessionHandler.close(callback);
    }

    @Override
    public final void setSessionHandler(SessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
        setSessionHandlerTimeout();
    }

    /**
     * Example: setLoginTimeout(5000) followed by setSessionHandler(h) still delivers 5000 to h
     * when it is installed. A value that was never set stays null and is skipped.
     */
    private void setSessionHandlerTimeout() {
        if (sessionHandler != null && loginTimeout != null) {
            sessionHandler.setLoginTimeout(loginTimeout);
        }
        if (sessionHandler != null && logoutTimeout != null) {
            sessionHandler.setLogoutTimeout(logoutTimeout);
        }
    }

}
