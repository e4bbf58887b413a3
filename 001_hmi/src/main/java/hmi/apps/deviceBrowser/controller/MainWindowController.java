/*
 * Controls the main window and links its three included panes with the dialogs it owns. FXMLLoader
 * first calls initialize with the bundle; the application then calls init, which wires the
 * sub-controllers and loads four window-modal dialogs, and then applySettings, which restores the
 * options and loads the device history file. The controller holds the shared state: the history,
 * the option values and the set of web-interface URLs that are currently open. The WindowListener
 * callbacks update that state and flag open devices. At shutdown, storeConfigIfModified and
 * storeSettings write the state back.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.DesktopHelper;
import hmi.apps.deviceBrowser.utils.HelpUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.apps.deviceBrowser.utils.Utils;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Controller of the main window: menus, the device history, the direct address field and the scan pane. It owns the
 * dialogs, keeps the options and tracks the web interfaces the Applet Launcher opens.
 *
 */
public class MainWindowController implements Initializable, WindowListener {
    private static final Logger LOGGER = Logger.getLogger(MainWindowController.class.getName());

    /** Folder of the FXML views */
    public static final String VIEW_PATH = "/hmi/apps/deviceBrowser/view/";

    /** Setting keys */
    public static final String SETTING_CAPTURE_INTERFACE = "captureInterface";
    public static final String SETTING_PREFERED_ADDRESS = "preferedAddress";
    public static final String SETTING_VIEW_MODE = "viewMode";
    public static final String SETTING_PING_CMD = "pingCmd";
    public static final String SETTING_TELNET_CMD = "telnetCmd";
    public static final String SETTING_SSH_CMD = "sshCmd";
    public static final String SETTING_DEFAULT_BROWSER = "defaultBrowser";
    public static final String SETTING_BROWSER_PATH = "browserPath";
    /**
     * Holds the history file path as getPath gives it, so a relative path is stored relative and
     * is resolved against the working directory.
     */
    public static final String SETTING_CONFIG_FILE = "configFile";

    private static final String DEFAULT_CONFIG_FILE = "DeviceBrowser.hvw";
    /**
     * Used for Open and Save As; Import opens its chooser without this filter.
     */
    private static final FileChooser.ExtensionFilter CONFIG_FILTER = new FileChooser.ExtensionFilter("*.hvw", "*.hvw");

    /**
     * Each pane comes from an included FXML file; FXMLLoader fills the matching controller field
     * by the fx:id with "Controller" appended.
     */
    @FXML
    private Parent scanPane;
    @FXML
    private ScanPaneController scanPaneController;
    @FXML
    private Parent selectionPane;
    @FXML
    private SelectionPaneController selectionPaneController;
    @FXML
    private Parent deviceAction;
    @FXML
    private DeviceActionController deviceActionController;

    /**
     * The dialogs are created once in init and reused each time they are shown, so their fields
     * keep their last contents.
     */
    ConfigurationPaneController configurationPaneController;
    Stage configurationStage;
    ChangePasswordPaneController changePasswordPaneController;
    Stage changePasswordStage;
    private CachedDevicesController cachedDevicesController;
    private Stage cachedDevicesStage;
    private OptionsWindowController optionsWindowController;
    private Stage optionsStage;

    private ResourceBundle resources;
    private Stage mainStage;
    private NetworkConfig networkConfig;
    private StartUtilities startUtilities;

