/*
 * Controls the device-history pane, which shows one NetworkConfig as either a table or a grid;
 * each view has its own child controller. Two toggle buttons pick the visible view, and a listener
 * keeps one of them selected at all times. The controller registers itself as a listener of the
 * config, and configChanged sends a reload of both views to the JavaFX thread. The setters only
 * pass the application objects on to both child controllers, and the load panel is shared with the
 * device action pane.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.NetworkConfigListener;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.NetworkConfig;
import hmi.apps.deviceBrowser.utils.StartUtilities;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Controller of the device history: shows the devices of the {@link NetworkConfig} as a table or as a grid.
 *
 */
public class SelectionPaneController implements Initializable, NetworkConfigListener {

    /**
     * How the device history is shown.
     */
    public enum ViewMode {
        /**
         * The name is stored in the settings and read back with valueOf.
         */
        TABLE, GRID
    }

    @FXML
    private StackPane root;
    @FXML
    private Parent centerTable;
    @FXML
    private SelectionPaneCenterTableController centerTableController;
    @FXML
    private Parent centerGrid;
    @FXML
    private SelectionPaneCenterGridController centerGridController;
    @FXML
    private ToggleGroup viewModeGroup;
    @FXML
    private ToggleButton tableViewButton;
    @FXML
    private ToggleButton gridViewButton;
    @FXML
    private Button deleteButton;

    /**
     * Created together with the controller, so getLoadPanel works even before initialize.
     */
    private final LoadPanel loadPanel = new LoadPanel();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Added after the children from the FXML, so it is drawn above both views in the stack.
        root.getChildren().add(loadPanel);
        centerTableController.setParent(this);
        centerGridController.setParent(this);

        // Binding visibility to the toggles switches the view without any handler; only the
        // selected view is visible.
        centerTable.visibleProperty().bind(tableViewButton.selectedProperty());
        centerGrid.visibleProperty().bind(gridViewButton.selectedProperty());
        // one of the two views is always selected
        viewModeGroup.selectedToggleProperty().addListener((ov, oldValue, newValue) -> {
            // Clicking the selected toggle again would clear the group; reselecting the old toggle
            // turns table→none into table→table.
            if (newValue == null) {
                oldValue.setSelected(true);
            }
        });

        // Starts disabled and is enabled only while the table reports a selection; the grid view
        // hides it.
        deleteButton.setDisable(true);
        deleteButton.visibleProperty().bind(tableViewButton.selectedProperty());
        centerTableController.addHasSelectionListener((ov, oldValue, newValue) -> deleteButton.setDisable(!newValue));
    }

    @FXML
    private void onDelete(ActionEvent event) {
        // The check guards against a click while the table has no selection.
        if (centerTableController.hasSelectedDevices()) {
            centerTableController.deleteSelectedDevices();
        }
    }

    /**
     * Reloads both views; may be called from any thread. The reload runs later on the JavaFX thread, after the
     * handler that changed the configuration has finished.
     */
    @Override
    public void configChanged() {
        Platform.runLater(this::reload);
    }

    void reload() {
        centerTableController.reload();
        centerGridController.reload();
    }

    LoadPanel getLoadPanel() {
        return loadPanel;
    }

    ViewMode getViewMode() {
        // With neither toggle selected this returns TABLE.
        return gridViewButton.isSelected() ? ViewMode.GRID : ViewMode.TABLE;
    }

    void setViewMode(ViewMode viewMode) {
        (viewMode == ViewMode.GRID ? gridViewButton : tableViewButton).setSelected(true);
    }

    void setNetworkConfig(NetworkConfig networkConfig) {
        // The listener is registered before the first reload, so no later change is missed; the
        // reload at the end shows the current content at once.
        networkConfig.addListener(this);
        centerTableController.setNetworkConfig(networkConfig);
        centerGridController.setNetworkConfig(networkConfig);
        reload();
    }

    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        centerTableController.setAppletLauncherManager(appletLauncherManager);
        centerGridController.setAppletLauncherManager(appletLauncherManager);
    }

    void setStartUtilities(StartUtilities startUtilities) {
        centerTableController.setStartUtilities(startUtilities);
        centerGridController.setStartUtilities(startUtilities);
    }

    void setMainStage(Stage mainStage) {
        centerTableController.setMainStage(mainStage);
        centerGridController.setMainStage(mainStage);
    }

    void addWindowListener(WindowListener windowListener) {
        centerTableController.addWindowListener(windowListener);
        centerGridController.addWindowListener(windowListener);
    }
}
