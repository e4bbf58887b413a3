/*
 * Drives the factory-password change through the ChangePasswordPane dialog and through
 * Utils.changePassword, against local DeviceWebServer instances that serve either HTTPS on 443 or
 * HTTP on 80. The device rows are built by reflection with the fpc flag set and passed to the
 * dialog; submit types a password and collects the alert texts that follow. A background thread
 * from answerSecurityAlerts answers each certificate prompt with a chosen option and is
 * interrupted afterwards. All tests are skipped unless the user is root, because the servers bind
 * to those low ports.
 */
package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static hmi.appletLauncher.AppletLauncherProcessTest.answerSecurityAlerts;

import hmi.apps.deviceBrowser.FxTestSupport;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.types.MacAddress;

import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.DeviceWebServer;

/**
 * The factory-password change from its dialog against stand-in devices on 127.0.0.21 (MOPS path over TLS 443) and
 * 127.0.0.22 (form path over plain 80; needs root for the ports). The stand-in's self-signed certificate is trusted
 * in the Security Alert as a user does.
 */
class ChangePasswordPaneControllerTest {

    @BeforeAll
    static void startFx() {
        // An assumption that fails in BeforeAll skips the whole class, so no test tries to bind
        // ports 80 or 443 without the rights.
        assumeTrue("root".equals(System.getProperty("user.name")), "ports 80 and 443 need root");
        FxTestSupport.start();
    }

    @Test
    void changesOnBothPathsThenDevicesRefuseTheFactoryPassword() throws Exception {
        // A port of -1 turns that protocol off, so this server answers only on TLS port 443 and
        // the next one only on plain port 80.
        DeviceWebServer mopsDevice = new DeviceWebServer("127.0.0.21", -1, 443, DeviceWebServer.Kind.BAT, null);
        DeviceWebServer formDevice = new DeviceWebServer("127.0.0.22", 80, -1, DeviceWebServer.Kind.BAT, null);
        try {
            // The two version strings select the two change paths that the class description
            // names, and each sysName is the text that a failure alert lists.
            List<ScanPaneController.Device> devices = List.of(device("127.0.0.21", "HiOS-2A-09.0.00", "mopsDevice"),
                device("127.0.0.22", "L2P-09.0.00", "formDevice"));
            Map<String, Object> ns = dialog(devices);
            // NO_OPTION is the answer that trusts the self-signed certificate; this thread keeps
            // answering through both submits below.
            Thread answerer = answerSecurityAlerts(JOptionPane.NO_OPTION);

            // A single success alert covers both devices, and the fpc flag of each device is
            // cleared afterwards.
            assertEquals(List.of("The password has been changed."), submit(ns, "newSecret1"));
            assertFalse(devices.get(0).fpcProperty().get());
            assertFalse(devices.get(1).fpcProperty().get());

            // the factory password is no longer valid: both devices refuse
            devices.forEach(d -> d.setFpc(true));
            // With fpc set to true again, the dialog tries the factory password once more; both
            // servers refuse it, and the first alert must end with the sysNames of the failing
            // devices, comma-joined in list order.
            List<String> alerts = submit(ns, "newSecret2");
            assertTrue(alerts.get(0).endsWith("mopsDevice,formDevice"), alerts.toString());
            answerer.interrupt();
        } finally {
            mopsDevice.stop();
            formDevice.stop();
        }
    }

    @Test
    void sendsThePasswordShownOnScreen() throws Exception {
        DeviceWebServer formDevice = new DeviceWebServer("127.0.0.23", 80, -1, DeviceWebServer.Kind.BAT, null);
        try {
            ScanPaneController.Device device = device("127.0.0.23", "L2P-09.0.00", "formDevice");
            Map<String, Object> ns = dialog(List.of(device));
            // "Show password" ticked before typing: the password is typed in the visible field only
            FxTestSupport.run(() -> {
                ((CheckBox) ns.get("showPasswordCheckBox")).setSelected(true);
                ((TextField) ns.get("newPasswordFieldUnmasked")).setText("Shown-4dX");
                ((Button) ns.get("okButton")).fire();
            });
            // If no alert appears within 10 s, waitFor returns false, and the message reads that
            // as the OK button having stayed disabled with only the unmasked field filled.
            assertTrue(FxTestSupport.waitFor(() -> !FxTestSupport.alerts().isEmpty(), 10000), "OK was disabled");
            assertEquals(List.of("The password has been changed."), FxTestSupport.call(FxTestSupport::alerts));
            FxTestSupport.run(FxTestSupport::closeAlerts);

            // the device takes the password that was on screen
            SyncCallback<Object> changed = new SyncCallback<>();
            // Changing from Shown-4dX succeeds only if the device stored exactly the text typed in
            // the unmasked field; a failure surfaces as an exception from this call or from run
            // and fails the test.
            Utils.changePassword(device, "Shown-4dX", "next-5e", changed);
            changed.run();
        } finally {
            formDevice.stop();
        }
    }

