/*
 * Declares the contract for a request channel that sends MibMessage requests, has read, login and
 * logout timeouts, and runs a login and close session lifecycle. It also provides a default
 * SessionHandler that implementations can delegate to. The default handler reports login with an
 * empty map and close with null, both through Scheduler.get().scheduleDeferred rather than by
 * calling the callback directly. Its remaining hooks do nothing and are left for subclasses to
 * override.
 */
package hmi.network.mib.table;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public interface ClientChannel {

    void setAutoRelogin(boolean autoRelogin, String... uri);

    void sendRequest(MibMessage sendMessage, RequestCallback requestCallback);

    void setReadTimeout(int readTimeout);

    void setLoginTimeout(int loginTimeout);

    void setLogoutTimeout(int logoutTimeout);

    void login(AsyncCallback<Map<String, String>> callback);

    void close(AsyncCallback callback);

    void setSessionHandler(SessionHandler sessionHandler);

    public static class SessionHandler {

        public static interface AuthenticationListener {

            void afterLogin(Map<String, String> loginInfo);
        }

        /**
         * Stored by setAuthenticationListener but never called by this base class, so a subclass
         * that really logs in must call afterLogin itself.
         */
        protected AuthenticationListener authenticationListener;
        protected static final Logger LOGGER = Logger.getLogger("MibTable.MOPS.authenticator.client");

        public void login(final AsyncCallback<Map<String, String>> loginCB) {
            Scheduler.get().scheduleDeferred(new Runnable() {
                @Override
                public void run() {
                    // An empty map stands for a login that returned no information.
                    loginCB.onSuccess(new HashMap<String, String>());
                }
            });
        }

        public void close(AsyncCallback callback) {
            Scheduler.get().scheduleDeferred(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null);
                }
            });
        }

        /**
         * Hook run on every outgoing message before it reaches the transport;
         * ClientChannelAdapter.sendRequest calls it ahead of send.
         */
        public void preRequest(MibMessage sendMessage) {
        }

        public void setLoginTimeout(int loginTimeout) {
        }

        /**
         * Takes Integer while setLoginTimeout takes int; ClientChannelAdapter calls it only when
         * its logoutTimeout field is non-null.
         */
        public void setLogoutTimeout(Integer logoutTimeout) {
        }

        public void setAuthenticationListener(AuthenticationListener authenticationListener) {
            this.authenticationListener = authenticationListener;
        }

        public void pwChange(String newPassword, AsyncCallback callBack) {
        }

    }
}
