/*
 * Runs the Device Browser as a JavaFX application. At start it reads the settings from the
 * properties file named by the system property, or from the default file in the working directory.
 * It then opens either the license agreement window or, once the agreement is accepted, the main
 * window. Accepting writes the flag to the settings file and then opens the main window. Refusing
 * the agreement or closing either window leads to exit, which stops the external programs, saves
 * the device history and settings if the main window was opened, and ends the JVM.
 */
package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.controller.MainWindowController;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.MultiResourceBundle;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The Device Browser application. The company defaults must be installed before it is launched (see
 * {@link hmi.apps.deviceBrowser.hirschmann.HirschmannDeviceBrowser}). It shows the license agreement until it is
 * accepted, then the main window, and stores the settings when the main window is closed.
 *
 */
public class DeviceBrowser extends Application {
    private static final Logger LOGGER = Logger.getLogger(DeviceBrowser.class.getName());

    /** System property naming the settings file; default {@code DeviceBrowser.properties} in the working directory */
    public static final String SETTINGS_FILE_PROPERTY = "hmi.deviceBrowser.settings";
    private static final String DEFAULT_SETTINGS_FILE = "DeviceBrowser.properties";
    /**
     * Only a value that Boolean.parseBoolean reads as true (any case of "true") skips the
     * agreement; a missing key or any other value shows it.
     */
    static final String SETTING_EULA_ACCEPTED = "eulaAccepted";

    /**
     * One Properties object holds both this class's flag and the keys that MainWindowController
     * writes, so a single file keeps them all; keys it does not touch keep their loaded values.
     */
    private final Properties settings = new Properties();
    /**
     * Set in start before anything can call storeSettings, which writes to it without a null
     * check.
     */
    private File settingsFile;
    private ResourceBundle resources;
    /**
     * Stays null until the main window has been loaded; shutdown uses it to tell whether the main
     * window objects exist.
     */
    private MainWindowController mainWindowController;
    private AppletLauncherManager appletLauncherManager;
    private StartUtilities startUtilities;

    /**
     * @return the bundle of the views: the OEM texts over the base texts
     */
    public static ResourceBundle createResourceBundle() {
        // The properties-only control keeps getBundle from looking for class-based bundles, so
        // only .properties files are read.
        ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        return new MultiResourceBundle(
                ResourceBundle.getBundle("localization.OemResources", Locale.getDefault(), control),
                ResourceBundle.getBundle("localization.Resources", Locale.getDefault(), control));
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        resources = createResourceBundle();
        // A missing file is not an error: the settings stay empty, so the agreement is shown and
        // every option starts from its default.
        settingsFile = new File(System.getProperty(SETTINGS_FILE_PROPERTY, DEFAULT_SETTINGS_FILE));
        if (settingsFile.exists()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                // A read error is not caught, so it leaves start as an IOException.
                settings.load(in);
            }
        }

        // A first run has no key, parseBoolean(null) is false, and so the agreement is shown.
        if (Boolean.parseBoolean(settings.getProperty(SETTING_EULA_ACCEPTED))) {
            showMainWindow(primaryStage);
        } else {
            // The flag is stored before the main window loads, so the acceptance is kept even if
            // loading the main window fails afterwards.
            Stage eulaStage = MainWindowController.createLicenseAgreementStage(resources, () -> {
                settings.setProperty(SETTING_EULA_ACCEPTED, "true");
                storeSettings();
                try {
                    showMainWindow(primaryStage);
                } catch (IOException ex) {
                    // Runnable cannot throw a checked exception, so a failure to load the main
                    // window comes out unchecked.
                    throw new IllegalStateException(ex);
                }
            }, this::exit);
            // Closing the agreement window counts as refusing it; shutdown then does nothing
            // because the main window controller is still null.
            eulaStage.setOnCloseRequest(event -> exit());
            eulaStage.show();
        }
    }

    private void showMainWindow(Stage stage) throws IOException {
        // The bundle is passed so that the resource keys used in the FXML resolve to localized
        // texts.
        FXMLLoader loader = new FXMLLoader(getClass().getResource(MainWindowController.VIEW_PATH + "MainWindow.fxml"),
                resources);
        Parent root = loader.load();
        // getController returns the controller only after load has run.
        mainWindowController = loader.getController();

        // The history starts empty; applySettings fills it later from the config file.
        NetworkConfig networkConfig = new NetworkConfig();
        appletLauncherManager = new AppletLauncherManager();
        startUtilities = new StartUtilities();

        stage.setScene(new Scene(root));
        stage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        Utils.initStageIcon(stage);
        // init must come before applySettings, because applySettings uses the start utilities,
        // history and sub-controllers that init hands over.
        mainWindowController.init(stage, networkConfig, appletLauncherManager, startUtilities);
        mainWindowController.applySettings(settings);
        // MainWindowController's Exit menu fires this same close request, so the menu and the
        // window's close button both run exit.
        stage.setOnCloseRequest(event -> exit());
        stage.show();
    }

    /**
     * Ends the external programs and stores the device history and the settings.
     */
    void shutdown() {
        // Skipped when the main window never opened, so the null managers are not touched and the
        // settings file is not rewritten on refusal.
        if (mainWindowController != null) {
            appletLauncherManager.stopAll();
            startUtilities.stopAll();
            // The controller writes its values into the shared Properties first, and only then is
            // the file written.
            mainWindowController.storeConfigIfModified();
            mainWindowController.storeSettings(settings);
            storeSettings();
        }
    }

    private void storeSettings() {
        // FileOutputStream truncates the file first; a failure is only logged, and the user is not
        // told.
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, "Device Browser settings");
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Storing the settings failed", ex);
        }
    }

    private void exit() {
        // shutdown runs before Platform.exit and System.exit so that the history and settings are
        // written while the controllers still exist.
        shutdown();
        Platform.exit();
        // ping threads and AWT windows would keep the JVM alive
        System.exit(0);
    }
}
