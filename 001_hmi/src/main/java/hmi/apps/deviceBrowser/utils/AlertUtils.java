package hmi.apps.deviceBrowser.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Shows alerts; may be called from any thread.
 *
 */
public final class AlertUtils {

    private AlertUtils() {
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
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.show();
    }
}
