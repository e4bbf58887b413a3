// Stand-in for the web server of a device (its web interface), on a loopback address: the start page with
// an <applet> tag and <param>s, the unsigned applet jar (built at start-up from a class in stubs/), over HTTP
// and over HTTPS with a self-signed certificate made at start-up; or a device without an applet.
// Each device also answers the factory-password change (see PasswordChange).
package stubs.device;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import hmi.webif.standin.StandInApplet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The web part of one stand-in device.
 */
public class DeviceWebServer {

    /**
     * What the device serves.
     */
    public enum Kind {
        /** a page with the stand-in applet (allowed package prefix) */
        APPLET,
        /** a page with an applet whose package has no allowed prefix */
        FOREIGN,
        /** a page without an applet, server "BAT..." (the launcher hands it to the browser) */
        BAT
    }

    private static final String JAR = "webif.jar";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final String host;
    private final Kind kind;
    private final byte[] jar;
    private HttpServer http;

    private final PasswordChange passwordChange = new PasswordChange();
    private HttpsServer https;
    private String user;
    private String password;

    /**
     * Starts the servers.
     *
     * @param host the loopback address, e.g. 127.0.0.2
     * @param httpPort the HTTP port (0: any free port, -1: no HTTP)
     * @param httpsPort the HTTPS port (0: any free port, -1: no HTTPS)
     * @param kind what the device serves
     * @param login "user:password" that HTTP Basic authentication asks for, or null for none
     * @throws Exception if a server cannot start
     */
    public DeviceWebServer(String host, int httpPort, int httpsPort, Kind kind, String login) throws Exception {
        this.host = host;
        this.kind = kind;
        if (login != null) {
            user = login.substring(0, login.indexOf(':'));
            password = login.substring(login.indexOf(':') + 1);
        }
        Class<?> applet = kind == Kind.FOREIGN ? ForeignApplet.class : StandInApplet.class;
        jar = kind == Kind.BAT ? null : buildJar(applet);
        if (httpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
            start(http);
        }
        if (httpsPort >= 0) {
            https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(host)));
            start(https);
        }
    }

    private void start(HttpServer server) {
        HttpContext context = server.createContext("/", this::handle);
        passwordChange.addTo(server);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("device") {
                @Override
                public boolean checkCredentials(String name, String pw) {
                    return user.equals(name) && password.equals(pw);
                }
            });
        }
        server.start();
    }

    /** @return the HTTP port, -1 if none */
    public int getHttpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** @return the HTTPS port, -1 if none */
    public int getHttpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /**
     * Stops the servers.
     */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/html";
        int status = 200;
        if (kind == Kind.BAT) {
            exchange.getResponseHeaders().set("Server", "BAT-StandIn");
        }
        if (path.equals("/") || path.equals("/index.html")) {
            body = page().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/" + JAR) && jar != null) {
            body = jar;
            type = "application/java-archive";
        } else {
            body = "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String page() {
        if (kind == Kind.BAT) {
            return "<html><head><title>BAT-StandIn Web-GUI</title></head><body>Web interface</body></html>";
        }
        String code = (kind == Kind.FOREIGN ? ForeignApplet.class : StandInApplet.class).getName();
        return "<html><head><title>Stand-In Device - " + host + "</title>\n"
            + "<script language=\"JavaScript\"><!--\n"
            + "document.writeln('<param name=\"scripted\" value=\"' + navigator.appName.trim() + '\">');\n"
            + "--></script></head>\n"
            + "<body><applet code=\"" + code + ".class\" codebase=\"/\" archive=\"" + JAR
            + "\" width=\"800\" height=\"600\">\n"
            + "<param name=\"device\" value=\"Stand-In " + host + "\">\n"
            + "<param name=\"launchClass\" value=\"" + code + "\">\n"
            + "</applet></body></html>\n";
    }

    /**
     * Packs the class files of the applet (and its inner classes) into an unsigned jar.
     */
    private static byte[] buildJar(Class<?> applet) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            String name = applet.getName().replace('.', '/') + ".class";
            try (InputStream in = applet.getClassLoader().getResourceAsStream(name)) {
                out.putNextEntry(new JarEntry(name));
                in.transferTo(out);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Makes a self-signed certificate for the address with the JDK's keytool.
     */
    private static SSLContext selfSignedContext(String host) throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "device", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host, "-validity", "365",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } finally {
            Files.deleteIfExists(store.toPath());
        }
    }
}
