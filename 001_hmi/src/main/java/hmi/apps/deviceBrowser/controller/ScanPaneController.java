/*
 * Lists devices found by a HiDiscovery scan on a chosen network interface in a sortable JavaFX
 * table and starts actions on the selected rows. initialize fills the interface combo box from the
 * host's network interfaces and wires every column. scan then opens a NetworkServiceDatagram on
 * the chosen interface, and buildTableData turns its asynchronous result into Device rows on the
 * FX thread. The service from the latest scan is shared by the rows' blink listeners and handed to
 * the configuration pane. The setters called by the main window must run before the menu actions
 * that use the objects they store.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.CaptureDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.awt.EventQueue;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

public class ScanPaneController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");
    private AppletLauncherManager appletLauncherManager;
    @FXML
    private StackPane root;
    /**
     * Overlay shown while a scan or a launched action runs; it is added on top of root in
     * initialize and also handed to the configuration, password and applet launcher flows.
     */
    private final LoadPanel loadPane = new LoadPanel();
    private StartUtilities startUtilities;
    /**
     * Timeout in milliseconds given to each NetworkServiceDatagram that scan creates.
     */
    private static final int SCAN_TIMEOUT_MSEC = 5000;
    @FXML
    private ComboBox<CaptureDevice> networkInterfaceComboBox;
    @FXML
    private Button scanButton;
    @FXML
    private TableView<Device> tableView;
    @FXML
    private TableColumn<Device, String> macCol;
    @FXML
    private TableColumn<Device, Boolean> blinkCol;
    @FXML
    private TableColumn<Device, Boolean> fpcCol;
    @FXML
    private TableColumn<Device, Boolean> modeCol;
    @FXML
    private TableColumn<Device, String> ipv6LinkLocalAddressCol;
    @FXML
    private TableColumn<Device, String> ipAddressCol;
    @FXML
    private TableColumn<Device, String> netmaskCol;
    @FXML
    private TableColumn<Device, String> gatewayCol;
    @FXML
    private TableColumn<Device, String> productCol;
    @FXML
    private TableColumn<Device, String> softwareVersionCol;
    @FXML
    private TableColumn<Device, Integer> intfTypeCol;
    @FXML
    private TableColumn<Device, String> sysNameCol;
    @FXML
    private MenuItem configureMenuItem;
    @FXML
    private MenuItem setPasswordMenuItem;
    @FXML
    private MenuItem openGUIMenuItem;
    @FXML
    private MenuItem openAndAddMenuItem;
    @FXML
    private MenuItem openSSHMenuItem;
    @FXML
    private MenuItem openTelnetMenuItem;
    @FXML
    private MenuItem pingMenuItem;
    @FXML
    private Label discoveryHint;
    private WindowListener windowListener;
    private Window mainStage;
    private MainWindowController mainWindowController;
    /**
     * Replaced by every scan; the blink listeners of the current rows and the configuration pane
     * both use whatever service the latest scan created.
     */
    private HiDiscoveryService service;
    /**
     * Backing list of tableView, so clearing or adding here updates the table directly.
     */
    private final ObservableList<Device> entryList = FXCollections.observableArrayList();

    void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }

    void setMainWindowController(MainWindowController mainWindowController) {
        this.mainWindowController = mainWindowController;
    }

    private void buildTableData(Collection<HiDiscoveryDevice> receivedDevices) {
        // Old rows are dropped before the new result is added, so numbering restarts at 1 and the
        // listeners on discarded rows go with them.
        entryList.clear();
        int no = 1;
        for (HiDiscoveryDevice hidevice : receivedDevices) {
            // Devices whose checkError reports true are skipped without a row and without taking a
            // number.
            if (!hidevice.checkError()) {
                try {
                    // no is incremented only after a row is built, so the numbers of the rows that
                    // exist stay consecutive.
                    Device device = createDevice(no++, hidevice);
                    entryList.add(device);
                    // toggling the blink checkbox makes the real device blink
                    device.blinkProperty().addListener((ov, oldValue, newValue) -> {
                        // The call is made on the service field as it is when the box is toggled,
                        // which is the service from the most recent scan.
                        service.blink(hidevice, newValue);
                    });
                } catch (UnknownHostException ex) {
                    // A device whose address bytes cannot be turned into an InetAddress is logged
                    // and left out; the loop goes on with the next one.
                    LOGGER.info("Creating table entry failed for " + hidevice.toString());
                }
            }
        }
        // Column widths are recomputed from the new rows before sorting, because product, version
        // and name text lengths change with every scan.
        calculatePrefColumnSize();
        // Re-applies the table's sort order, which initialize sets to IP address descending, to
        // the freshly added rows.
        tableView.sort();
    }

    /**
     * Builds one table row from a discovered device, turning every address into its textual form.
     * A missing IPv6 link-local address shows as "-", which getPreferedAddress checks when
     * choosing an address. The prefix length is narrowed to int and passed to InetAddressUtils to
     * obtain the netmask text.
     */
    private static Device createDevice(int no, HiDiscoveryDevice device) throws UnknownHostException {
        Device d = new Device(no, device.getMacAddress(),
                device.getIpv6LinkLocalAddress() != null ? convertToString(device.getIpv6LinkLocalAddress()) : "-",
                convertToString(device.getIpAddress()),
                InetAddressUtils.getNetmaskFromSuffix((int) device.getIpAddressPrefixLength().longValue()).getHostAddress(),
                convertToString(device.getGwIpAddress()), device.getSoftwareVersion().toDisplayString(),
                device.getDescription().toDisplayString(), device.isRwMode(), device.isBlinking(),
                device.getUuid(), device.getIntfType(), device.getSysName().toDisplayString(),
                device.isFPC());
        return d;
    }

    private static String convertToString(OctetString address) throws UnknownHostException {
        return InetAddress.getByAddress(address.getBytes()).getHostAddress();

    }

    private void addCaptureDevice(NetworkInterface n) {
        // The map step only logs each interface address at FINER and passes it on unchanged.
        n.getInterfaceAddresses().stream().map((address) -> {
            LOGGER.log(Level.FINER, "InterfaceAddress, Broadcast {0}, Address {1}, PrefixLength {2}",
                    new Object[]{address.getBroadcast(), address.getAddress(), address.getNetworkPrefixLength()});
            return address;
        }).forEach((address) -> {
            InetAddress broadcast = address.getBroadcast();
            // The JDK reports no broadcast address for IPv6 addresses, so this test keeps only
            // IPv4 addresses that have a known prefix length.
            if (broadcast != null && address.getNetworkPrefixLength() != -1) {
                CaptureDevice device = new CaptureDevice(n, address.getAddress(), address.getNetworkPrefixLength());
                networkInterfaceComboBox.getItems().add(device);
                // Each accepted address becomes the selection at once, so after all interfaces are
                // scanned the last added entry is the one selected.
                networkInterfaceComboBox.setValue(device);
                LOGGER.log(Level.FINER, "displayNetworkInterface: {0}", device.toString());
            }
        });
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Adds the load overlay as the last child of the StackPane, so it is drawn above the
        // table.
        root.getChildren().add(loadPane);
        initNetworkSelection();
        // With no usable IPv4 interface there is nothing to scan on, so the button stays disabled.
        if (networkInterfaceComboBox.getItems().isEmpty()) {
            scanButton.setDisable(true);
        }
        networkInterfaceComboBox.converterProperty().setValue(new StringConverter<CaptureDevice>() {
            @Override
            public String toString(CaptureDevice t) {
                return t == null ? "" : t.toString();
            }

            @Override
            public CaptureDevice fromString(String string) {
                // Text typed into the combo box is turned back into a capture device through
                // CaptureDevice.parseString.
                return CaptureDevice.parseString(string);
            }
        });
        tableView.setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                // A primary-button double click opens the configuration pane, and onConfigure
                // applies the same checks as the menu item.
                onConfigure(null);
            }
        });
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableView.setItems(entryList);
        tableView.setPlaceholder(new Label("-"));
        macCol.setCellValueFactory((cellData) -> cellData.getValue().getMacAddress());
        macCol.setMinWidth(110);
        ipv6LinkLocalAddressCol.setCellValueFactory((cellData) -> cellData.getValue().getIPv6Address());
        ipv6LinkLocalAddressCol.setMinWidth(150);
        modeCol.setCellValueFactory((cellData) -> cellData.getValue().discModeProperty());
        modeCol.setCellFactory(CheckBoxTableCell.forTableColumn(modeCol));
        modeCol.setMinWidth(50);
        fpcCol.setCellValueFactory((cellData) -> cellData.getValue().fpcProperty());
        fpcCol.setCellFactory(CheckBoxTableCell.forTableColumn(fpcCol));
        fpcCol.setMinWidth(50);
        // The FPC and IPv6 columns stay in the table only when the company defaults enable them;
        // their value factories and comparators are still set up below.
        if (!AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_FPC_SUPPORT", false)) {
            tableView.getColumns().remove(fpcCol);
        }
        if (!AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", false)) {
            tableView.getColumns().remove(ipv6LinkLocalAddressCol);
        }
        blinkCol.setCellValueFactory((cellData) -> cellData.getValue().blinkProperty());
        // Table cells are reused for different rows, so each updateItem call rebinds the cell's
        // editable state to the current row's discMode. The blink box can therefore be toggled
        // only while that device reports read-write mode.
        blinkCol.setCellFactory((TableColumn<Device, Boolean> param) -> {
            CheckBoxTableCell cell = new CheckBoxTableCell<Device, Boolean>() {

                @Override
                public void updateItem(Boolean item, boolean empty) {
                    TableRow tableRow = getTableRow();
                    if (tableRow != null) {
                        Device d = (Device) tableRow.getItem();
                        if (d != null) {
                            editableProperty().bind(d.discModeProperty());
                        }
                    }
                    super.updateItem(item, empty);
                }
            };
            return cell;

        });
        blinkCol.setMinWidth(50);
        ipAddressCol.setCellValueFactory((cellData) -> cellData.getValue().getIpAddress());
        ipAddressCol.setMinWidth(120);
        // asObject wraps the int property so it fits the column's Integer type.
        intfTypeCol.setCellValueFactory((cellData) -> cellData.getValue().getIntfType().asObject());

        // Maps interface type codes to labels for the choice box cells: 1 is loopback, 2 router
        // and 3 mgmt. Any other code or label throws UnsupportedOperationException.
        StringConverter sv = new StringConverter<Integer>() {

            @Override
            public String toString(Integer object) {
                switch (object) {
                    case 1:
                        return "loopback";
                    case 2:
                        return "router";
                    case 3:
                        return "mgmt";
                    default:
                        throw new UnsupportedOperationException("Not supported yet.");
                }
            }

            @Override
            public Integer fromString(String string) {
                switch (string) {
                    case "loopback":
                        return 1;
                    case "router":
                        return 2;
                    case "mgmt":
                        return 3;
                    default:
                        throw new UnsupportedOperationException("Not supported yet.");
                }
            }
        };
        intfTypeCol.setCellFactory(ChoiceBoxTableCell.forTableColumn(sv));
        intfTypeCol.setMinWidth(20);
        netmaskCol.setCellValueFactory((cellData) -> cellData.getValue().getSubnet());
        netmaskCol.setMinWidth(120);

        gatewayCol.setCellValueFactory((cellData) -> cellData.getValue().getGatewayAddress());
        gatewayCol.setMinWidth(120);

        productCol.setCellValueFactory((cellData) -> cellData.getValue().getProductName());
        productCol.setStyle("-fx-alignment: CENTER-LEFT;");
        sysNameCol.setCellValueFactory((cellData) -> cellData.getValue().getSysName());
        sysNameCol.setStyle("-fx-alignment: CENTER-LEFT;");
        softwareVersionCol.setCellValueFactory((cellData) -> cellData.getValue().getSoftwareVersion());
        softwareVersionCol.setStyle("-fx-alignment: CENTER-LEFT;");
        // Address columns hold strings, so these comparators parse the text and sort by numeric
        // value instead of by characters.
        macCol.setComparator(new MacAddressAsStringComparator());
        ipAddressCol.setComparator(new InetAddressAsStringComparator());
        ipv6LinkLocalAddressCol.setComparator(new InetAddressAsStringComparator());
        netmaskCol.setComparator(new InetAddressAsStringComparator());
        gatewayCol.setComparator(new InetAddressAsStringComparator());

        // The default sort is by IPv4 address, highest first, and buildTableData reapplies it
        // after each scan.
        ipAddressCol.setSortType(TableColumn.SortType.DESCENDING);
        tableView.getSortOrder().add(ipAddressCol);
        discoveryHint.setText(LocalizationUtils.getString("oem.scanPane.discoveryHint"));
        // The set-password entry is shown only when FPC support is enabled, matching the FPC
        // column.
        setPasswordMenuItem.setVisible(AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_FPC_SUPPORT", false));
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    /**
     * Adds a capture device for every IPv4 address on each physical interface and its
     * sub-interfaces. Loopback, virtual and point-to-point interfaces are skipped, and
     * sub-interfaces are looked at only when their parent passes that test. A SocketException
     * while listing interfaces is rethrown unchecked, so initialize fails.
     */
    private void initNetworkSelection() {
        try {
            Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
            while (ni.hasMoreElements()) {
                NetworkInterface n = ni.nextElement();
                LOGGER.log(Level.FINER, "Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}",
                        new Object[]{n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                if (!n.isLoopback() && !n.isVirtual() && !n.isPointToPoint()) {
                    addCaptureDevice(n);
                    Enumeration<NetworkInterface> subInterfaceEnum = n.getSubInterfaces();
                    while (subInterfaceEnum.hasMoreElements()) {
                        n = subInterfaceEnum.nextElement();
                        LOGGER.log(Level.FINER, "SubInterface: Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}",
                                new Object[]{n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                        if (!n.isLoopback() && !n.isVirtual() && !n.isPointToPoint()) {
                            addCaptureDevice(n);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sizes the product, system name and software version columns to their widest text plus
     * padding; with no rows all three widths become 0.
     */
    private void calculatePrefColumnSize() {
        double maxProductSize = 0;
        double maxSWSize = 0;
        double maxNameSize = 0;
        final ObservableList<Device> tableData = tableView.getItems();
        for (Device device : tableData) {
            maxProductSize = calculateMaxSize(device.getProductName().get(), maxProductSize);
            maxSWSize = calculateMaxSize(device.getSoftwareVersion().get(), maxSWSize);
            maxNameSize = calculateMaxSize(device.getSysName().get(), maxNameSize);
        }
        productCol.prefWidthProperty().set(maxProductSize);
        sysNameCol.prefWidthProperty().set(maxNameSize);
        softwareVersionCol.prefWidthProperty().set(maxSWSize);
    }

    private double calculateMaxSize(String value, double maxSize) {
        Text text = new Text(value);
        // Renders the text node once before its layout bounds are read for the width.
        text.snapshot(null, null);
        // Adds 10 pixels of padding to the measured width and keeps the larger of it and the
        // running maximum.
        return Math.max(maxSize, text.getLayoutBounds().getWidth() + 10);
    }

    @FXML
    private void scan(ActionEvent event) {
        LOGGER.fine("scan");
        try {
            // Uses the interface of the capture device selected in the combo box; a new service is
            // created on every click.
            service = new NetworkServiceDatagram(networkInterfaceComboBox.getValue().getNetworkInterface(), SCAN_TIMEOUT_MSEC);
            loadPane.start();
            CompletableFuture<Collection<HiDiscoveryDevice>> scanner = service.scan(Optional.empty());
            // The future completes off the FX thread, so the table update and stopping the overlay
            // are moved onto it with Platform.runLater.
            scanner.thenAccept(t -> {
                Platform.runLater(() -> {
                    buildTableData(t);
                    loadPane.stop();
                });
            });
            scanner.exceptionally(ex -> {
                // A cancel from the load panel ends the future with CancellationException; that
                // case shows no error dialog.
                if (!(ex instanceof CancellationException)) {
                    Platform.runLater(() -> {
                        loadPane.stop();
                        AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                                LocalizationUtils.getString("errorText.scan.failure"));
                    });
                }
                // Returning null only satisfies exceptionally's function type; the value is not
                // used.
                return null;
            });
            // The load panel's listener cancels the running scan, which the exceptionally handler
            // above then ignores.
            loadPane.setListener(() -> scanner.cancel(true));
        } catch (IOException ex) {
            // Reached when creating the service or starting the scan throws IOException; the
            // overlay is stopped and an error dialog is shown.
            loadPane.stop();
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"),
                    LocalizationUtils.getString("errorText.scan.failure"));
        }
    }

    @FXML
    private void onSelection(ActionEvent event) {
        open(false);
    }

    @FXML
    private void openAndAdd(ActionEvent event) {
        open(true);
    }

    @FXML
    private void openTelnet(ActionEvent event) throws IOException {
        // The selection is read on the FX thread before the work is handed to the AWT event queue,
        // where startUtilities runs the telnet client.
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        EventQueue.invokeLater(() -> {
            try {
                startUtilities.telnet(getPreferedAddress(selectedDevice).getAddress());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
    }

    @FXML
    private void openSSH(ActionEvent event) throws IOException {
        // Same flow as openTelnet, but startUtilities runs an SSH client for the chosen address.
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        EventQueue.invokeLater(() -> {
            try {
                startUtilities.ssh(getPreferedAddress(selectedDevice).getAddress());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
    }

    @FXML
    private void onConfigure(ActionEvent event) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        // Configuration opens only for a selected device that is in read-write mode and whose
        // interface type is MGMT. A type code other than 1, 2 or 3 makes fromValue throw
        // IllegalArgumentException out of this handler.
        if (selectedDevice != null && selectedDevice.discModeProperty().getValue() && InterfaceType.fromValue(selectedDevice.getIntfType().get()).equals(InterfaceType.MGMT)) {
            // The pane receives the service of the latest scan, so it talks to devices over the
            // same interface that found them.
            mainWindowController.configurationPaneController.setNetworkService(service);
            mainWindowController.configurationPaneController.setEntry(selectedDevice);
            mainWindowController.configurationPaneController.setLoadPanel(loadPane);
            mainWindowController.configurationStage.show();
        }
    }

    @FXML
    private void onSetPassword(ActionEvent event) {
        mainWindowController.changePasswordPaneController.setLoadPanel(loadPane);
        // Unlike the single-device actions, the password pane receives every selected row.
        mainWindowController.changePasswordPaneController.setEntries(tableView.getSelectionModel().getSelectedItems());
        mainWindowController.changePasswordStage.show();
        // Focus is requested on a later pulse, after the stage has been shown.
        Platform.runLater(mainWindowController.changePasswordPaneController::focus);
    }

    @FXML
    private void ping(ActionEvent event) throws IOException {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        // ping runs on the FX thread directly, with the main stage passed to startUtilities.
        startUtilities.ping(getPreferedAddress(selectedDevice).getAddress(), mainStage);
    }

    /**
     * Recomputes the enabled state of each context menu entry every time the menu opens; each bind
     * replaces the binding from the previous opening.
     */
    @FXML
    private void onShowingContextMenu(WindowEvent event) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        ObservableList<Device> selectedItems = tableView.getSelectionModel().getSelectedItems();
        if (selectedDevice == null) {
            // With nothing selected, every entry in the popup is disabled for as long as the
            // selection list stays empty.
            configureMenuItem.getParentPopup().getItems().forEach(item -> item.disableProperty().bind(Bindings.isEmpty(selectedItems)));
            return;
        }
        // True when more than one row is selected; every entry that acts on a single device is
        // disabled by it.
        BooleanBinding listSizeBindings = Bindings.size(selectedItems).greaterThan(1);
        // Configure needs exactly one selected row that is in read-write mode and has interface
        // type MGMT (3).
        configureMenuItem.disableProperty().bind(listSizeBindings.or(Bindings.not(selectedDevice.discModeProperty())
                .or(Bindings.not(selectedDevice.getIntfType().isEqualTo(InterfaceType.MGMT.type)))));
        BooleanBinding allFpc = Bindings.createBooleanBinding(() -> {
            return selectedItems.stream().allMatch(Device::isFPC);
        }, selectedItems);
        BooleanBinding allHasIpAddress = Bindings.createBooleanBinding(() -> {
            return selectedItems.stream().allMatch((device) -> (!device.getIpAddress().getValue().equals("0.0.0.0")));
        }, selectedItems);
        setPasswordMenuItem.disableProperty().bind(Bindings.not(allFpc).or(Bindings.not(allHasIpAddress)));
        openGUIMenuItem.disableProperty().bind(listSizeBindings);
        openAndAddMenuItem.disableProperty().bind(listSizeBindings);
        openSSHMenuItem.disableProperty().bind(listSizeBindings);
        openTelnetMenuItem.disableProperty().bind(listSizeBindings);
        pingMenuItem.disableProperty().bind(listSizeBindings);
    }

    CaptureDevice getSelectedCaptureDevice() {
        return networkInterfaceComboBox.getValue();
    }

    /**
     * Restores a saved interface choice from its string form; when it names no existing network
     * interface, the current selection is kept.
     */
    void setLastCaptureInterface(String lastCaptureInterface) {
        CaptureDevice lastCaptureDevice = CaptureDevice.parseString(lastCaptureInterface);
        if (lastCaptureDevice.getNetworkInterface() != null) {
            networkInterfaceComboBox.setValue(lastCaptureDevice);
        }
    }

    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    /**
     * Opens the device through the applet launcher, using the preferred address of the selected
     * row. IPv6 addresses are wrapped in brackets, so fe80::1 becomes [fe80::1].
     */
    private void open(boolean addDevice) {
        Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        PreferedAddress addr = getPreferedAddress(selectedDevice);
        String address = addr.getAddress();
        if (addr.getAddressType().equals(AddressType.IPv6)) {
            address = "[" + address + "]";
        }
        // The launcher receives the load overlay and the stored window listener, and addDevice
        // says whether the device is also added.
        appletLauncherManager.startAppletLauncher(address, loadPane, windowListener, addDevice);
    }

    void addWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    /**
     * Returns the device's IPv6 link-local address only when it has one (not "-") and the main
     * window prefers IPv6. Every other case returns the IPv4 address. The device must not be null,
     * because its properties are read at once.
     */
    private PreferedAddress getPreferedAddress(Device device) {
        if (!device.getIPv6Address().get().equals("-") && mainWindowController.getPreferedAddress().equals(OptionsWindowController.PreferedAddress.IPv6)) {
            return new PreferedAddress(AddressType.IPv6, device.getIPv6Address().get());
        } else {
            if (mainWindowController.getPreferedAddress().equals(OptionsWindowController.PreferedAddress.IPv4)) {
                return new PreferedAddress(AddressType.IPv4, device.getIpAddress().get());
            } else {
                return new PreferedAddress(AddressType.IPv4, device.getIpAddress().get());
            }
        }
    }

    /**
     * Immutable pair of an address string and whether it is IPv4 or IPv6, used to choose bracket
     * wrapping and the address for external tools.
     */
    private static class PreferedAddress {

        private final AddressType addressType;
        private final String address;

        public PreferedAddress(AddressType addressType, String address) {
            this.addressType = addressType;
            this.address = address;
        }

        public AddressType getAddressType() {
            return addressType;
        }

        public String getAddress() {
            return address;
        }

    }

    private static class NumberAsStringComparator implements Comparator<String> {

        public NumberAsStringComparator() {
        }

        /**
         * Simple numeric comparator
         */
        @Override
        public int compare(String o1, String o2) {
            // Parses both strings as decimal ints and returns the difference of the two values.
            return Integer.parseInt(o1) - Integer.parseInt(o2);
        }
    }

    private static class MacAddressAsStringComparator implements Comparator<String> {

        public MacAddressAsStringComparator() {
        }

        @Override
        public int compare(String o1, String o2) {
            // Both formatted MAC strings are parsed back to numbers, so the order follows the
            // 48-bit value and not the text.
            long la = MacAddress.create(o1).toLong();
            long lb = MacAddress.create(o2).toLong();
            // Compares explicitly instead of subtracting, so the long difference cannot overflow
            // the int result.
            if (la > lb) {
                return 1;
            } else if (la < lb) {
                return -1;
            } else {
                return 0;
            }
        }

    }

    private static class InetAddressAsStringComparator implements Comparator<String> {

        public InetAddressAsStringComparator() {
        }

        @Override
        public int compare(String o1, String o2) {
            try {
                return Comparator.comparing(InetAddress::getAddress, Comparator.comparingInt((byte[] b) -> b.length)
                        .thenComparing(b -> new BigInteger(1, b)))
                        .compare(InetAddress.getByName(o1), InetAddress.getByName(o2));
            } catch (UnknownHostException ex) {
                // A string that cannot be resolved makes the two values compare as equal.
                return 0;
            }
        }

    }

    /**
     * One table row: observable properties that the columns bind to, plus the device UUID kept as
     * a plain field and not shown in any column.
     */
    public static class Device {

        private final SimpleIntegerProperty id;
        private final SimpleStringProperty macAddress;
        private final SimpleStringProperty ipv6Address;
        private final SimpleStringProperty ipAddress;
        private final SimpleStringProperty subnet;
        private final SimpleStringProperty gatewayAddress;
        private final SimpleStringProperty productName;
        private final SimpleStringProperty sysName;
        private final SimpleStringProperty softwareVersion;
        private OctetString uuid;
        private final SimpleBooleanProperty discMode;
        private final SimpleBooleanProperty blink;
        private final SimpleBooleanProperty fpc;
        private final SimpleIntegerProperty intfType;

        private Device(int id, MacAddress macAddress, String ipv6Adress, String ipAddress,
                String subnet, String gatewayAddress, String softwareVersion,
                String productName, boolean discMode, boolean blink, OctetString uuid, Integer32 intfType,
                String sysName, Boolean fpc) {
            this.id = new SimpleIntegerProperty(id);
            // The MAC address is stored in its formatted text form, which
            // MacAddressAsStringComparator parses back when sorting.
            this.macAddress = new SimpleStringProperty(macAddress.toFormattedString());
            this.ipv6Address = new SimpleStringProperty(ipv6Adress);
            this.productName = new SimpleStringProperty(productName);
            this.ipAddress = new SimpleStringProperty(ipAddress);
            this.subnet = new SimpleStringProperty(subnet);
            this.gatewayAddress = new SimpleStringProperty(gatewayAddress);
            this.softwareVersion = new SimpleStringProperty(softwareVersion);
            this.uuid = uuid;
            this.discMode = new SimpleBooleanProperty(discMode);
            this.blink = new SimpleBooleanProperty(blink);
            this.intfType = new SimpleIntegerProperty(intfType.getValue());
            this.sysName = new SimpleStringProperty(sysName);
            // A null FPC flag is stored as false.
            this.fpc = new SimpleBooleanProperty(fpc == null ? false : fpc);
        }

        @Override
        public String toString() {
            // Appends the property objects themselves, so the output uses each property's toString
            // rather than the bare value.
            return new StringBuffer().append("MacAddress: ").append(getMacAddress()).append(", IpAddress: ").append(getIpAddress())
                    .append(", Subnet: ").append(getSubnet()).append(", Gateway: ").append(getGatewayAddress())
                    .append(", Writeable: ")
                    .append(", ProductName: ").append(productName).append(", IntfType: ").append(intfType)
                    .toString();
        }

        public SimpleIntegerProperty getIntfType() {
            return intfType;
        }

        public void setIntfType(Integer intfType) {
            this.intfType.set(intfType);
        }

        public SimpleIntegerProperty getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id.set(id);
        }

        public SimpleStringProperty getMacAddress() {
            return macAddress;
        }

        public SimpleStringProperty getIPv6Address() {
            return ipv6Address;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress.set(macAddress);
        }

        public SimpleStringProperty getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress.set(ipAddress);
        }

        public SimpleStringProperty getSubnet() {
            return subnet;
        }

        public void setSubnet(String subnet) {
            this.subnet.set(subnet);
        }

        public SimpleStringProperty getGatewayAddress() {
            return gatewayAddress;
        }

        public void setGatewayAddress(String gatewayAddress) {
            this.gatewayAddress.set(gatewayAddress);
        }

        public SimpleStringProperty getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName.set(productName);
        }

        public SimpleStringProperty getSysName() {
            return sysName;
        }

        public void setSysName(String sysName) {
            this.sysName.set(sysName);
        }

        public SimpleStringProperty getSoftwareVersion() {
            return softwareVersion;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion.set(softwareVersion);
        }

        public OctetString getUuid() {
            return uuid;
        }

        public void setUuid(OctetString uuid) {
            this.uuid = uuid;
        }

        public void setDiscMode(boolean discMode) {
            this.discMode.set(discMode);
        }

        /**
         * Reflects the device's read-write mode; it gates blink editing, configure and the
         * configure menu entry.
         */
        public BooleanProperty discModeProperty() {
            return discMode;
        }

        public void setBlink(boolean blink) {
            this.blink.set(blink);
        }

        /**
         * Toggling this property makes buildTableData's listener send a blink command to the
         * device.
         */
        public SimpleBooleanProperty blinkProperty() {
            return blink;
        }

        public SimpleBooleanProperty fpcProperty() {
            return fpc;
        }

        public boolean isFPC() {
            return fpc.get();
        }

        public void setFpc(boolean fpc) {
            this.fpc.set(fpc);
        }
    }

    private static enum AddressType {
        IPv4,
        IPv6;
    }

    /**
     * Interface type codes as used in the type column: 1 loopback, 2 router, 3 mgmt.
     */
    private static enum InterfaceType {
        LOOPBACK(1),
        ROUTER(2),
        MGMT(3);

        private final int type;

        InterfaceType(int type) {
            this.type = type;
        }

        /**
         * Returns the constant whose code matches and throws IllegalArgumentException for any
         * other value; the Integer argument is unboxed for the comparison, so null throws
         * NullPointerException.
         */
        public static InterfaceType fromValue(Integer type) {
            for (InterfaceType e : values()) {
                if (e.type == type) {
                    return e;
                }
            }
            throw new IllegalArgumentException();
        }
    }
}
