/*
 * Exercises AppletManager and AppletInspector against local HTTP servers on separate loopback
 * addresses. Some tests use DeviceWebServer and others use a minimal HttpServer from serve() that
 * hands out jars built by jar(). Each applet test sets the company defaults first, builds a
 * manager for the device URL and calls createApplet with the temp cache directory, a number and
 * optional credentials. It then checks the returned applet, its class loader, the stub parameters
 * and the files left in the cache. Servers are stopped in finally blocks so a failed assertion
 * does not leave a port bound.
 */
package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import hmi.appletLauncher.components.AuthenticatorDialog;
import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import com.sun.net.httpserver.HttpServer;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.JApplet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import hmi.webif.standin.StandInApplet;
import stubs.device.DeviceWebServer;

/**
 * Opens the stand-in device's applet in exec mode (no AppContext of its own), in this JVM.
 */
@Timeout(60)
class AppletManagerTest {

    /**
     * JUnit makes a fresh empty directory for each test, so the file counts asserted below start
     * from zero.
     */
    @TempDir
    Path cache;

    @Test
    void createsTheAppletFromTheDevicePage() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        // Port 0 picks a free HTTP port, -1 starts no HTTPS server, and the null login means the
        // device asks for no Basic authentication.
        DeviceWebServer device = new DeviceWebServer("127.0.0.2", 0, -1, DeviceWebServer.Kind.APPLET, null);
        try {
            AppletManager manager = new AppletManager(new URL("http://127.0.0.2:" + device.getHttpPort() + "/"), false);
            // Credentials are passed even though this device needs none; the test later sees
            // "admin" as the stub's user parameter.
            JApplet applet = manager.createApplet(cache.toFile(), 5000, "admin", "secret");

            assertEquals("hmi.webif.standin.StandInApplet", applet.getClass().getName());
            // StandInApplet is also on the test class path, so this checks that the returned class
            // came from the launcher's own loader.
            assertInstanceOf(AppletClassLoader.class, applet.getClass().getClassLoader());
            // The device page writes the "scripted" param only from its script, so this checks
            // that the script's output was read.
            assertEquals("Netscpe SUN", manager.getAppletStub().getParameter("scripted"));
            assertEquals("admin", manager.getAppletStub().getParameter("user"));
            assertTrue(manager.getInspector().getTitle().startsWith("Stand-In Device"));
            File[] jars = cache.toFile().listFiles();
            assertEquals(1, jars.length);
            // The cached name is the archive's base name, two underscores, a number and ".jar";
            // the manifest test below shows the number is the jar's byte length.
            assertTrue(jars[0].getName().matches("webif__[0-9]+\\.jar"));
        } finally {
            device.stop();
        }
    }

    @Test
    void asksForTheLoginOfAProtectedDevice() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        // With this login every request needs Basic authentication, and createApplet gets null
        // credentials, so it has to prompt.
        DeviceWebServer device = new DeviceWebServer("127.0.0.5", 0, -1, DeviceWebServer.Kind.APPLET, "admin:secret");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            AppletManager manager = new AppletManager(new URL("http://127.0.0.5:" + device.getHttpPort() + "/"), false);
            // createApplet blocks until the login is answered, so it runs on another thread while
            // this one looks for the dialog.
            Future<JApplet> applet = executor.submit(() -> manager.createApplet(cache.toFile(), 5000, null, null));
            AuthenticatorDialog dialog = null;
            // Polls all windows every 100 ms until an AuthenticatorDialog is showing; the
            // class-level 60 s timeout ends the test if none appears.
            while (dialog == null) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof AuthenticatorDialog && window.isShowing()) {
                        dialog = (AuthenticatorDialog) window;
                    }
                }
            }
            AuthenticatorDialog login = dialog;
            // The Swing fields are filled on the event dispatch thread, and invokeAndWait returns
            // only after the default button has been clicked.
            EventQueue.invokeAndWait(() -> {
                login.getUsernameTextField().setText("admin");
                login.getPasswordTextField().setText("secret");
                login.getRootPane().getDefaultButton().doClick();
            });
            assertEquals("hmi.webif.standin.StandInApplet", applet.get(20, TimeUnit.SECONDS).getClass().getName());
        } finally {
            // Resets the JVM-wide default Authenticator so it cannot answer prompts in later
            // tests.
            Authenticator.setDefault(null);
            executor.shutdownNow();
            device.stop();
        }
    }

    /** An applet without an allowed prefix that notes when its class is initialized. */
    public static class Probe extends JApplet {
        static {
            // The static block runs only when the class is initialized, so a set property shows
            // that Probe was initialized.
            System.setProperty("hmi.test.probe", "initialized");
        }
    }

    /** Serves the page with an applet tag for the class in archive and the given files (by their name). */
    private static HttpServer serve(String code, String archive, Map<String, byte[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.62", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The root path gets the applet page; any other path is looked up by its last segment,
            // so "/webif/applet.jar" maps to "applet.jar".
            byte[] body = path.equals("/") ? ("<html><head><title>Device</title></head><body><applet code=\"" + code
                + ".class\" codebase=\"/\" archive=\"" + archive + "\"></applet></body></html>")
                .getBytes(StandardCharsets.UTF_8) : files.get(path.substring(path.lastIndexOf('/') + 1));
            // An unknown name gets 404 with length -1, meaning no body, and the empty write keeps
            // one code path for both cases.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        return server;
    }

    /** An unsigned jar with the class (or none) and a manifest Class-Path (or none). */
    private static byte[] jar(Class<?> type, String classPath) throws Exception {
        // Manifest writes its main attributes only when Manifest-Version is present, so it is set
        // first.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            // A null type leaves only the manifest in the jar, as the common.jar library uses.
            if (type != null) {
                String name = type.getName().replace('.', '/') + ".class";
                // Copies the compiled class file from the test class path into an entry named
                // after the class.
                try (InputStream in = type.getClassLoader().getResourceAsStream(name)) {
                    out.putNextEntry(new JarEntry(name));
                    in.transferTo(out);
                }
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void refusesAForeignAppletBeforeItsCodeRuns() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        // Probe's package has no allowed prefix, so the manager must refuse it.
        HttpServer device = serve(Probe.class.getName(), "probe.jar", Map.of("probe.jar", jar(Probe.class, null)));
        try {
            AppletManager manager = new AppletManager(new URL("http://127.0.0.62:" + device.getAddress().getPort() + "/"), false);
            assertThrows(UnauthorizedAppletException.class, () -> manager.createApplet(cache.toFile(), 5000, null, null));
            // The property stays unset only if Probe's static initializer never ran, showing the
            // class was refused before being initialized.
            assertNull(System.getProperty("hmi.test.probe"));
        } finally {
            device.stop(0);
        }
    }

    @Test
    void keepsAManifestLibraryInTheCache() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        // The applet jar sits under webif/ and its manifest names ../common.jar, which resolves to
        // /common.jar on this server.
        HttpServer device = serve(StandInApplet.class.getName(), "webif/applet.jar",
            Map.of("applet.jar", jar(StandInApplet.class, "../common.jar"), "common.jar", jar(null, null)));
        try {
            // A subdirectory serves as the save directory so the last assertion can check that
            // nothing was written into the temp root.
            File saveDir = Files.createDirectory(cache.resolve("cache")).toFile();
            AppletManager manager = new AppletManager(new URL("http://127.0.0.62:" + device.getAddress().getPort() + "/"), false);
            manager.createApplet(saveDir, 5000, null, null);
            // Two files are expected: the applet jar and the manifest library.
            assertEquals(2, saveDir.listFiles().length);
            // The expected name's number comes from the length of a freshly built library jar.
            assertTrue(new File(saveDir, "common__" + jar(null, null).length + ".jar").exists());
            assertEquals(1, cache.toFile().listFiles().length);
        } finally {
            device.stop(0);
        }
    }

    @Test
    void httpsToAPlainHttpPortFailsToConnect() throws Exception {
        DeviceWebServer device = new DeviceWebServer("127.0.0.2", 0, -1, DeviceWebServer.Kind.APPLET, null);
        try {
            // HTTPS is sent to the plain HTTP port, so the TLS handshake gets no valid answer.
            AppletManager manager = new AppletManager(new URL("https://127.0.0.2:" + device.getHttpPort() + "/"), false);
            // The call runs on another thread and is aborted after 20 s, so a hanging handshake
            // fails the test instead of blocking it.
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(ConnectException.class, () -> manager.createApplet(cache.toFile(), 2000, null, null)));
        } finally {
            device.stop();
        }
    }

    @Test
    void readsTheWholeTitleOfADeviceWithoutApplet() throws Exception {
        // The BAT kind serves a page without an applet, whose title is read instead.
        DeviceWebServer device = new DeviceWebServer("127.0.0.3", 0, -1, DeviceWebServer.Kind.BAT, null);
        try {
            AppletInspector inspector = new AppletInspector(new URL("http://127.0.0.3:" + device.getHttpPort() + "/"));
            inspector.readBatSystemName();
            // The expected name is the full title text, with nothing cut at the hyphen or space.
            assertEquals("BAT-StandIn Web-GUI", inspector.getDeviceName());
        } finally {
            device.stop();
        }
    }

    @Test
    void aSecondPageGetsOnlyTheParametersItsScriptWrites() throws Exception {
        // Each inspector fills %s with its own parameter name, and the script's writeln emits a
        // param tag with that name.
        String page = "<html><head><script><!--\ndocument.writeln('<param name=\"%s\" value=\"1\">');\n--></script></head>"
            + "<body><applet code=\"hmi.webif.A.class\" codebase=\"/\" archive=\"a.jar\"></applet></body></html>";
        AppletInspector first = new AppletInspector(new URL("http://127.0.0.62/"));
        first.interpretIndexPage(new StringReader(String.format(page, "first")));
        AppletInspector second = new AppletInspector(new URL("http://127.0.0.62/"));
        second.interpretIndexPage(new StringReader(String.format(page, "second")));
        assertEquals("1", second.getAppletStub().getParameter("second"));
        // The first inspector's parameter must not appear here, so script-written parameters are
        // not shared between inspectors.
        assertNull(second.getAppletStub().getParameter("first"));
    }
}
