/*
 * Builds a grid of buttons, three per row, one for each device in the NetworkConfig device list,
 * and wires each button to launch that device's GUI, delete it, or ping it or open a Telnet or SSH
 * session to it through a context menu. reload needs setNetworkConfig to have run first, and the
 * handlers need the launcher, start utilities, parent and window listener set beforehand. Each
 * button carries its DeviceInfo as user data and each menu item carries its button, so handlers
 * find the device by walking back from the event source. Deleting removes the device from the
 * shared NetworkConfig as well as from the grid.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.MiniIconAnimationButton;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class SelectionPaneCenterGridController implements Initializable {

    @FXML
    private GridPane mainPane;

    /**
     * Supplies the load panel, which is fetched each time a device is launched rather than stored
     * here.
     */
    private SelectionPaneController parent;

    private WindowListener windowListener;
    private NetworkConfig networkConfig;
    private AppletLauncherManager appletLauncherManager;
    private StartUtilities startUtilities;

    private Stage mainStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    void setParent(SelectionPaneController parent) {
        this.parent = parent;
    }

    /**
     * Rebuilds from scratch, and clearing first stops a second call from stacking new buttons on
     * top of old ones. With 5 devices, row 0 gets columns 0 to 2, row 1 gets columns 0 and 1, and
     * row ends at 2. An empty list leaves the grid empty.
     */
    final void reload() {

        mainPane.getChildren().clear();

        int row = 0; // row of the GridPane
        int index = 0; // index of the devicelist
        List<DeviceInfo> historyList = networkConfig.getDeviceList();
        while (index < historyList.size()) {
            // The inner loop could run past the end of the list, so the break after the last
            // device keeps get(index) in range.
            for (int col = 0; col < 3; col++) {
                final DeviceInfo dev = historyList.get(index);

                final String imageFileName = dev.imageFileNameProperty().get();
                InputStream imageStream = getClass().getResourceAsStream(
                        AbstractCompanyDefaults.getString("DEVICE_BROWSER_DEVICE_ICON_PATH") + imageFileName);
                // A missing icon is reported on stderr and replaced by an empty Label, so the
                // button is still created.
                if (imageStream == null) {
                    System.err.println("Image cannot be found: " + imageFileName);
                }
                final Node node = (imageStream == null) ? new Label() : new ImageView(new Image(imageStream));
                final String name = dev.productNameProperty().get() + "\n" + dev.getAddress();

                final MiniIconAnimationButton b = new MiniIconAnimationButton(name, node,
                        new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/delete2.png"))));
                b.setUserData(dev);

                // Clicking the small delete icon removes the device from the shared config and the
                // button from its grid. The other buttons keep their cells until the next reload,
                // which leaves a gap.
                b.getImageView().setOnMouseClicked((MouseEvent event) -> {
                    networkConfig.removeDevice(dev);
                    GridPane p = (GridPane) b.getParent();
                    p.getChildren().remove(b);
                });

                b.setOnAction((ActionEvent event) -> {
                    DeviceInfo device = (DeviceInfo) ((Button) event.getSource()).getUserData();
                    String address = device.getAddress();
                    // The load panel comes from the parent at click time, not when the grid was
                    // built.
                    appletLauncherManager.startAppletLauncher(address, parent.getLoadPanel(), windowListener, true);
                });

                b.setContextMenu(getContextMenu(b));

                GridPane.setHgrow(b, Priority.ALWAYS);
                GridPane.setVgrow(b, Priority.ALWAYS);
                GridPane.setConstraints(b, col, row);
                mainPane.getChildren().add(b);
                index++;
                if (index == historyList.size()) {
                    break;
                }
            }
            row++;
        }
    }

    protected void addWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    /**
     * Each item stores the button rather than the device, and its handler reads the DeviceInfo
     * from the button's user data. GUI launches with the full address, while Ping, Telnet and SSH
     * use only the host part of the device URL.
     */
    private ContextMenu getContextMenu(MiniIconAnimationButton b) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem item;

        item = new MenuItem("GUI");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/preferences.png"))));
        item.setUserData(b);
        item.setOnAction((ActionEvent event) -> {
            final MenuItem o = (MenuItem) event.getSource();
            final DeviceInfo dev = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            final String address = dev.getAddress();
            appletLauncherManager.startAppletLauncher(address, parent.getLoadPanel(), windowListener, true);
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("Ping");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/megaphone.png"))));
        item.setUserData(b);
        item.setOnAction(event -> {
            final MenuItem o = (MenuItem) event.getSource();
            DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            try {
                // Ping and Telnet run directly on the JavaFX thread that fired the menu item. Only
                // SSH is queued onto the AWT event dispatch thread.
                startUtilities.ping(device.getURL().getHost(), mainStage);
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("Telnet");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console.png"))));
        item.setUserData(b);
        item.setOnAction(event -> {
            final MenuItem o = (MenuItem) event.getSource();
            DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            try {
                startUtilities.telnet(device.getURL().getHost());
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
        contextMenu.getItems().add(item);

        item = new MenuItem("SSH");
        item.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/16x16/console_lock.png"))));
        item.setUserData(b);
        item.setOnAction(event -> {
            final MenuItem o = (MenuItem) event.getSource();
            DeviceInfo device = (DeviceInfo) ((MiniIconAnimationButton) o.getUserData()).getUserData();
            EventQueue.invokeLater(() -> {
                try {
                    startUtilities.ssh(device.getURL().getHost());
                } catch (IOException ex) {
                    AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
                }
            });
        });
        contextMenu.getItems().add(item);

        return contextMenu;
    }

    void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        this.appletLauncherManager = appletLauncherManager;
    }

    void setStartUtilities(StartUtilities startUtilities) {
        this.startUtilities = startUtilities;
    }

    void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }
}
