/*
 * Before each test, shows a full main window on a new stage with a fresh NetworkConfig and
 * AppletLauncherManager that the tests keep for their checks; after each test, it stops every
 * launcher and closes every window. One test enters a device URL and follows a launcher run into
 * the history, another removes history devices from the tile view and from the table view, and the
 * last sets options through the Options dialog and reads them back through storeSettings. The
 * history pane and its controls are found through the loader namespace and lookups by CSS id.
 */
package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.FxTestSupport;
import hmi.apps.deviceBrowser.components.MiniIconAnimationButton;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.StartUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.device.DeviceWebServer;

/**
 * The main window's jobs: open a device's web interface through the Applet Launcher, the device history views and
 * the options.
 */
class MainWindowControllerTest {
    /**
     * JUnit creates a new instance for each test method, and showMainWindow fills these fields
     * each time, so nothing carries over between tests.
     */
    private Stage stage;
    private Map<String, Object> namespace;
    private MainWindowController mainWindow;
    private NetworkConfig networkConfig;
    private AppletLauncherManager appletLauncherManager;

    @BeforeAll
    static void startFx() {
        FxTestSupport.start();
    }

    @BeforeEach
    void showMainWindow() throws Exception {
        networkConfig = new NetworkConfig();
        appletLauncherManager = new AppletLauncherManager();
        FXMLLoader loader = FxTestSupport.loader("MainWindow");
        // Loading, init and show run on the FX thread; init gets the config and launcher manager
        // held in the fields, so the tests can inspect what the window changes.
        stage = FxTestSupport.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(loader.load()));
            mainWindow = loader.getController();
            mainWindow.init(s, networkConfig, appletLauncherManager, new StartUtilities());
            s.show();
            return s;
        });
        namespace = loader.getNamespace();
    }

    @AfterEach
    void close() throws Exception {
        // Launchers are stopped before the windows close; Window.getWindows() is copied because
        // closing a stage removes it from that list while the loop is iterating over it.
        appletLauncherManager.stopAll();
        FxTestSupport.run(() -> {
            for (Window w : new java.util.ArrayList<>(Window.getWindows())) {
                ((Stage) w).close();
            }
        });
    }

    private Parent history() {
        return (Parent) namespace.get("selectionPane");
    }

    @SuppressWarnings("unchecked")
    private TableView<DeviceInfo> historyTable() {
        // lookup searches the history pane's scene graph by CSS id and returns null if no node has
        // that id.
        return (TableView<DeviceInfo>) history().lookup("#tableView");
    }

    @Test
    void openGuiStartsTheAppletLauncherAndAddsTheDevice() throws Exception {
        // Port 0 lets the server choose a free HTTP port, which getHttpPort reads back, and -1
        // leaves TLS off.
        DeviceWebServer device = new DeviceWebServer("127.0.0.22", 0, -1, DeviceWebServer.Kind.APPLET, null);
        File cache = new File(System.getProperty("user.dir"), "cache");
        // The names already in the cache folder are recorded so the finally block deletes only the
        // files that this run adds.
        List<String> cached = cache.exists() ? Arrays.asList(cache.list()) : List.of();
        try {
            String address = "http://127.0.0.22:" + device.getHttpPort() + "/";
            TextField urlTextField = (TextField) ((Parent) namespace.get("deviceAction")).lookup("#urlTextField");
            FxTestSupport.run(() -> {
                urlTextField.setText(address);
                // Firing an ActionEvent on the field submits the address the same way that
                // pressing Enter would.
                urlTextField.fireEvent(new ActionEvent());
            });
            // ./AppletLauncher.sh reports Finished: the device is in the history and marked open
            assertTrue(FxTestSupport.waitFor(() -> historyTable().getItems().size() == 1
                    && historyTable().getItems().get(0).openProperty().get(), 60000));
            // A calls count of 1 and isModified show that the first open added the device to the
            // network config's history exactly once.
            DeviceInfo entry = FxTestSupport.call(() -> historyTable().getItems().get(0));
            assertEquals("Stand-In Device", entry.productNameProperty().get());
            assertEquals(1, entry.callsProperty().get());
            assertTrue(networkConfig.isModified());

            // an IPv6 address while that launcher runs gets a launcher of its own, which reports it unreachable
            FxTestSupport.run(() -> {
                // [::1]:1 is the IPv6 loopback address on port 1, where nothing is expected to
                // answer.
                urlTextField.setText("[::1]:1");
                urlTextField.fireEvent(new ActionEvent());
            });
            assertTrue(FxTestSupport.waitFor(() -> FxTestSupport.alerts().contains("The device cannot be reached: http://[::1]:1"), 30000));
            FxTestSupport.run(FxTestSupport::closeAlerts);

            // the launcher ends: the device is no longer open
            appletLauncherManager.stopAll();
            // stopAll ends the launcher, and the open flag clears only once that end is reported,
            // so the test waits up to 20 s for it.
            assertTrue(FxTestSupport.waitFor(() -> !entry.openProperty().get(), 20000));
        } finally {
            device.stop();
            // the jar that the launcher cached for this test
            for (File f : cache.listFiles(f -> !cached.contains(f.getName()))) {
                f.delete();
            }
        }
    }

    @Test
    void historyTableAndTilesRemoveDevices() throws Exception {
        FxTestSupport.run(() -> {
            // Both devices are added on the FX thread, where the history views read the device
            // list; the waits below give the views time to update.
            networkConfig.addDevice(new DeviceInfo("http://127.0.0.31", 5, "device.png", "First"));
            networkConfig.addDevice(new DeviceInfo("http://127.0.0.32", 2, "device.png", "Second"));
        });
        assertTrue(FxTestSupport.waitFor(() -> historyTable().getItems().size() == 2, 5000));

        // tiles: the small icon of the first tile removes its device
        GridPane tiles = (GridPane) history().lookup("#mainPane");
        FxTestSupport.run(() -> {
            ((ToggleButton) history().lookup("#gridViewButton")).setSelected(true);
            MiniIconAnimationButton tile = (MiniIconAnimationButton) tiles.getChildren().get(0);
            // A single primary click on the tile's small image removes its device; tile 0 is
            // First, so only Second remains in the grid, the table and the config.
            tile.getImageView().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        assertTrue(FxTestSupport.waitFor(() -> tiles.getChildren().size() == 1 && historyTable().getItems().size() == 1, 5000));
        assertEquals("Second", networkConfig.getDeviceList().get(0).productNameProperty().get());

        // table: Remove deletes the selected device
        FxTestSupport.run(() -> {
            ((ToggleButton) history().lookup("#tableViewButton")).setSelected(true);
            // Selects the one remaining row and fires Remove, which must empty both views and the
            // network config.
            historyTable().getSelectionModel().select(0);
            ((Button) history().lookup("#deleteButton")).fire();
        });
        assertTrue(FxTestSupport.waitFor(() -> historyTable().getItems().isEmpty() && tiles.getChildren().isEmpty(), 5000));
        assertTrue(networkConfig.getDeviceList().isEmpty());
    }

    @Test
    void optionsAreApplied() throws Exception {
        FxTestSupport.run(() -> {
            // The menu bar is found by its CSS class and the item by its text, so if the item were
            // renamed the dialog would not open and the next step would throw.
            MenuBar menuBar = (MenuBar) stage.getScene().lookup(".menu-bar");
            for (Menu menu : menuBar.getMenus()) {
                for (MenuItem item : menu.getItems()) {
                    if ("Options...".equals(item.getText())) {
                        item.fire();
                    }
                }
            }
        });
        // The options window is the showing window whose scene contains a guiCheckBox; orElseThrow
        // fails the test if that window did not open.
        Window options = FxTestSupport.call(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().lookup("#guiCheckBox") != null).findFirst().orElseThrow());
        FxTestSupport.run(() -> {
            Parent root = options.getScene().getRoot();
            ((RadioButton) root.lookup("#ipv6RadioButton")).setSelected(true);
            ((CheckBox) root.lookup("#guiCheckBox")).setSelected(false);
            ((TextField) root.lookup("#guiTextField")).setText("/usr/bin/firefox");
            ((Button) root.lookup("#okButton")).fire();
        });
        // OK must close the dialog and apply the choices: IPv6 as the preferred address, the
        // default-browser setting turned off, and the typed browser path, which storeSettings
        // writes as properties.
        assertFalse(FxTestSupport.call(options::isShowing));
        assertEquals(OptionsWindowController.PreferedAddress.IPv6, mainWindow.getPreferedAddress());
        Properties settings = new Properties();
        FxTestSupport.run(() -> mainWindow.storeSettings(settings));
        // Properties holds strings, so the unticked check box is stored as the text false.
        assertEquals("false", settings.getProperty(MainWindowController.SETTING_DEFAULT_BROWSER));
        assertEquals("/usr/bin/firefox", settings.getProperty(MainWindowController.SETTING_BROWSER_PATH));
    }
}
