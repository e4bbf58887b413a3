/*
 * Handles a view where the user types a device address and then opens the device's GUI, pings it,
 * or starts a Telnet or SSH session to it. Each handler ignores an empty field and otherwise hands
 * the typed text to an AppletLauncherManager or StartUtilities supplied through the package-level
 * setters, so those setters must run before any button fires. An IOException from a start attempt
 * becomes an information alert saying the start failed.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class DeviceActionController implements Initializable {

    @FXML
    private TextField urlTextField;

    private LoadPanel loadPanel;

    private NetworkConfig networkConfig;
    private WindowListener windowListener;
    private AppletLauncherManager appletLauncherManager;
    private StartUtilities startUtilities;

    private Stage mainStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void GUIonDevice(ActionEvent event) {
        // Only an empty string is skipped, so whitespace-only text still goes through as an
        // address.
        if (!urlTextField.getText().isEmpty()) {
            final String startAddress = urlTextField.getText();
            // The raw field text is the address, with no trimming or URL parsing, unlike the grid
            // view, which passes only the parsed host for ping, Telnet and SSH.
            appletLauncherManager.startAppletLauncher(startAddress, loadPanel, windowListener, true);
        }
    }

    @FXML
    private void pingToDevice(ActionEvent event) {
        if (!urlTextField.getText().isEmpty()) {
            try {
                // Unlike Telnet and SSH, ping is called directly on the JavaFX thread that
                // delivered the click, with the main stage passed along.
                startUtilities.ping(urlTextField.getText(), mainStage);
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        }
    }

    @FXML
    private void telnetToDevice(ActionEvent event) {
        if (!urlTextField.getText().isEmpty()) {
            // The text is copied into a final local before queuing because the lambda runs later
            // on the AWT event dispatch thread, by which time the field may have changed.
            final String address = urlTextField.getText();
            EventQueue.invokeLater(() -> {
                try {
                    startUtilities.telnet(address);
                } catch (IOException ex) {
                    AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                }
            });
        }
    }

    @FXML
    private void sshToDevice(ActionEvent event) {
        if (!urlTextField.getText().isEmpty()) {
            final String address = urlTextField.getText();
            EventQueue.invokeLater(() -> {
                try {
                    startUtilities.ssh(address);
                } catch (IOException ex) {
                    AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                }
            });
        }
    }

    void setLoadPanel(LoadPanel loadPanel) {
        this.loadPanel = loadPanel;
    }

    protected void addWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }
}
