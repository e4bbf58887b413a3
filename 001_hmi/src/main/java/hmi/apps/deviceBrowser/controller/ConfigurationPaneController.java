/*
 * Edits the network settings of one discovered device. setEntry fills the fields from the device.
 * onOk validates the IPv4 address, gateway and netmask, builds a request that holds only the
 * changed values, and sends it through HiDiscoveryService without waiting. While the request is
 * pending, the load panel is shown, and its listener cancels the future. When the result arrives,
 * the FX thread reports the outcome and, on success, copies the field values back into the device.
 * setStage, setNetworkService, setLoadPanel and setEntry must be called before OK is pressed.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.HiDiscoveryV2Exception;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for the configuration panel from the Device Browser.
 *
 */
public class ConfigurationPaneController implements Initializable {
    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");
    private Stage stage;

    @FXML
    private TextField macAddressField;
    @FXML
    private TextField ipv6AddressField;
    @FXML
    private TextField nameField;
    @FXML
    private TextField ipAddressField;
    /**
     * Taken from the device in setEntry and always put into the request to identify the target.
     */
    private OctetString uuid;
    @FXML
    private TextField netmaskField;
    @FXML
    private TextField gatewayField;

    private HiDiscoveryService service;
    private LoadPanel loadPanel;
    private ScanPaneController.Device selectedDevice;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The IPv6 field is only shown when the company defaults enable it. setEntry fills it
        // either way.
        ipv6AddressField.setVisible(AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false));
    }

    @FXML
    private void onOk(ActionEvent event) throws HiDiscoveryV2Exception {
        try {
            if (validateParameter()) {
                stage.close();
                loadPanel.start();

                // The future completes with true when the change is confirmed. A false result
                // shows the "unknown" message instead of an error.
                CompletableFuture<Boolean> setter = service.set(buildHidiscoveryDevice());
                setter.thenAccept(t -> {
                    // The completion may run off the FX thread, so all UI and device updates are
                    // posted with runLater.
                    Platform.runLater(() -> {
                        loadPanel.stop();
                        if (!t) {
                            AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"),
                                    LocalizationUtils.getString("parameter.changed.unknown"));
                        } else {
                            AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"),
                                    LocalizationUtils.getString("parameter.changed.success"));

                            // The device is updated only on true, using all four field texts,
                            // including the unchanged ones.
                            selectedDevice.setIpAddress(ipAddressField.getText());
                            selectedDevice.setGatewayAddress(gatewayField.getText());
                            selectedDevice.setSubnet(netmaskField.getText());
                            selectedDevice.setSysName(nameField.getText());
                        }
                    });
                });

                // Closing or aborting the load panel cancels the pending set request through this
                // listener.
                loadPanel.setListener(() -> {
                    setter.cancel(true);
                });

            } else {
                AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                        LocalizationUtils.getFormattedString("errorText.invalidParamter"));
            }
        } catch (UnknownHostException uhe) {

        }
    }

    private boolean validateParameter() {
        // All three texts must be valid host addresses. The netmask must also pass the conversion
        // below.
        boolean valid = InetAddressUtils.isValidHostAddress(ipAddressField.getText())
                && InetAddressUtils.isValidHostAddress(gatewayField.getText())
                && InetAddressUtils.isValidHostAddress(netmaskField.getText());
        if (valid) {
            try {
                // The result is discarded because this call is only a check. An
                // IllegalArgumentException or a lookup failure marks the input invalid.
                InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()));
            } catch (IllegalArgumentException | UnknownHostException nex) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Compares each field with the device's current string. Equal values leave the request field
     * unset, so only changes are sent, while the uuid is always set.
     */
    private HiDiscoveryDevice buildHidiscoveryDevice() throws HiDiscoveryV2Exception, UnknownHostException {
        HiDiscoveryDevice device = new HiDiscoveryDevice();

        device.setUuid(uuid);
        boolean addressParameterChanged = false;
        if (!selectedDevice.getIpAddress().getValue().equals(ipAddressField.getText())) {
            device.setIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
            device.setIpAddress(convertToOctetStringAddress(ipAddressField.getText()));
            addressParameterChanged = true;
        }
        if (!selectedDevice.getGatewayAddress().getValue().equals(gatewayField.getText())) {
            device.setGwIpAddressType(HiDiscoveryDevice.IPADDR_TYPE_IPV4);
            device.setGwIpAddress(convertToOctetStringAddress(gatewayField.getText()));
            addressParameterChanged = true;
        }
        if (!selectedDevice.getSubnet().getValue().equals(netmaskField.getText())) {
            // The netmask is not sent as an address. getSuffixFromNetmask converts it into the
            // request's prefix-length field.
            device.setIpAddressPrefixLength(Gauge.valueOf(InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmaskField.getText()))));
            addressParameterChanged = true;
        }

        if (addressParameterChanged) {
            // Any address change also sets the configuration protocol to PROTOCOL_NONE. A change
            // to the name alone leaves the protocol unset.
            device.setNetworkConfigurationProtocol(HiDiscoveryDevice.PROTOCOL_NONE);
        }

        if (!selectedDevice.getSysName().getValue().equals(nameField.getText())) {
            device.setSysName(OctetString.valueOf(nameField.getText()));
        }

        return device;
    }

    private static OctetString convertToOctetStringAddress(String address) throws UnknownHostException {
        return new OctetString(InetAddress.getByName(address).getAddress());
    }

    @FXML
    private void onCancel(ActionEvent event) {
        stage.close();
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    void setEntry(ScanPaneController.Device selectedDevice) {
        this.selectedDevice = selectedDevice;

        // The MAC is passed through MacAddress only to format it for display. The field is not
        // read back when building the request.
        macAddressField.setText(new MacAddress(selectedDevice.getMacAddress().get()).toFormattedString());
        nameField.setText(selectedDevice.getSysName().get());
        ipAddressField.setText(selectedDevice.getIpAddress().get());
        netmaskField.setText(selectedDevice.getSubnet().get());
        gatewayField.setText(selectedDevice.getGatewayAddress().get());
        ipv6AddressField.setText(selectedDevice.getIPv6Address().get());
        uuid = selectedDevice.getUuid();
    }

    void setNetworkService(HiDiscoveryService service) {
        this.service = service;
    }

    void setLoadPanel(LoadPanel loadPanel) {
        this.loadPanel = loadPanel;
    }
}
