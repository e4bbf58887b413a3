/*
 * Writes two zero-filled jars into the cache folder under the working directory, loads the
 * CachedDevices view and checks that its table lists a TESTDEV entry with version 09.1.00 and a
 * size label ending in MB. Deleting that entry through the delete button must remove both the main
 * jar and the START_ jar of the same device, as well as its row. The finally block deletes the
 * jars, and deletes the folder only if this test created it.
 */
package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.FxTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web interface cache view lists the cached jars of ./cache by device and software version and deletes them.
 */
class CachedDevicesControllerTest {

    @BeforeAll
    static void startFx() {
        FxTestSupport.start();
    }

    @Test
    void listsAndDeletesCachedJar() throws Exception {
        File cache = new File(System.getProperty("user.dir"), "cache");
        // mkdirs returns false when the folder already exists, so the flag keeps the finally block
        // from deleting a cache folder that this test did not create.
        boolean created = cache.mkdirs();
        File mainJar = new File(cache, "TESTDEV_09.1.00__2048.jar");
        File startJar = new File(cache, "START_TESTDEV__1024.jar");
        // Each file's length matches the number after its double underscore, 2048 and 1024 bytes.
        Files.write(mainJar.toPath(), new byte[2048]);
        Files.write(startJar.toPath(), new byte[1024]);
        try {
            FXMLLoader loader = FxTestSupport.loader("CachedDevices");
            // Loading, wiring the stage and the first walk of the cache folder all run on the FX
            // thread; the namespace map is returned so that later steps can find controls by
            // fx:id.
            Map<String, Object> ns = FxTestSupport.call(() -> {
                loader.load();
                CachedDevicesController controller = loader.getController();
                controller.setStage(new Stage());
                controller.walkCacheFolder();
                return loader.getNamespace();
            });
            @SuppressWarnings("unchecked")
            TableView<CachedDevicesController.CacheEntry> table = (TableView<CachedDevicesController.CacheEntry>) ns.get("tableView");

            CachedDevicesController.CacheEntry entry = FxTestSupport.call(() -> table.getItems().stream()
                    .filter(e -> e.getDeviceName().equals("TESTDEV")).findFirst().orElseThrow());
            assertEquals("09.1.00", entry.getSoftwareVersion());
            assertTrue(FxTestSupport.call(() -> ((Label) ns.get("cacheSizeLabel")).getText().endsWith("MB")));

            // Clearing the selection first makes this entry the only one selected, so the delete
            // acts on TESTDEV alone.
            FxTestSupport.run(() -> {
                table.getSelectionModel().clearSelection();
                table.getSelectionModel().select(entry);
                ((Button) ns.get("deleteSelectedButton")).fire();
            });
            assertFalse(mainJar.exists());
            assertFalse(startJar.exists());
            assertTrue(FxTestSupport.call(() -> table.getItems().stream().noneMatch(e -> e.getDeviceName().equals("TESTDEV"))));
        } finally {
            mainJar.delete();
            startJar.delete();
            if (created) {
                cache.delete();
            }
        }
    }
}
