package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.FxTestSupport;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.network.base.asn1.OctetString;
import hmi.network.hidiscovery.v2.CaptureDevice;

import java.net.NetworkInterface;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.HiDiscoveryResponder;

/**
 * Scan, blink and set through the main window's scan pane, against the device stand-in on a veth pair that the test
 * creates (no datagram leaves this machine).
 */
class ScanPaneControllerTest {
    private static final String INTERFACE = "dbt0";
    /**
     * This uses the same name-and-address/prefix form that the failure test passes to
     * CaptureDevice.parseString; setLastCaptureInterface uses it to make each scan run on dbt0.
     */
    private static final String CAPTURE_DEVICE = INTERFACE + " 198.18.6.1/24";

    private static HiDiscoveryResponder responder;
    private static Stage stage;
    private static Map<String, Object> namespace;
    private static MainWindowController mainWindow;

    /**
     * Runs ip with the given arguments, discards its output and waits for it to exit; the exit
     * status is ignored, so a failing step such as deleting a link that does not exist does not
     * stop the setup.
     */
    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @BeforeAll
    static void setUp() throws Exception {
        FxTestSupport.start();
        // Deleting first removes any pair left from an earlier run, so the add that follows does
        // not fail on an existing name.
        ip("link", "del", INTERFACE);
        ip("link", "add", INTERFACE, "type", "veth", "peer", "name", "dbt1");
        ip("addr", "add", "198.18.6.1/24", "dev", INTERFACE);
        ip("link", "set", INTERFACE, "multicast", "on");
        ip("link", "set", INTERFACE, "up");
        ip("link", "set", "dbt1", "up");
        // NetworkInterface.getByName returns null for an interface that does not exist, so the
        // responder is created only after the link has been added and brought up.
        responder = new HiDiscoveryResponder(NetworkInterface.getByName(INTERFACE), 2);

        FXMLLoader loader = FxTestSupport.loader("MainWindow");
        stage = FxTestSupport.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(loader.load()));
            mainWindow = loader.getController();
            mainWindow.init(s, new NetworkConfig(), new AppletLauncherManager(), new StartUtilities());
            s.show();
            return s;
        });
        namespace = loader.getNamespace();
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The stage closes first, then the responder, and the link is deleted last; deleting one
        // end of a veth pair also removes its dbt1 peer.
        FxTestSupport.run(stage::close);
        responder.close();
        ip("link", "del", INTERFACE);
    }

    @AfterEach
    void closeDialogs() throws Exception {
        FxTestSupport.run(() -> {
            FxTestSupport.closeAlerts();
            // configurationStage is closed even when no dialog was opened, because closing a stage
            // that is not showing has no effect.
            mainWindow.configurationStage.close();
        });
    }

    private static Node scanPane(String id) {
        return ((Parent) namespace.get("scanPane")).lookup(id);
    }

    @SuppressWarnings("unchecked")
    private static TableView<ScanPaneController.Device> table() {
        return (TableView<ScanPaneController.Device>) scanPane("#tableView");
    }

    private static void scan() throws Exception {
        FxTestSupport.run(() -> {
            // The table is cleared before the scan so that the wait below counts only the devices
            // that answer this scan.
            table().getItems().clear();
            ((ScanPaneController) namespace.get("scanPaneController")).setLastCaptureInterface(CAPTURE_DEVICE);
            ((Button) scanPane("#scanButton")).fire();
        });
        // Waits up to 20 s for both devices to appear; fewer rows fail the test.
        assertTrue(FxTestSupport.waitFor(() -> table().getItems().size() == 2, 20000));
    }

    /**
     * Finds the row by its current address; orElseThrow fails the test if no row matches.
     */
    private static ScanPaneController.Device row(String ipAddress) throws Exception {
        return FxTestSupport.call(() -> table().getItems().stream()
                .filter(d -> d.getIpAddress().get().equals(ipAddress)).findFirst().orElseThrow());
    }

    /** Selects the device, opens the configuration dialog from the context menu, enters the values and confirms. */
    private static void configure(ScanPaneController.Device device, String ipAddress, String name) throws Exception {
        FxTestSupport.run(() -> {
            table().getSelectionModel().clearSelection();
            table().getSelectionModel().select(device);
            for (MenuItem item : table().getContextMenu().getItems()) {
                if ("configureMenuItem".equals(item.getId())) {
                    item.fire();
                }
            }
            assertTrue(mainWindow.configurationStage.isShowing());
            Parent dialog = mainWindow.configurationStage.getScene().getRoot();
            ((TextField) dialog.lookup("#ipAddressField")).setText(ipAddress);
            ((TextField) dialog.lookup("#nameField")).setText(name);
            // The dialog's OK button is found as the default button among the nodes with the style
            // class button, so no fx:id is needed.
            dialog.lookupAll(".button").stream().map(Button.class::cast).filter(Button::isDefaultButton)
                    .findFirst().orElseThrow().fire();
        });
    }

    /**
     * Compares against the localized text for the key rather than the key itself, and waits up to
     * 15 s for it to appear.
     */
    private static boolean alertShows(String key) throws Exception {
        return FxTestSupport.waitFor(() -> FxTestSupport.alerts().contains(LocalizationUtils.getString(key)), 15000);
    }

    @Test
    void scanBlinkAndSetChangeTheDevice() throws Exception {
        scan();
        ScanPaneController.Device device = row("127.0.0.2");
        assertEquals("HiOS-2A-09.0.00", device.getSoftwareVersion().get());

        // Blink is turned on before the set, so finding it still on after a fresh scan shows that
        // the device kept the blink state.
        FxTestSupport.run(() -> device.blinkProperty().set(true));
        configure(device, "127.0.0.12", "renamed");
        assertTrue(alertShows("parameter.changed.success"));
        assertEquals("127.0.0.12", FxTestSupport.call(() -> device.getIpAddress().get()));

        // the stand-in reports the new values
        FxTestSupport.run(FxTestSupport::closeAlerts);
        // A fresh scan clears the table, so the row with the new address and name must come from
        // the device's reply.
        scan();
        ScanPaneController.Device changed = row("127.0.0.12");
        assertEquals("renamed", changed.getSysName().get());
        assertTrue(changed.blinkProperty().get());
    }

    @Test
    void setNotConfirmed() throws Exception {
        scan();
        ScanPaneController.Device device = FxTestSupport.call(() -> table().getItems().get(0));
        // no device has this uuid, so none confirms
        device.setUuid(OctetString.valueOf("no such device"));
        // The address is left unchanged so that only the name differs; the row must keep its old
        // sysName because the set is never confirmed.
        configure(device, device.getIpAddress().get(), "unconfirmed");
        assertTrue(alertShows("parameter.changed.unknown"));
        assertTrue(FxTestSupport.call(() -> !device.getSysName().get().equals("unconfirmed")));
    }

    @Test
    void invalidAddressIsRefused() throws Exception {
        scan();
        ScanPaneController.Device device = FxTestSupport.call(() -> table().getItems().get(0));
        for (String address : new String[] {"300.1.2.3", "127..0.0.5"}) {
            configure(device, address, "invalid");
            assertTrue(alertShows("errorText.invalidParamter"), address);
            assertTrue(FxTestSupport.call(mainWindow.configurationStage::isShowing));
            // Only the alert is closed before the next address is tried.
            FxTestSupport.run(FxTestSupport::closeAlerts);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void scanFailureIsReported() throws Exception {
        FxTestSupport.run(() -> {
            // an interface that does not exist (any more)
            ((ComboBox<CaptureDevice>) scanPane("#networkInterfaceComboBox")).setValue(CaptureDevice.parseString("nosuch0 192.0.2.99/24"));
            ((Button) scanPane("#scanButton")).fire();
        });
        assertTrue(alertShows("errorText.scan.failure"));
        // owned by the main window, which gets the focus back when it closes (else its context menus close at once)
        assertTrue(FxTestSupport.call(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage
                && ((Stage) w).getOwner() == stage && w.getScene().getRoot() instanceof DialogPane)));
    }

    @Test
    void contextMenuWithoutSelectionOffersNothing() throws Exception {
        // The menu is shown and hidden once before its items are read; with no row selected, every
        // item must then be disabled.
        assertTrue(FxTestSupport.call(() -> {
            table().getSelectionModel().clearSelection();
            ContextMenu menu = table().getContextMenu();
            menu.show(table(), 0, 0);
            menu.hide();
            return menu.getItems().stream().allMatch(MenuItem::isDisable);
        }));
    }
}
