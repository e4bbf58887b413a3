/*
 * Controls the Options window, but keeps no option values of its own: it reads and writes the
 * radio buttons and the fields of the included external-application pane. That pane's OK and
 * Cancel buttons are wired in initialize; OK runs the action set by MainWindowController and then
 * closes the window. MainWindowController fills the fields before showing the window and reads
 * them back in that action.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller of the options window: preferred address type, browser and the command fields.
 *
 */
public class OptionsWindowController implements Initializable {

    /**
     * The address type used to reach a scanned device.
     */
    public enum PreferedAddress {
        /**
         * The constant names are stored in the settings and read back with valueOf, so renaming
         * one makes earlier stored settings fail to load.
         */
        IPv4, IPv6
    }

    @FXML
    private RadioButton ipv4RadioButton;
    @FXML
    private RadioButton ipv6RadioButton;
    @FXML
    private Parent externalApplicationPane;
    /**
     * Filled by FXMLLoader from the fx:id of the included pane; initialize uses this controller's
     * okButton and cancelButton directly.
     */
    @FXML
    private ExternalApplicationPaneController externalApplicationPaneController;

    private Stage stage;
    /**
     * May stay null; OK then only closes the window.
     */
    private Runnable okAction;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // IPv6 can be chosen only when the company default is true; when the default is missing it
        // counts as false, and disabling the button does not stop setPreferedAddress from
        // selecting it.
        ipv6RadioButton.setDisable(!AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false));
        externalApplicationPaneController.okButton.setOnAction(event -> {
            if (okAction != null) {
                okAction.run();
            }
            // setStage must have been called before a button is pressed, because both handlers
            // close this stage.
            stage.close();
        });
        externalApplicationPaneController.cancelButton.setOnAction(event -> stage.close());
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @param okAction runs when the options are confirmed
     */
    void setOkAction(Runnable okAction) {
        this.okAction = okAction;
    }

    PreferedAddress getPreferedAddress() {
        // Anything other than a selected IPv6 button, including no selection at all, gives IPv4.
        return ipv6RadioButton.isSelected() ? PreferedAddress.IPv6 : PreferedAddress.IPv4;
    }

    void setPreferedAddress(PreferedAddress preferedAddress) {
        (preferedAddress == PreferedAddress.IPv6 ? ipv6RadioButton : ipv4RadioButton).setSelected(true);
    }

    boolean isDefaultBrowser() {
        return externalApplicationPaneController.getGuiCheckBoxValue();
    }

    void setDefaultBrowser(boolean defaultBrowser) {
        externalApplicationPaneController.setGuiCheckBox(defaultBrowser);
    }

    String getBrowserPath() {
        return getBrowserTextField().getText();
    }

    void setBrowserPath(String path) {
        getBrowserTextField().setText(path);
    }

    private TextField getBrowserTextField() {
        // Looked up by its CSS id on each call, inside the included pane, and not through a field.
        return (TextField) externalApplicationPane.lookup("#guiTextField");
    }

    ExternalApplicationPaneController getExternalApplicationPaneController() {
        return externalApplicationPaneController;
    }
}
