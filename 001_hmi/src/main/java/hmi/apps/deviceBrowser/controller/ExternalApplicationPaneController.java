/*
 * Lets the user set a browser path through guiTextField or tick guiCheckBox, which disables that
 * field; checking the box leaves any typed path in place. The SSH, telnet and ping fields are
 * hidden, but other code can still fill and read them through the setters and getters. Each browse
 * handler opens one shared file chooser and copies the chosen file's path into its own text field.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.utils.AlertUtils;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

public class ExternalApplicationPaneController implements Initializable {

    @FXML
    private TextField guiTextField;

    @FXML
    private CheckBox guiCheckBox;

    @FXML
    TextField sshTextField;

    @FXML
    TextField telnetTextField;

    @FXML
    TextField pingTextField;

    @FXML
    Label sshLabel;

    @FXML
    Label telnetLabel;

    @FXML
    Label pingLabel;

    @FXML
    Button okButton;

    @FXML
    Button cancelButton;

    /**
     * Static, so every instance of this controller and all four browse buttons share one chooser,
     * created lazily by getFileChooser.
     */
    private static FileChooser FILE_CHOOSER;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listener is added before setSelected(true) so that selecting the box fires it and
        // disables guiTextField. If the box already started selected, no change event fires and
        // the field's disabled state is left as it was.
        guiCheckBox.selectedProperty().addListener((ov, oldValue, newValue) -> {
            guiTextField.setDisable(newValue);
        });
        guiCheckBox.setSelected(true);

        // SSH, ping and telnet settings are hidden
        sshTextField.setVisible(false);
        sshLabel.setVisible(false);
        pingTextField.setVisible(false);
        pingLabel.setVisible(false);
        telnetTextField.setVisible(false);
        telnetLabel.setVisible(false);
    }

    /**
     * Writing the selected property triggers the listener from initialize, so passing true also
     * disables guiTextField and passing false enables it.
     */
    protected void setGuiCheckBox(boolean value) {
        guiCheckBox.selectedProperty().setValue(value);
    }

    /**
     * Returns the boxed selected value, so true means guiTextField is currently disabled.
     */
    protected Boolean getGuiCheckBoxValue() {
        return guiCheckBox.selectedProperty().getValue();
    }

    public void setTelnetCmd(String telnetCmd) {
        telnetTextField.setText(telnetCmd);
    }

    public void setSSHCmd(String sshCmd) {
        sshTextField.setText(sshCmd);
    }

    public void setPingCmd(String pingCmd) {
        pingTextField.setText(pingCmd);
    }

    public String getSSHCmd() {
        return sshTextField.getText();
    }

    public String getTelnetCmd() {
        return telnetTextField.getText();
    }

    public String getPingCmd() {
        return pingTextField.getText();
    }

    private static FileChooser getFileChooser() {
        // Lazy creation on first use: the chooser is built only when a browse button is first
        // pressed.
        if (FILE_CHOOSER == null) {
            FILE_CHOOSER = new FileChooser();
        }
        return FILE_CHOOSER;
    }

    @FXML
    void openSSHFileSelectWindow(ActionEvent event) {
        try {
            // A null owner means the dialog is not tied to any window. It returns null when the
            // user cancels, and the field is then left unchanged.
            File f = getFileChooser().showOpenDialog(null);
            if (f != null) {
                sshTextField.setText(f.getPath());
            }
        } catch (Exception ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, "Error", "TODO");
        }
    }

    @FXML
    void openTelnetFileSelectWindow(ActionEvent event) {
        try {
            // Same flow as the SSH handler, writing into the hidden telnet field.
            File f = getFileChooser().showOpenDialog(null);
            if (f != null) {
                telnetTextField.setText(f.getPath());
            }
        } catch (Exception ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, "Error", "TODO");
        }
    }

    @FXML
    void openPingFileSelectWindow(ActionEvent event) {
        try {
            // Same flow as the SSH handler, writing into the hidden ping field.
            File f = getFileChooser().showOpenDialog(null);
            if (f != null) {
                pingTextField.setText(f.getPath());
            }
        } catch (Exception ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, "Error", "TODO");
        }
    }

    @FXML
    void openBrowserFileSelectWindow(ActionEvent event) {
        try {
            // Fills guiTextField even while the checkbox has it disabled.
            File f = getFileChooser().showOpenDialog(null);
            if (f != null) {
                guiTextField.setText(f.getPath());
            }
        } catch (Exception ex) {
            AlertUtils.showAlert(Alert.AlertType.ERROR, "Error", "TODO");
        }
    }
}
