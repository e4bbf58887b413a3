package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import hmi.appletLauncher.components.AuthenticatorDialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.JApplet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import stubs.device.DeviceWebServer;

/**
 * Opens the stand-in device's applet in exec mode (no AppContext of its own), in this JVM.
 */
@Timeout(60)
class AppletManagerTest {

    @TempDir
    Path cache;

    @Test
    void createsTheAppletFromTheDevicePage() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        DeviceWebServer device = new DeviceWebServer("127.0.0.2", 0, -1, DeviceWebServer.Kind.APPLET, null);
        try {
            AppletManager manager = new AppletManager(new URL("http://127.0.0.2:" + device.getHttpPort() + "/"), false);
            JApplet applet = manager.createApplet(cache.toFile(), 5000, "admin", "secret");

            assertEquals("hmi.webif.standin.StandInApplet", applet.getClass().getName());
            assertInstanceOf(AppletClassLoader.class, applet.getClass().getClassLoader());
            assertEquals("Netscpe SUN", manager.getAppletStub().getParameter("scripted"));
            assertEquals("admin", manager.getAppletStub().getParameter("user"));
            assertTrue(manager.getInspector().getTitle().startsWith("Stand-In Device"));
            File[] jars = cache.toFile().listFiles();
            assertEquals(1, jars.length);
            assertTrue(jars[0].getName().matches("webif__[0-9]+\\.jar"));
        } finally {
            device.stop();
        }
    }

    @Test
    void asksForTheLoginOfAProtectedDevice() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        DeviceWebServer device = new DeviceWebServer("127.0.0.5", 0, -1, DeviceWebServer.Kind.APPLET, "admin:secret");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            AppletManager manager = new AppletManager(new URL("http://127.0.0.5:" + device.getHttpPort() + "/"), false);
            Future<JApplet> applet = executor.submit(() -> manager.createApplet(cache.toFile(), 5000, null, null));
            AuthenticatorDialog dialog = null;
            while (dialog == null) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof AuthenticatorDialog && window.isShowing()) {
                        dialog = (AuthenticatorDialog) window;
                    }
                }
            }
            AuthenticatorDialog login = dialog;
            EventQueue.invokeAndWait(() -> {
                login.getUsernameTextField().setText("admin");
                login.getPasswordTextField().setText("secret");
                login.getRootPane().getDefaultButton().doClick();
            });
            assertEquals("hmi.webif.standin.StandInApplet", applet.get(20, TimeUnit.SECONDS).getClass().getName());
        } finally {
            Authenticator.setDefault(null);
            executor.shutdownNow();
            device.stop();
        }
    }
}
