/*
 * Runs the Device Browser twice against temporary settings and history files. The first run shows
 * only the license window; once the license page has loaded and been scrolled to its end, Agree
 * enables and opens the main window. That run loads the single device from the old property-format
 * history, switches to grid view and shuts down. The test then checks that the settings file
 * records the accepted license and the view mode, and that the history was rewritten as XML. The
 * second run must skip the license and restore both the device and the grid view.
 */
package hmi.apps.deviceBrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start of the Device Browser: the license agreement until it is accepted, then the main window; the settings and
 * the device history are kept between runs.
 */
class DeviceBrowserTest {

    /**
     * A fresh directory for each test, so the files written here never carry over into another
     * test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxTestSupport.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxTestSupport.run(() -> {
            // Closing a stage removes it from the live window list, so the loop walks a copy.
            for (Window w : new java.util.ArrayList<>(Window.getWindows())) {
                ((Stage) w).close();
            }
        });
        // Cleared so a later test does not inherit this test's settings file.
        System.clearProperty(DeviceBrowser.SETTINGS_FILE_PROPERTY);
    }

    /**
     * Returns the first showing window whose scene holds a node with the given CSS id, or null;
     * callers run it on the JavaFX thread through FxTestSupport.call.
     */
    private static Window findWindow(String nodeId) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().lookup(nodeId) != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    void agreementThenMainWindowAndSettingsKept() throws Exception {
        Path settingsFile = dir.resolve("settings.properties");
        Path history = dir.resolve("history.hvw");
        // a device history in the old property format
        Files.write(history, ("device.1.address=http://127.0.0.2\ndevice.1.calls=3\ndevice.1.icon=device.png\n"
                + "device.1.productName=Stand-in\n").getBytes());
        // Backslashes are doubled because Properties.load treats a backslash as an escape, which
        // would strip the separators from a Windows path.
        Files.write(settingsFile, ("configFile=" + history.toString().replace("\\", "\\\\") + "\n").getBytes());
        System.setProperty(DeviceBrowser.SETTINGS_FILE_PROPERTY, settingsFile.toString());

        DeviceBrowser app = new DeviceBrowser();
        Stage mainStage = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            app.start(stage);
            return stage;
        });
        Window eula = FxTestSupport.call(() -> findWindow("#licenseWebView"));
        assertNotNull(eula);
        // The main stage stays hidden while the agreement is open.
        assertFalse(FxTestSupport.call(mainStage::isShowing));
        Button agree = (Button) eula.getScene().lookup("#agreeButton");
        WebView webView = (WebView) eula.getScene().lookup("#licenseWebView");
        assertTrue(agree.isDisabled());
        assertTrue(FxTestSupport.waitFor(() -> webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED, 20000));

        // scrolled to the end, Agree is enabled
        FxTestSupport.run(() -> {
            webView.getEngine().executeScript("window.scrollTo(0, document.body.scrollHeight)");
            // A scroll made by script fires no JavaFX scroll event, so the handler is called
            // directly with a null event, which it has to accept.
            webView.getOnScroll().handle(null);
        });
        assertFalse(FxTestSupport.call(agree::isDisabled));
        FxTestSupport.run(agree::fire);

        assertTrue(FxTestSupport.call(mainStage::isShowing));
        assertFalse(FxTestSupport.call(eula::isShowing));
        assertEquals("Device Browser", FxTestSupport.call(mainStage::getTitle));
        TableView<?> historyTable = (TableView<?>) mainStage.getScene().lookup("#tableView");
        // The table fills asynchronously; one row is expected from the single device entry in the
        // history.
        assertTrue(FxTestSupport.waitFor(() -> historyTable.getItems().size() == 1, 5000));
        FxTestSupport.run(() -> ((ToggleButton) mainStage.getScene().lookup("#gridViewButton")).setSelected(true));

        // Settings are read only after shutdown, which writes them.
        FxTestSupport.run(app::shutdown);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile.toFile())) {
            settings.load(in);
        }
        assertEquals("true", settings.getProperty("eulaAccepted"));
        assertEquals("GRID", settings.getProperty("viewMode"));
        // the imported history was stored as XML
        assertTrue(new String(Files.readAllBytes(history)).startsWith("<?xml"));
        FxTestSupport.run(mainStage::close);

        // second run: no agreement, the main window with the history and the view mode
        Stage secondStage = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            new DeviceBrowser().start(stage);
            return stage;
        });
        assertTrue(FxTestSupport.call(secondStage::isShowing));
        assertTrue(FxTestSupport.call(() -> findWindow("#licenseWebView") == null));
        TableView<?> table = (TableView<?>) secondStage.getScene().lookup("#tableView");
        assertTrue(FxTestSupport.waitFor(() -> table.getItems().size() == 1, 5000));
        assertTrue(FxTestSupport.call(() -> ((ToggleButton) secondStage.getScene().lookup("#gridViewButton")).isSelected()));
    }
}
