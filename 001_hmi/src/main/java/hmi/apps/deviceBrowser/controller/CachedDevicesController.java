/*
 * Lists the jar files held in the cache folder under the working directory and shows each one's
 * device name and software version in a multi-select table. The user can delete selected entries
 * from the table. walkCacheFolder rebuilds the rows from disk: it pairs each main jar with a START
 * jar found by name prefix, and adds both file sizes to cacheSize, which feeds the megabyte label.
 * Deleting removes both files of each selected entry and then rescans the folder. initialize must
 * run before walkCacheFolder, because it binds tableData to the table's item list, and setStage
 * must be called before close.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.model.Version;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Controller for the cached devices panel from the Device Browser.
 *
 */
public class CachedDevicesController implements Initializable {

    @FXML
    private TableView tableView;
    @FXML
    private TableColumn deviceColumn;
    @FXML
    private TableColumn softwareColumn;
    @FXML
    private Button deleteSelectedButton;
    @FXML
    private Button deleteAllButton;
    @FXML
    private Label cacheSizeLabel;

    private Stage stage;
    /**
     * Total bytes of the listed jars. It is reset on each scan, and both walkCacheFolder and
     * findStartJar add to it.
     */
    private long cacheSize = 0l;
    private ObservableList<CacheEntry> tableData;

    private static final String USER_DIR = System.getProperty("user.dir");
    private static final String WEBIF_CACHE_DIR = "cache";
    private static final long MEGABYTE = 1024L * 1024L;
    /**
     * Together with START_JAR_FILE_FILTER, this splits the jar files into two groups that do not
     * overlap, split by the "START" name prefix.
     */
    private static final FileFilter MAIN_JAR_FILE_FILTER = file -> file.getName().endsWith("jar") && !file.getName().startsWith("START");
    private static final FileFilter START_JAR_FILE_FILTER = file -> file.getName().endsWith("jar") && file.getName().startsWith("START");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // tableData is the table's own item list, so adding to or clearing it changes the visible
        // rows directly.
        tableData = tableView.getItems();
        // PropertyValueFactory finds getDeviceName and getSoftwareVersion on CacheEntry by these
        // names.
        deviceColumn.setCellValueFactory(new PropertyValueFactory<>("deviceName"));
        softwareColumn.setCellValueFactory(new PropertyValueFactory<>("softwareVersion"));
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableView.setPlaceholder(new Label("-"));
    }

    @FXML
    private void close(ActionEvent event) {
        stage.close();
    }

    @FXML
    private void deleteSelected(ActionEvent event) {
        // Each selected entry is tried in turn. A failed deletion shows its own error alert and
        // does not stop the remaining entries.
        final Iterator<CacheEntry> it = tableView.getSelectionModel().getSelectedItems().iterator();
        while (it.hasNext()) {
            final CacheEntry entry = it.next();
            if (!entry.delete()) {
                AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                        LocalizationUtils.getString("errorText.cannotDeleteCacheEntry") + " " + entry.getDeviceName()
                        + " " + entry.getSoftwareVersion());
            }
        }

        // Rescanning makes the rows and the size label match the disk again, including entries
        // that were only partly deleted.
        walkCacheFolder();
    }

    protected final void walkCacheFolder() {
        // Both are reset first, otherwise rows and byte counts from the previous scan would add
        // up.
        tableData.clear();
        cacheSize = 0;
        final File cacheDir = new File(USER_DIR, WEBIF_CACHE_DIR);

        if (cacheDir.exists()) {
            // walk through cache folder
            for (File file : cacheDir.listFiles(MAIN_JAR_FILE_FILTER)) {
                cacheSize += file.length();
                // The key is the text before the first underscore of the main jar's name. For
                // example, "abc_1.2.jar" gives "abc", and the first START jar whose name contains
                // "abc" is paired with it.
                final CacheEntry e = new CacheEntry(file, findStartJar(file.getName().substring(0, file.getName().indexOf("_"))));
                tableData.add(e);
            }
        }

        // For example, 1,572,864 bytes / 1,048,576 = 1.5, which is shown as "1.5 MB". An empty
        // folder shows "0.0 MB".
        final double size = (double) cacheSize / MEGABYTE;
        cacheSizeLabel.setText(new DecimalFormat("#,##0.0").format(size) + " MB");

        calculatePrefColumnSize();

        // Focusing and selecting row 0 are deferred to a later FX pulse. On an empty table,
        // select(0) selects nothing.
        Platform.runLater(() -> {
            tableView.requestFocus();
            tableView.getSelectionModel().select(0);
            tableView.scrollTo(0);
        });

    }

    /**
     * Returns the first START jar in listing order whose name contains the key, or null if none
     * does. As a side effect, it adds that jar's length to cacheSize.
     */
    private File findStartJar(String name) {
        File cacheDir = new File(USER_DIR, WEBIF_CACHE_DIR);
        for (final File file : cacheDir.listFiles(START_JAR_FILE_FILTER)) {
            if (file.getName().contains(name)) {
                cacheSize += file.length();
                return file;
            }
        }
        return null;
    }

    /**
     * Measures each device name with an off-screen Text. The snapshot forces the Text's layout, so
     * its bounds are computed. The column gets the widest name plus 10 px, or 0 when there are no
     * rows.
     */
    private void calculatePrefColumnSize() {
        double maxSize = 0;

        for (CacheEntry e : tableData) {
            final Text text = new Text(e.getDeviceName());
            text.snapshot(null, null);
            maxSize = Math.max(maxSize, text.getLayoutBounds().getWidth() + 10d);
        }

        deviceColumn.setPrefWidth(maxSize);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Pairs a main jar with its optional start jar. The display names come from a parser class
     * named in the company defaults, which is called reflectively through its static
     * createFromFileName(String).
     */
    public static class CacheEntry {
        private final File mainJar;
        private final File startJar;
        private final SimpleStringProperty deviceName;
        private final SimpleStringProperty softwareVersion;

        public CacheEntry(File mainJar, File startJar) {
            this.mainJar = mainJar;
            this.startJar = startJar;

            Version version = null;
            try {
                final Class versionClass = Class.forName(AbstractCompanyDefaults.getString("DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER"));
                final Method method = versionClass.getMethod("createFromFileName", String.class);
                version = (Version)method.invoke(null, mainJar.getName());
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException nfe) {
                // nothing to do
            }

            // If the parser class or method cannot be found, the call throws, or it returns null,
            // both columns show the main jar's file name.
            if (version == null) {
                deviceName = new SimpleStringProperty(mainJar.getName());
                softwareVersion = new SimpleStringProperty(mainJar.getName());
            } else {
                deviceName = new SimpleStringProperty(version.getDeviceName());
                softwareVersion = new SimpleStringProperty(version.getSoftware());
            }
        }

        /**
         * Returns true only if every file that is present was deleted. Because &= does not
         * short-circuit, the start jar is deleted even when the main jar's deletion fails.
         */
        public boolean delete() {
            boolean deleted = mainJar.delete();
            if (startJar != null) {
                deleted &= startJar.delete();
            }
            return deleted;
        }

        public String getDeviceName() {
            return deviceName.get();
        }

        public String getSoftwareVersion() {
            return softwareVersion.get();
        }

    }
}
