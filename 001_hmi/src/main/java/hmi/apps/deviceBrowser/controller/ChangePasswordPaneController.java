/*
 * Changes the password on a group of scanned devices from a dialog. The dialog has a new-password
 * field, a confirmation field and a show-password toggle. initialize wires the visibility and
 * OK-enable rules with bindings. The caller must supply the stage, load panel and device list
 * through the setters before OK is pressed. onOk closes the dialog and sends the change for each
 * device whose fpc flag is set, then reports either the failed devices by system name or a success
 * message.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.callback.AsyncCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for the change password panel from the Device Browser.
 *
 */
public class ChangePasswordPaneController implements Initializable {

    private Stage stage;
    private LoadPanel loadPanel;
    private List<ScanPaneController.Device> selectedDevices;

    @FXML
    private Button okButton;
    @FXML
    private PasswordField newPasswordField;
    @FXML
    private TextField newPasswordFieldUnmasked;
    @FXML
    private PasswordField confirmPasswordField;
    @FXML
    private CheckBox showPasswordCheckBox;
    @FXML
    private Label confirmPasswordLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The confirmation field stays disabled until something has been typed as the new
        // password.
        confirmPasswordField.disableProperty().bind(newPasswordField.textProperty().isEmpty());

        final BooleanBinding passwordMaskedBinding = Bindings.not(showPasswordCheckBox.selectedProperty());

        confirmPasswordField.visibleProperty().bind(passwordMaskedBinding);
        confirmPasswordLabel.visibleProperty().bind(passwordMaskedBinding);
        newPasswordField.visibleProperty().bind(passwordMaskedBinding);
        newPasswordFieldUnmasked.visibleProperty().bind(Bindings.not(passwordMaskedBinding));

        // The plain-text field shares its text with the masked field, so typing in either mode
        // edits the same value.
        newPasswordFieldUnmasked.textProperty().bindBidirectional(newPasswordField.textProperty());

        // OK is disabled when the new password is empty, or while the fields are masked and the
        // two entries differ. When the password is shown in plain text, the confirmation is
        // ignored. For example, "abc" and "abd" disable OK while masked, but enable it once the
        // box is checked.
        final BooleanBinding passwordFieldBinding = Bindings.not(newPasswordField.textProperty().isEqualTo(confirmPasswordField.textProperty())).and(passwordMaskedBinding);
        okButton.disableProperty().bind(passwordFieldBinding.or(newPasswordField.textProperty().isEmpty()));
    }

    void setStage(Stage changePasswordStage) {
        this.stage = changePasswordStage;
    }

    void setLoadPanel(LoadPanel loadPanel) {
        this.loadPanel = loadPanel;
    }

    void setEntries(List<ScanPaneController.Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
    }

    void focus() {
        newPasswordField.requestFocus();
    }

    @FXML
    private void onOk(ActionEvent event) {
        final List<ScanPaneController.Device> failedDevices = new ArrayList<>();

        loadPanel.start();
        stage.close();

        // Only devices with fpc set are changed. forEachOrdered keeps the list order, so failed
        // names are reported in that order.
        selectedDevices.stream().
                filter(device -> device.fpcProperty().getValue())
                .forEachOrdered(device -> {
                    // Authenticates with the admin default password from the company defaults. If
                    // no such setting exists, a fallback value is used.
                    Utils.changePassword(device, AbstractCompanyDefaults.getString("GLOBAL_ADMIN_DEFAULT_LOGIN_PASSWORD", "private"), newPasswordField.getText(), new AsyncCallback() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed device is collected here so that its system name can be
                            // listed in the error alert.
                            failedDevices.add(device);
                        }

                        @Override
                        public void onSuccess(Object t) {
                            // On success, fpc is cleared, so this device is filtered out of the
                            // next change.
                            device.fpcProperty().setValue(Boolean.FALSE);
                        }
                    });

                });

        loadPanel.stop();
        // The fields are cleared on every OK and Cancel, so the dialog reopens empty and masked.
        resetInput();

        if (!failedDevices.isEmpty()) {
            // Joins the names with commas and no spaces, for example "sw1,sw2".
            StringBuilder builder = new StringBuilder();
            final Iterator<ScanPaneController.Device> it = failedDevices.iterator();
            while (it.hasNext()) {
                builder.append(it.next().getSysName().get());
                if (it.hasNext()) {
                    builder.append(",");
                }
            }
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                    LocalizationUtils.getFormattedString("errorText.passwordChangeFailed", builder.toString()));
        } else {
            AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"),
                    LocalizationUtils.getString("pwChange.successful.text"));

        }
    }

    private void resetInput() {
        newPasswordField.clear();
        newPasswordFieldUnmasked.clear();
        confirmPasswordField.clear();
        // Unchecking the box switches the bindings back to the masked field and the confirmation
        // field.
        showPasswordCheckBox.selectedProperty().setValue(false);
    }

    @FXML
    private void onCancel(ActionEvent event) {
        resetInput();
        stage.close();
    }
}
