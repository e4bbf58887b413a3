/*
 * Shows the devices of a NetworkConfig in a JavaFX table and turns user actions on the selected
 * rows into device tools. FXML loading calls initialize, which sets up the columns, the context
 * menu, selection and mouse handling. The other collaborators arrive through setters: the parent
 * pane, network config, applet launcher manager, start utilities, window listener and main stage.
 * Each must be set before the action that uses it runs. reload refills the rows from the config
 * and resizes the name column. Double-click and the GUI menu item open one device through the
 * launcher, and Ping, Telnet and SSH act on every selected row.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.utils.InetAddressUtils;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class SelectionPaneCenterTableController implements Initializable {

    @FXML
    private TableView<DeviceInfo> tableView;

    @FXML
    private TableColumn<DeviceInfo, String> imageColumn;

    @FXML
    private TableColumn<DeviceInfo, String> nameColumn;

    @FXML
    private TableColumn<DeviceInfo, String> addressColumn;

    @FXML
    private TableColumn<DeviceInfo, Boolean> openColumn;

    /**
     * This is the table's own items list, captured in initialize, so replacing its contents
     * updates the view directly; reload therefore needs initialize to have run first.
     */
    private ObservableList<DeviceInfo> tableData;

    private SelectionPaneController parent;

    private WindowListener windowListener;

    private NetworkConfig networkConfig;

    private AppletLauncherManager appletLauncherManager;

    private StartUtilities startUtilities;

    private Stage mainStage;

    /**
     * Only one listener is kept; addHasSelectionListener replaces any earlier one.
     */
    private ChangeListener<Boolean> hasSelectionListener;

    /**
     * Setter
     * 
     * @param parent new parent
     */
    void setParent(final SelectionPaneController parent) {
        this.parent = parent;
    }

    @Override
    public void initialize(final URL url, final ResourceBundle rb) {
        tableData = tableView.getItems();

        tableView.setPlaceholder(new Label("-"));

        // PropertyValueFactory finds each value by property name through reflection, so renaming
        // the matching DeviceInfo property or getter leaves the column empty instead of failing to
        // compile.
        imageColumn.setCellValueFactory(new PropertyValueFactory<DeviceInfo, String>("imageFileName"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<DeviceInfo, String>("productName"));
        addressColumn.setCellValueFactory(new PropertyValueFactory<DeviceInfo, String>("address"));
        // Addresses sort as URLs by resolved host and port rather than as plain text.
        addressColumn.setComparator(new URLAsStringComparator());

        openColumn.setCellValueFactory(new PropertyValueFactory<DeviceInfo, Boolean>("open"));
        // Each icon is loaded from a classpath resource whose path is the configured icon prefix
        // followed by the cell's file name.
        imageColumn.setCellFactory(p -> {
            final TableCell<DeviceInfo, String> cell = new TableCell<DeviceInfo, String>() {

                @Override
                protected void updateItem(final String item, final boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null) {
                        final ImageView imageview = new ImageView();
                        final InputStream imageStream =
                                getClass().getResourceAsStream(AbstractCompanyDefaults
                                        .getString("DEVICE_BROWSER_DEVICE_ICON_PATH") + item);
                        // A missing resource is only logged, and the cell still shows an empty
                        // ImageView, so the row keeps its layout.
                        if (imageStream == null) {
                            System.err.println("Image cannot be found: " + item);
                        } else {
                            imageview.setImage(new Image(imageStream));
                        }
                        setGraphic(imageview);
                        setAlignment(Pos.CENTER);
                    } else {
                        // Clearing the graphic for null items stops a recycled cell from keeping
                        // the icon of a row it showed before.
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        openColumn.setCellFactory(CheckBoxTableCell.forTableColumn(openColumn));

        tableView.setContextMenu(getContextMenu());

        // Multiple selection lets Ping, Telnet, SSH and delete work on several devices, while
        // openGUI refuses more than one.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        tableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (hasSelectionListener != null) {
                // Only the third argument matters; it is true while at least one row is selected,
                // whichever item just changed.
                hasSelectionListener.changed(null, null, !tableView.getSelectionModel().getSelectedItems().isEmpty());
            }
        });

        tableView.setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown()) {
                // A second primary-button press within the double-click interval opens the GUI for
                // the current selection.
                if (event.getClickCount() == 2) {
                    openGUI();
                }
            }
        });

        for (final TableColumn<DeviceInfo, ?> col : tableView.getColumns()) {
            final Text text = new Text(col.getText());
            // snapshot is needed to lazy initialize the TableCell text measuring
            text.snapshot(null, null);
            // The minimum width is the header text width plus 30, so a header measuring 50 pixels
            // gives a column that cannot shrink below 80.
            col.setMinWidth(text.getLayoutBounds().getWidth() + 30);
        }

    }

    /**
     * Compares address strings by the long value InetAddressUtils gives for each resolved host,
     * then by port. Text order is not used.
     */
    static class URLAsStringComparator implements Comparator<String> {
        public URLAsStringComparator() {

        }

        @Override
        public int compare(final String o1, final String o2) {
            try {
                // A string without a valid URL form throws MalformedURLException, and a host name
                // that cannot be resolved throws UnknownHostException. Both are rethrown
                // unchecked, which aborts the sort.
                final URL u1 = new URL(o1);
                final URL u2 = new URL(o2);
                int c;
                // InetAddress.getByName may do a name lookup for host names, and this happens on
                // each comparison.
                if ((c = Long.compare(InetAddressUtils.getLong(InetAddress.getByName(u1.getHost())), InetAddressUtils
                        .getLong(InetAddress.getByName(u2.getHost())))) != 0) {
                    return c;
                }
                // Equal hosts fall back to port order, so ports 8080 and 80 give 8000 and put 80
                // first; a URL without an explicit port reports -1.
                return u1.getPort() - u2.getPort();
            } catch (MalformedURLException | UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void openGUI() {
        final ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();

        // With two or more rows selected only an alert appears; with none the loop below does
        // nothing, and with exactly one the launcher starts for that device's address.
        if (selection.size() > 1) {
            AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Only one device can be selected.");
        } else {
            for (final DeviceInfo d : selection) {
                appletLauncherManager.startAppletLauncher(d.getAddress(), parent.getLoadPanel(), windowListener, true);
            }
        }
    }

    /**
     * Reloads the network config and the table view.
     */
    void reload() {
        tableData.clear();
        // The whole row list is replaced by the config's current device list, and the name column
        // is then sized to the new names.
        tableData.setAll(networkConfig.getDeviceList());

        calculatePrefColumnSize();
    }

    /**
     * Calculate the preferred column size depending on device names
     */
    private void calculatePrefColumnSize() {
        // The preferred width is the widest product name plus 10, so names measuring 120 and 95
        // pixels give 130; an empty table sets 0.
        double maxSize = 0;
        for (final DeviceInfo device : tableData) {
            final Text text = new Text(device.productNameProperty().get());
            // snapshot is needed to lazy initialize the TableCell text measuring
            text.snapshot(null, null);
            maxSize = Math.max(maxSize, text.getLayoutBounds().getWidth() + 10);
        }
        nameColumn.setPrefWidth(maxSize);
    }

    /**
     * Stores a single listener that is passed to every launched applet; a later call replaces the
     * earlier one.
     */
    protected void addWindowListener(final WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    /**
     * @param networkConfig The networkConfig to set.
     */
    void setNetworkConfig(final NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    /**
     * @param appletLauncherManager The appletLauncherManager to set.
     */
    void setAppletLauncherManager(final AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    /**
     * GUI Context Menu
     */
    private ContextMenu getContextMenu() {
        // Every item acts on the selection at the moment it is chosen, not when the menu was
        // built.
        final ContextMenu contextMenu = new ContextMenu();

        MenuItem item = new MenuItem("GUI");
        // Icons are read from the classpath when the menu is built, which happens once during
        // initialize.
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/preferences.png"))));
        item.setOnAction(t -> openGUI());
        contextMenu.getItems().add(item);

        item = new MenuItem("Ping");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/megaphone.png"))));
        item.setOnAction(t -> {
            try {
                final ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
                // The first IOException ends the loop, so devices after a failed ping are skipped
                // and one alert is shown.
                for (final DeviceInfo d : selection) {
                    startUtilities.ping(d.getURL().getHost(), mainStage);
                }
            } catch (final IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("Telnet");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console.png"))));
        item.setOnAction(t -> {
            try {
                final ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
                // Telnet follows the same pattern as Ping: one start per selected host, stopping
                // at the first failure.
                for (final DeviceInfo d : selection) {
                    startUtilities.telnet(d.getURL().getHost());
                }
            } catch (final IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("SSH");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console_lock.png"))));
        item.setOnAction(t -> {
            final ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();
            for (final DeviceInfo device : selection) {
                // Each SSH start is queued separately on the AWT event queue, so one device
                // failing does not stop the others. The device variable is captured per iteration
                // for the later run.
                EventQueue.invokeLater(() -> {
                    try {
                        startUtilities.ssh(device.getURL().getHost());
                    } catch (final IOException ex) {
                        AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                    }

                });
            }
        });
        contextMenu.getItems().add(item);

        return contextMenu;
    }

    /**
     * @param startUtilities The startUtilities to set.
     */
    void setStartUtilities(final StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    /**
     * Removes the selected devices from the network config only; the table rows stay until reload
     * refills them. Because the table list is not changed, iterating the live selection here is
     * unaffected by the removal.
     */
    void deleteSelectedDevices() {
        final ObservableList<DeviceInfo> selection = tableView.getSelectionModel().getSelectedItems();

        for (final DeviceInfo d : selection) {
            networkConfig.removeDevice(d);
        }
    }

    void addHasSelectionListener(final ChangeListener<Boolean> bl) {
        hasSelectionListener = bl;
    }

    boolean hasSelectedDevices() {
        // Reads the live selection, giving the same answer the selection listener last reported.
        return !tableView.getSelectionModel().getSelectedItems().isEmpty();
    }

    /**
     * @param mainStage
     */
    void setMainStage(final Stage mainStage) {
        // This stage is passed to each ping that the context menu starts.
        this.mainStage = mainStage;
    }

}