    /**
     * These defaults hold until applySettings or the Options dialog replaces them.
     */
    private OptionsWindowController.PreferedAddress preferedAddress = OptionsWindowController.PreferedAddress.IPv4;
    /**
     * When true, a null browser path goes to DesktopHelper and the stored browserPath is ignored.
     */
    private boolean defaultBrowser = true;
    private String browserPath = "";
    /**
     * Replaced by applySettings, by a successful Open and by Save As, but not by Import; it is the
     * target of Save and of the shutdown store.
     */
    private File configFile = new File(DEFAULT_CONFIG_FILE);
    /**
     * Strings are compared exactly, so two forms of one address, such as with and without a
     * trailing slash, count as different entries.
     */
    private final Set<String> openAddresses = new HashSet<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs inside FXMLLoader.load, before init; the bundle is needed later to load the dialogs
        // and read their titles.
        this.resources = rb;
    }

    /**
     * Hands the application objects to the controllers and loads the dialogs.
     *
     * @param mainStage the main window
     * @param networkConfig the device history
     * @param appletLauncherManager starts the Applet Launcher
     * @param startUtilities starts ping, telnet and ssh
     * @throws IOException if a view cannot be loaded
     */
    public void init(Stage mainStage, NetworkConfig networkConfig, AppletLauncherManager appletLauncherManager,
            StartUtilities startUtilities) throws IOException {
        // Must run once, before applySettings and before any menu action, because those use these
        // fields without null checks.
        this.mainStage = mainStage;
        this.networkConfig = networkConfig;
        this.startUtilities = startUtilities;
        AlertUtils.setOwner(mainStage);

        scanPaneController.setMainStage(mainStage);
        scanPaneController.setMainWindowController(this);
        scanPaneController.setAppletLauncherManager(appletLauncherManager);
        scanPaneController.setStartUtilities(startUtilities);
        // The controller registers itself with each pane, so window open/close events and new
        // devices from all three arrive in opened, closed and addDevice.
        scanPaneController.addWindowListener(this);

        selectionPaneController.setMainStage(mainStage);
        selectionPaneController.setAppletLauncherManager(appletLauncherManager);
        selectionPaneController.setStartUtilities(startUtilities);
        selectionPaneController.addWindowListener(this);
        selectionPaneController.setNetworkConfig(networkConfig);

        // The device action pane shows the load panel that the selection pane owns; that panel
        // exists from construction, so the order of these calls does not matter for it.
        deviceActionController.setLoadPanel(selectionPaneController.getLoadPanel());
        deviceActionController.addWindowListener(this);
        deviceActionController.setStartUtilities(startUtilities);
        deviceActionController.setNetworkConfig(networkConfig);
        deviceActionController.setAppletLauncherManager(appletLauncherManager);
        deviceActionController.setMainStage(mainStage);

        // Each dialog gets a fresh loader; its controller can be read only after createDialog has
        // called load.
        FXMLLoader loader = newLoader("ConfigurationPane");
        configurationStage = createDialog(loader, "configurationPane.title");
        configurationPaneController = loader.getController();
        configurationPaneController.setStage(configurationStage);

        loader = newLoader("ChangePasswordPane");
        changePasswordStage = createDialog(loader, "changePasswordPane.title");
        changePasswordPaneController = loader.getController();
        changePasswordPaneController.setStage(changePasswordStage);

        loader = newLoader("CachedDevices");
        cachedDevicesStage = createDialog(loader, "cachedDevices.title");
        cachedDevicesController = loader.getController();
        cachedDevicesController.setStage(cachedDevicesStage);

        loader = newLoader("OptionsWindow");
        optionsStage = createDialog(loader, "optionsWindow.title");
        optionsWindowController = loader.getController();
        optionsWindowController.setStage(optionsStage);
        // The OK button of the Options dialog runs applyOptions and then closes the dialog; Cancel
        // closes it without applying.
        optionsWindowController.setOkAction(this::applyOptions);
    }

    /**
     * Creates the window of the license agreement. Agree closes it and runs {@code onAgree}.
     *
     * @param resources the bundle of the views
     * @param onAgree runs when the agreement is accepted
     * @param onDisagree runs when it is refused
     * @return the window, not yet shown
     * @throws IOException if the view cannot be loaded
     */
    public static Stage createLicenseAgreementStage(ResourceBundle resources, Runnable onAgree, Runnable onDisagree)
            throws IOException {
        // Static, because it runs before any main window or controller instance exists; the window
        // therefore has no owner and no modality.
        FXMLLoader loader = new FXMLLoader(MainWindowController.class.getResource(VIEW_PATH + "LicenseAgreementPane.fxml"),
                resources);
        Stage stage = new Stage();
        stage.setScene(new Scene(loader.load()));
        stage.setTitle(resources.getString("licenseAgreement.title"));
        Utils.initStageIcon(stage);
        LicenseAgreementPaneController controller = loader.getController();
        // The window is closed before onAgree runs, so it is gone before the main window appears;
        // Disagree leaves the closing to onDisagree.
        controller.addAgreeAction(event -> {
            stage.close();
            onAgree.run();
        });
        controller.addDisAgreeAction(event -> onDisagree.run());
        return stage;
    }

    private FXMLLoader newLoader(String view) {
        // For example, "OptionsWindow" resolves to
        // /hmi/apps/deviceBrowser/view/OptionsWindow.fxml, and the bundle is shared with all
        // views.
        return new FXMLLoader(getClass().getResource(VIEW_PATH + view + ".fxml"), resources);
    }

    /**
     * The loader must not have been loaded yet, because it is loaded here.
     */
    private Stage createDialog(FXMLLoader loader, String titleKey) throws IOException {
        Stage stage = new Stage();
        stage.setScene(new Scene(loader.load()));
        stage.initOwner(mainStage);
        // initOwner and initModality must be called before the stage is first shown; window-modal
        // blocks input only to the main window.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle(resources.getString(titleKey));
        Utils.initStageIcon(stage);
        return stage;
    }

    /**
     * Takes the settings of an earlier run and loads the device history from the config file.
     *
     * @param settings the stored settings
     */
    public void applySettings(Properties settings) {
        // When the key is missing, the scan pane keeps its own default.
        String captureInterface = settings.getProperty(SETTING_CAPTURE_INTERFACE);
        if (captureInterface != null) {
            scanPaneController.setLastCaptureInterface(captureInterface);
        }
        // The stored text must be an exact enum constant name: valueOf is case-sensitive and
        // throws IllegalArgumentException for anything else, and that exception leaves
        // applySettings.
        preferedAddress = OptionsWindowController.PreferedAddress.valueOf(
                settings.getProperty(SETTING_PREFERED_ADDRESS, OptionsWindowController.PreferedAddress.IPv4.name()));
        selectionPaneController.setViewMode(SelectionPaneController.ViewMode.valueOf(
                settings.getProperty(SETTING_VIEW_MODE, SelectionPaneController.ViewMode.TABLE.name())));
        // An unset command becomes an empty string, not null.
        startUtilities.setPingCmd(settings.getProperty(SETTING_PING_CMD, ""));
        startUtilities.setTelnetCmd(settings.getProperty(SETTING_TELNET_CMD, ""));
        startUtilities.setSSHCmd(settings.getProperty(SETTING_SSH_CMD, ""));
        defaultBrowser = Boolean.parseBoolean(settings.getProperty(SETTING_DEFAULT_BROWSER, "true"));
        browserPath = settings.getProperty(SETTING_BROWSER_PATH, "");
        // null is passed when the default browser is chosen, the path otherwise; applyOptions uses
        // the same rule.
        DesktopHelper.setBrowserPath(defaultBrowser ? null : browserPath);

        // The path is kept even when the file does not exist yet; the first store to configFile
        // creates it.
        configFile = new File(settings.getProperty(SETTING_CONFIG_FILE, DEFAULT_CONFIG_FILE));
        // With no file the history stays empty; a file that fails to load shows an alert, but
        // configFile still points at it.
        if (configFile.exists()) {
            loadConfig(configFile);
        }
    }

    /**
     * Writes the current settings.
     *
     * @param settings receives the settings
     */
    public void storeSettings(Properties settings) {
        // When no capture device is selected, the previously loaded value is left in settings
        // rather than removed.
        if (scanPaneController.getSelectedCaptureDevice() != null) {
            settings.setProperty(SETTING_CAPTURE_INTERFACE, scanPaneController.getSelectedCaptureDevice().toString());
        }
        settings.setProperty(SETTING_PREFERED_ADDRESS, preferedAddress.name());
        settings.setProperty(SETTING_VIEW_MODE, selectionPaneController.getViewMode().name());
        settings.setProperty(SETTING_PING_CMD, startUtilities.getPingCmd());
        settings.setProperty(SETTING_TELNET_CMD, startUtilities.getTelnetCmd());
        settings.setProperty(SETTING_SSH_CMD, startUtilities.getSSHCmd());
        settings.setProperty(SETTING_DEFAULT_BROWSER, Boolean.toString(defaultBrowser));
        settings.setProperty(SETTING_BROWSER_PATH, browserPath);
        settings.setProperty(SETTING_CONFIG_FILE, configFile.getPath());
    }

    /**
     * Stores the device history if it has changed.
     */
    public void storeConfigIfModified() {
        // A history that has not changed is not written, so an unreadable file is not overwritten
        // at exit unless the user changed something.
        if (networkConfig.isModified()) {
            storeConfig(configFile);
        }
    }

    OptionsWindowController.PreferedAddress getPreferedAddress() {
        return preferedAddress;
    }

    /**
     * Loads the device history from the file; a file that cannot be read leaves the history as it is.
     *
     * @return true if the file was loaded
     */
    private boolean loadConfig(File file) {
        // RuntimeException is caught too, so unchecked parse errors raised during reading also end
        // in the alert and in false.
        try {
            // NetworkConfig clears its lists before it converts the entries: read a scratch copy first
            readConfig(new NetworkConfig(), file);
            readConfig(networkConfig, file);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Loading " + file + " failed", ex);
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                    LocalizationUtils.getFormattedString("errorText.configLoadFailed", file.getPath()));
            return false;
        }
        // The open flags are recomputed because loading brings in device objects that have not
        // been marked yet.
        markOpenDevices();
        selectionPaneController.configChanged();
        return true;
    }

    private static void readConfig(NetworkConfig config, File file) throws IOException {
        // Any file that is not recognized as XML is read as a property-format import and sorted
        // afterwards; an XML load is not sorted here.
        if (config.checkConfigType(file.getPath()) == NetworkConfig.ConfigType.XML) {
            config.loadNetworkConfig(file.getPath());
        } else {
            config.importPropertyConfig(file.getPath());
            config.sortDevices();
        }
    }

    /**
     * A failed store only logs the error and shows an alert; configFile is not reset.
     */
    private void storeConfig(File file) {
        try {
            networkConfig.storeNetworkConfig(file.getPath());
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Storing " + file + " failed", ex);
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                    LocalizationUtils.getFormattedString("errorText.configStoreFailed", file.getPath()));
        }
    }

    private FileChooser createConfigFileChooser() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(CONFIG_FILTER);
        // getAbsoluteFile gives the default relative name a parent: "DeviceBrowser.hvw" alone has
        // a null parent, but resolved against the working directory it has one.
        File dir = configFile.getAbsoluteFile().getParentFile();
        if (dir != null && dir.isDirectory()) {
            chooser.setInitialDirectory(dir);
        }
        return chooser;
    }

    @FXML
    private void onOpenConfig(ActionEvent event) {
        File file = createConfigFileChooser().showOpenDialog(mainStage);
        // configFile changes only after a successful load, so a failed Open keeps the previous
        // target for Save.
        if (file != null && loadConfig(file)) {
            configFile = file;
        }
    }

    @FXML
    private void onImportConfig(ActionEvent event) {
        // Import uses a chooser with no filter and no start folder and keeps configFile, so a
        // later Save writes the imported devices to the current file.
        FileChooser chooser = new FileChooser();
        File file = chooser.showOpenDialog(mainStage);
        if (file != null) {
            loadConfig(file);
        }
    }

    @FXML
    private void onSaveConfig(ActionEvent event) {
        storeConfig(configFile);
    }

    @FXML
    private void onSaveConfigAs(ActionEvent event) {
        File file = createConfigFileChooser().showSaveDialog(mainStage);
        if (file != null) {
            // configFile is set before storing, so even a failed store leaves the new file as the
            // target of later saves.
            configFile = file;
            storeConfig(file);
        }
    }

    @FXML
    private void onExit(ActionEvent event) {
        // Firing a close request makes the menu item behave like the window's close button,
        // including its close handler.
        mainStage.fireEvent(new WindowEvent(mainStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    private void onOptions(ActionEvent event) {
        // The dialog fields are refilled from the current values each time it opens, so edits that
        // were cancelled do not come back.
        optionsWindowController.setPreferedAddress(preferedAddress);
        optionsWindowController.setDefaultBrowser(defaultBrowser);
        optionsWindowController.setBrowserPath(browserPath);
        ExternalApplicationPaneController external = optionsWindowController.getExternalApplicationPaneController();
        external.setPingCmd(startUtilities.getPingCmd());
        external.setTelnetCmd(startUtilities.getTelnetCmd());
        external.setSSHCmd(startUtilities.getSSHCmd());
        // show does not wait; the changes arrive later through the OK action, applyOptions.
        optionsStage.show();
    }

    /**
     * Reads back what the user confirmed and updates the fields that storeSettings later writes.
     */
    private void applyOptions() {
        preferedAddress = optionsWindowController.getPreferedAddress();
        defaultBrowser = optionsWindowController.isDefaultBrowser();
        browserPath = optionsWindowController.getBrowserPath();
        DesktopHelper.setBrowserPath(defaultBrowser ? null : browserPath);
        ExternalApplicationPaneController external = optionsWindowController.getExternalApplicationPaneController();
        startUtilities.setPingCmd(external.getPingCmd());
        startUtilities.setTelnetCmd(external.getTelnetCmd());
        startUtilities.setSSHCmd(external.getSSHCmd());
    }

    @FXML
    private void onCache(ActionEvent event) {
        // The cache folder is walked again each time the dialog opens, so it shows the current
        // content.
        cachedDevicesController.walkCacheFolder();
        cachedDevicesStage.show();
    }

    @FXML
    private void onHelp(ActionEvent event) {
        // the help system is a Swing window
        EventQueue.invokeLater(HelpUtils::openHelpSystem);
    }

    @Override
    public void opened(URL url) {
        // The key is the same external-form string that markOpenDevices looks up.
        openAddresses.add(url.toExternalForm());
        markOpenDevices();
    }

    @Override
    public void closed(URL url) {
        openAddresses.remove(url.toExternalForm());
        markOpenDevices();
    }

    /**
     * Adds the device to the history, or counts one more call of a known device.
     */
    @Override
    public void addDevice(DeviceInfo device) {
        // Callers may be on any thread; running later on the JavaFX thread keeps all changes to
        // the history on one thread.
        Platform.runLater(() -> {
            DeviceInfo known = null;
            // The loop does not stop at the first match, so with duplicate addresses the last one
            // found is counted.
            for (DeviceInfo d : networkConfig.getDeviceList()) {
                if (d.getAddress().equals(device.getAddress())) {
                    known = d;
                }
            }
            if (known == null) {
                // A new device starts at 1 call; for a known device the stored object's count goes
                // up, for example from 3 to 4, and the passed device is still handed to addDevice.
                device.callsProperty().set(1);
            } else {
                known.callsProperty().set(known.callsProperty().get() + 1);
            }
            networkConfig.addDevice(device);
            // Sorted after each addition so the views show the history in NetworkConfig's order.
            networkConfig.sortDevices();
            markOpenDevices();
            selectionPaneController.configChanged();
        });
    }

    private void markOpenDevices() {
        for (DeviceInfo d : networkConfig.getDeviceList()) {
            URL url = d.getURL();
            // A device without a URL is never flagged as open.
            d.openProperty().set(url != null && openAddresses.contains(url.toExternalForm()));
        }
    }
}