    @Test
    void sendsNoPasswordToADeviceTheUserDoesNotTrust() throws Exception {
        DeviceWebServer tlsDevice = new DeviceWebServer("127.0.0.24", -1, 443, DeviceWebServer.Kind.BAT, null);
        DeviceWebServer plainDevice = new DeviceWebServer("127.0.0.25", 80, -1, DeviceWebServer.Kind.BAT, null);
        try {
            ScanPaneController.Device device = device("127.0.0.24", "HiOS-2A-09.0.00", "tlsDevice");
            // Cancel in the Security Alert for the unknown certificate: nothing is sent
            assertThrows(SSLHandshakeException.class, () -> change(device, JOptionPane.CANCEL_OPTION));
            // The cancel is repeated with the other version string, so both change paths must
            // refuse the untrusted certificate before any password is sent.
            assertThrows(SSLHandshakeException.class,
                () -> change(device("127.0.0.24", "L2P-09.0.00", "tlsDevice"), JOptionPane.CANCEL_OPTION));
            // trusted this time: the device still takes its factory password
            change(device, JOptionPane.NO_OPTION);
            // a HiOS device that answers on HTTP only gets no password in clear text
            assertThrows(ConnectException.class,
                () -> change(device("127.0.0.25", "HiOS-2A-09.0.00", "plainDevice"), JOptionPane.NO_OPTION));
        } finally {
            tlsDevice.stop();
            plainDevice.stop();
        }
    }

    /** Changes the factory password and answers the Security Alerts with the option. */
    private static void change(ScanPaneController.Device device, int option) throws Exception {
        // The answerer starts before the change so it is ready when the certificate prompt opens,
        // and the finally block interrupts it even when the change throws, so no answering thread
        // outlives the call.
        Thread answerer = answerSecurityAlerts(option);
        try {
            SyncCallback<Object> changed = new SyncCallback<>();
            Utils.changePassword(device, "private", "newSecret3", changed);
            changed.run();
        } finally {
            answerer.interrupt();
        }
    }

    /**
     * Loads the dialog on the FX thread, gives it a new Stage and LoadPanel, passes the device
     * rows, and returns the namespace so callers can reach the controls by fx:id.
     */
    private static Map<String, Object> dialog(List<ScanPaneController.Device> devices) throws Exception {
        FXMLLoader loader = FxTestSupport.loader("ChangePasswordPane");
        return FxTestSupport.call(() -> {
            loader.load();
            ChangePasswordPaneController controller = loader.getController();
            controller.setStage(new Stage());
            controller.setLoadPanel(new LoadPanel());
            controller.setEntries(devices);
            return loader.getNamespace();
        });
    }

    /**
     * Types the same password into both fields so that they match, fires OK, waits up to 10 s for
     * an alert, then reads and closes the alerts in one FX-thread call so the next submit starts
     * with none open; if nothing appears in time, the list is empty and the caller's check fails.
     */
    private static List<String> submit(Map<String, Object> ns, String password) throws Exception {
        FxTestSupport.run(() -> {
            ((TextField) ns.get("newPasswordField")).setText(password);
            ((TextField) ns.get("confirmPasswordField")).setText(password);
            ((Button) ns.get("okButton")).fire();
        });
        FxTestSupport.waitFor(() -> !FxTestSupport.alerts().isEmpty(), 10000);
        return FxTestSupport.call(() -> {
            List<String> alerts = FxTestSupport.alerts();
            FxTestSupport.closeAlerts();
            return alerts;
        });
    }

    /** A scanned device with the FPC flag (the scan's own constructor is private). */
    private static ScanPaneController.Device device(String ip, String softwareVersion, String sysName) throws Exception {
        // The parameter types must match the private constructor exactly and in order; any
        // mismatch throws NoSuchMethodException.
        Constructor<ScanPaneController.Device> c = ScanPaneController.Device.class.getDeclaredConstructor(int.class,
            MacAddress.class, String.class, String.class, String.class, String.class, String.class, String.class,
            boolean.class, boolean.class, OctetString.class, Integer32.class, String.class, Boolean.class);
        c.setAccessible(true);
        // The ip and softwareVersion arguments choose the device's address and change path, and
        // sysName sets the name that alerts report; the device starts with its fpc flag set, which
        // the tests expect to be true before each change.
        return c.newInstance(1, new MacAddress("00:80:63:00:00:01"), "-", ip, "255.0.0.0", "0.0.0.0", softwareVersion,
            "product", true, false, OctetString.valueOf("uuid"), Integer32.valueOf(3), sysName, Boolean.TRUE);
    }
}
