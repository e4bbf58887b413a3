package hmi.apps.deviceBrowser.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Shows alerts; may be called from any thread.
 *
 */
public final class AlertUtils {

    private static Window owner;

    private AlertUtils() {
    }

    /**
     * Sets the window that owns the alerts. An alert without an owner leaves no window focused when it closes, and a
     * context menu opened after that is hidden again at once.
     *
     * @param window the main window
     */
    public static void setOwner(Window window) {
        owner = window;
    }

    /**
     * Shows an alert on the JavaFX application thread and returns at once.
     *
     * @param type the alert type
     * @param title the title of the alert window
     * @param text the message
     */
    public static void showAlert(Alert.AlertType type, String title, String text) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showAlert(type, title, text));
            return;
        }
        Alert alert = new Alert(type);
        if (owner != null && owner.isShowing()) {
            alert.initOwner(owner);
        }
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.show();
    }
}
