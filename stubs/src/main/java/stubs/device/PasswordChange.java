// Stand-in for a device's factory-password change, both ways the Device Browser uses (Utils.changePassword):
// POST /mops_changePassword is answered by the project's own MopsServer (relayed to it on 127.0.0.1) while the
// forced-password-change flag is on; POST /base/hmChangePassword_snmp.html (form username, oldPassword, newPassword)
// checks the old password and stores the new one. A successful change of either kind clears the flag, so a second
// change with the factory password is refused. DeviceWebServer adds both resources to its HTTP and HTTPS servers.
package stubs.device;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.mib.Mib;
import hmi.network.mops.MopsServer;
import hmi.network.mops.MopsServerAuthenticator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The password state of one stand-in device and its two password-change resources.
 */
class PasswordChange {

    private static final String MOPS_CHANGE = "/mops_changePassword";

    private volatile String password = "private";

    private volatile boolean fpc = true;

    private final int mopsPort;

    PasswordChange() throws IOException {
        MopsServer mops = new MopsServer(Collections.emptyList(), new XmlJavaDocHelper(), new Mib());
        mops.setServerAuthenticator(() -> new MopsServerAuthenticator() {
            @Override
            protected boolean isFPC() {
                return fpc;
            }

            @Override
            public ProcessResponse process(HttpMessage message) throws IOException {
                ProcessResponse response = super.process(message);
                if (MOPS_CHANGE.equals(message.getRequestURI()) && response.isProcessed()
                    && response.getMsg().getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK) {
                    fpc = false;
                }
                return response;
            }
        });
        mopsPort = mops.start();
    }

    /**
     * Adds the password-change resources to a web server of the device.
     */
    void addTo(HttpServer server) {
        server.createContext(MOPS_CHANGE, this::relayToMops);
        server.createContext("/base/hmChangePassword_snmp.html", this::changeByForm);
    }

    private void relayToMops(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        HttpURLConnection mops = (HttpURLConnection) new URL("http://127.0.0.1:" + mopsPort + MOPS_CHANGE).openConnection();
        mops.setRequestMethod(exchange.getRequestMethod());
        mops.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        mops.setDoOutput(true);
        mops.getOutputStream().write(request);
        int status = mops.getResponseCode();
        InputStream in = status < 400 ? mops.getInputStream() : mops.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        if (mops.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", mops.getContentType());
        }
        send(exchange, status, answer);
    }

    private void changeByForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if ("admin".equals(form.get("username")) && password.equals(form.get("oldPassword"))
            && form.get("newPassword") != null && !form.get("newPassword").isEmpty()) {
            password = form.get("newPassword");
            fpc = false;
            status = 200;
        } else {
            status = 401;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        send(exchange, status, ("<html><body>" + (status == 200 ? "Password changed" : "Password not changed")
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
