package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import javax.swing.JApplet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.device.DeviceWebServer;

/**
 * Opens the stand-in device's applet in exec mode (no AppContext of its own), in this JVM.
 */
class AppletManagerTest {

    @TempDir
    Path cache;

    @Test
    void createsTheAppletFromTheDevicePage() throws Exception {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        DeviceWebServer device = new DeviceWebServer("127.0.0.2", 0, -1, DeviceWebServer.Kind.APPLET);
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
}
