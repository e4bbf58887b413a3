/*
 * Runs the launcher as a separate Java process and checks the protocol lines it prints on standard
 * output. The process works in a temporary directory, with a hosts file that maps a single name.
 * Each test starts a device web server of the kind it needs, launches the process through start
 * and collects lines with readUntil; stop kills both after each test. Two tests stay inside this
 * process instead. One drives HttpsUtilities while answerSecurityAlerts clicks the certificate
 * dialogs; the other checks that KnownHosts reports a failed write.
 */
package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.appletLauncher.utils.Utils;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.http.utils.HttpsUtilities;
import hmi.network.http.utils.KnownHosts;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import stubs.device.DeviceWebServer;

/**
 * Starts the Applet Launcher as the Device Browser does (its own process, default AppContext mode) against
 * the stand-in device and reads the stdout protocol. Host names resolve only through a hosts file.
 */
@Timeout(60)
public class AppletLauncherProcessTest {

    /**
     * The error lines are compared with texts from this bundle; the launcher is started with the
     * English locale.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("localization.Resources");

    @TempDir
    Path dir;

    private DeviceWebServer device;
    private Process launcher;

    @AfterEach
    void stop() {
        // A forcible kill, since the process may still be waiting on stdin or on a dialog.
        if (launcher != null) {
            launcher.destroyForcibly();
        }
        if (device != null) {
            device.stop();
        }
    }

    private BufferedReader start(String address, String... options) throws IOException {
        // jdk.net.hosts.file makes the child resolve names only through this file, so any unlisted
        // name fails to resolve.
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.2 standin\n");
        // Uses the test's own JVM and class path, and exports sun.awt to code on the class path.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djdk.net.hosts.file=" + hosts,
            "-cp", System.getProperty("java.class.path"), "hmi.appletLauncher.hirschmann.HirschmannAppletLauncher",
            "-address", address, "-locale", "en"));
        command.addAll(List.of(options));
        // Stderr goes to a file in the working directory; only stdout is read by the tests.
        launcher = new ProcessBuilder(command).directory(dir.toFile()).redirectError(new File(dir.toFile(), "err"))
            .start();
        return new BufferedReader(new InputStreamReader(launcher.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Reads the protocol lines (no header dump) up to the first line that starts with one of the ends. */
    private static List<String> readUntil(BufferedReader out, String... ends) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            // Only protocol lines are kept, but every line, kept or not, is checked against the
            // ends.
            if (line.matches("(ImageFileName|ProductName|Address|Error|Info):.*|Finished")) {
                lines.add(line);
            }
            for (String end : ends) {
                if (line.startsWith(end)) {
                    return lines;
                }
            }
        }
        // Reached at end of stream, so a launcher that exits early yields a short list instead of
        // a hang.
        return lines;
    }

    @Test
    void opensTheAppletOfAKnownHttpsDeviceThenShowAndExit() throws Exception {
        device = new DeviceWebServer("127.0.0.2", -1, 0, DeviceWebServer.Kind.APPLET, null);
        int port = device.getHttpsPort();
        // Fetches the server certificate over a trust-all TLS connection and stores its SHA-256
        // fingerprint for host and port. The launcher then finds the host already known.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new TrustAllManager() }, null);
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.2", port)) {
            X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            Files.writeString(dir.resolve("ssl_known_hosts"),
                "127.0.0.2 " + port + " " + Utils.getFingerprint("SHA-256", cert) + "\n");
        }

        BufferedReader out = start("127.0.0.2:" + port);
        assertEquals(List.of("ImageFileName:device.png", "ProductName:Stand-In Device",
            "Address:https://127.0.0.2:" + port, "Finished"), readUntil(out, "Finished", "Error:", "Info:"));
        // The launcher created its cache directory in the working directory.
        assertTrue(Files.exists(dir.resolve("cache")));

        Writer in = new java.io.OutputStreamWriter(launcher.getOutputStream(), StandardCharsets.UTF_8);
        // Show is sent first and its echo line is awaited before EXIT is sent; EXIT must end the
        // process with status 0.
        in.write("Show\n");
        in.flush();
        readUntil(out, "AppletLauncher, received from Stdin: Show");
        in.write("EXIT\n");
        in.flush();
        assertTrue(launcher.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
    }

    @Test
    void refusingAnUnknownCertificateDoesNotConnectInEitherMode() throws Exception {
        device = new DeviceWebServer("127.0.0.2", -1, 0, DeviceWebServer.Kind.APPLET, null);
        // Runs once with AppContext mode on and once with it off; each run starts a new launcher.
        for (String appContext : new String[] {"true", "false"}) {
            BufferedReader out = start("127.0.0.2:" + device.getHttpsPort(), "-XuseAppContext", appContext);
            // the Security Alert closed without trusting (Escape, like Cancel), pressed until the launcher answers
            // XTest without GTK: GTK loaded by AWT here would keep JavaFX from starting in the later tests
            System.setProperty("awt.robot.gtk", "false");
            Robot robot = new Robot();
            // Captured for this run, because the launcher field is replaced in the next iteration.
            Process alerting = launcher;
            // Presses Escape every 500 ms until this launcher exits, since it is not known when
            // the alert opens.
            Thread closer = new Thread(() -> {
                while (alerting.isAlive()) {
                    robot.keyPress(KeyEvent.VK_ESCAPE);
                    robot.keyRelease(KeyEvent.VK_ESCAPE);
                    robot.delay(500);
                }
            });
            closer.setDaemon(true);
            closer.start();
            // Refusing must produce the handshake error line alone: no image, product, address or
            // Finished line may come before it.
            assertEquals(List.of("Error:" + TEXTS.getString("errorText.sslHandshakeError")), readUntil(out, "Error:", "Finished"),
                "-XuseAppContext " + appContext);
            // Killing the launcher also ends this run's closer loop.
            launcher.destroyForcibly();
        }
    }

    @Test
    void handsADeviceWithoutAppletToTheBrowser() throws Exception {
        device = new DeviceWebServer("127.0.0.3", 0, -1, DeviceWebServer.Kind.BAT, null);
        String address = "http://127.0.0.3:" + device.getHttpPort() + "/";
        // For a plain HTTP device the Address line comes first, and Info:BROWSER ends the
        // protocol.
        assertEquals(List.of("Address:" + address, "ImageFileName:device.png", "ProductName:BAT-StandIn Web-GUI",
            "Info:BROWSER"), readUntil(start(address), "Info:", "Error:", "Finished"));
    }

    @Test
    void refusesAnAppletWithoutAllowedPrefix() throws Exception {
        device = new DeviceWebServer("127.0.0.4", 0, -1, DeviceWebServer.Kind.FOREIGN, null);
        List<String> lines = readUntil(start("http://127.0.0.4:" + device.getHttpPort() + "/"), "Error:", "Finished");
        // Only the last line is checked, because the lines before the refusal may vary.
        assertEquals("Error:" + TEXTS.getString("errorText.invalidSignature"), lines.get(lines.size() - 1));
    }

    @Test
    void reportsAnUnknownHost() throws Exception {
        List<String> lines = readUntil(start("unknown.standin"), "Error:", "Finished");
        assertEquals(List.of("Error:" + TEXTS.getString("errorText.invalidAddress") + " https://unknown.standin"), lines);
        assertTrue(launcher.waitFor(20, TimeUnit.SECONDS));
        // An unresolvable address makes the launcher exit with status 1.
        assertEquals(1, launcher.exitValue());
    }

    @Test
    void httpsUtilitiesAskForAnUnknownCertificateAndDoNotFallBackToHttp() throws Exception {
        device = new DeviceWebServer("127.0.0.5", 0, 0, DeviceWebServer.Kind.BAT, null);
        InetAddress address = InetAddress.getByName("127.0.0.5");
        // Cancel in the Security Alert: no connection, and no plain HTTP instead
        Thread answerer = answerSecurityAlerts(JOptionPane.CANCEL_OPTION);
        assertThrows(SSLHandshakeException.class, () -> HttpsUtilities.getHttpsOrHttpUrl(address, device.getHttpsPort()));
        // Stops this answerer so that only the next one answers the second alert.
        answerer.interrupt();
        // trusted this time
        answerer = answerSecurityAlerts(JOptionPane.NO_OPTION);
        // With the certificate accepted, the returned URL must use https.
        assertEquals("https", HttpsUtilities.getHttpsOrHttpUrl(address, device.getHttpsPort()).getProtocol());
        answerer.interrupt();
    }

    @Test
    void aTrustedHostsFileThatCannotBeWrittenIsReported() {
        // /dev/full takes the file but refuses every byte written to it, as a full disk does
        KnownHosts knownHosts = new KnownHosts("/dev/full");
        // The entry exists only in memory until save writes to the device. The writer hides write
        // errors, so this passes only if save checks them and throws.
        knownHosts.addCertToKnownHosts("127.0.0.2", 443, "00:11");
        assertThrows(IOException.class, knownHosts::save);
    }

    /** Answers each Security Alert of this process with the option, as a user clicks it, until interrupted. */
    public static Thread answerSecurityAlerts(int option) {
        // seen holds alerts noticed in an earlier pass. A dialog is answered from the next pass
        // on, about 200 ms after it first showed, and again on each pass while it still shows.
        Thread answerer = new Thread(() -> {
            List<Window> seen = new ArrayList<>();
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && "Security Alert".equals(((JDialog) w).getTitle())) {
                        // answered once it has been showing for a while (an answer as it opens would be reset)
                        if (seen.contains(w)) {
                            // The option pane is the first component of the dialog's content pane;
                            // its value is set on the event dispatch thread.
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            EventQueue.invokeLater(() -> pane.setValue(option));
                        } else {
                            seen.add(w);
                        }
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // A daemon thread, so an answerer that is never interrupted does not keep the JVM alive.
        answerer.setDaemon(true);
        answerer.start();
        return answerer;
    }
}
