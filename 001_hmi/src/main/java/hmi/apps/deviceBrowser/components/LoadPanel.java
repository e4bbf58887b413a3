/*
 * Shows a dimmed progress spinner with a centred cancel button on top, as an overlay that starts
 * hidden. start() shows it at full opacity, and stop() fades it out over 700 ms and hides it at
 * the end. Pressing cancel first notifies the registered listener, if any, and then runs stop().
 */
package hmi.apps.deviceBrowser.components;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import javafx.animation.FadeTransition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Load panel with a progress indicator and a cancel button that invokes interruption callbacks.
 *
 */
public final class LoadPanel extends StackPane {
    /**
     * The fade is built once and reused by every stop() call; start() halts it.
     */
    private final FadeTransition fadeTransition;
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    /**
     * Kept as a field so the binding driving the cancel button's scale is held by this panel.
     */
    private DoubleBinding scaleFactor;
    private InteruptionLister interruptionListener;

    /**
     * Constructor.
     */
    public LoadPanel() {
        // start in hidden state
        setVisible(false);
        // If the configured path resolves to no resource, getResource returns null and the
        // constructor throws.
        getStylesheets().add(
                this.getClass().getResource(
                        AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_CSS_PATH"))
                        .toExternalForm());
        getStyleClass().add("loadPanel");

        progressIndicator.setOpacity(0.4f);
        progressIndicator.setStyle("-fx-progress-color: gray; -fx-scale-x: 0.3px; -fx-scale-y: 0.3px;");

        // The listener is checked for null because none may be registered; with no listener,
        // cancel only fades the panel out.
        final Group cancelGroup = scaleTo(70, cancelButton(textCloseIcon(), event -> {
                if (interruptionListener != null) {
                    interruptionListener.interupted();
                }
                stop();
            })
        );
        setAlignment(cancelGroup, Pos.CENTER);
        setMargin(cancelGroup, new Insets(4, 4, 4, 4));

        getChildren().addAll(progressIndicator, cancelGroup);

        fadeTransition = new FadeTransition(Duration.millis(700), this);
        fadeTransition.setFromValue(1.0);
        fadeTransition.setToValue(0);
        fadeTransition.setCycleCount(1);
        fadeTransition.setAutoReverse(false);
    }

    public void setListener(InteruptionLister listener) {
        this.interruptionListener = listener;
    }

    private Region cancelButton(Node closeIcon, EventHandler<ActionEvent> actionHandler) {
        final double BUTTON_SIZE = 30;
        final StackPane closeButton = new StackPane();
        closeButton.getStyleClass().add("cancelButton");

        final Button button = new Button();
        button.setOnAction(actionHandler);
        // Lets clicks on the "X" pass through to the button underneath.
        closeIcon.setMouseTransparent(true);

        closeButton.getChildren().addAll(button, closeIcon);

        button.setMinSize(BUTTON_SIZE, BUTTON_SIZE);
        closeButton.setPrefSize(BUTTON_SIZE, BUTTON_SIZE);
        // Caps the size at the preferred 30×30 so the parent StackPane does not stretch the
        // button.
        closeButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        return closeButton;
    }

    private Node textCloseIcon() {
        final Text text = new Text("X");
        text.getStyleClass().add("text");
        return text;
    }

    private Group scaleTo(double size, Region region) {
        Group group = new Group(region);

        // The factor is size divided by the current width; for example, 70 / 30 ≈ 2.33. Wrapping
        // the region in a Group makes layout use the scaled bounds.
        scaleFactor = new SimpleDoubleProperty(size).divide(region.widthProperty());
        region.scaleXProperty().bind(scaleFactor);
        region.scaleYProperty().bind(scaleFactor);

        return group;
    }

    /**
     * Start the load panel.
     */
    public void start() {
        // The fade leaves opacity at 0, so it is reset here. Stopping the fade keeps a pending
        // onFinished from hiding the panel again.
        this.setOpacity(1.0);
        fadeTransition.stop();
        this.setVisible(true);
    }

    /**
     * Stop the load panel.
     */
    public void stop() {
        fadeTransition.play();
        // The hide happens only when the fade completes, not when it is stopped early by start().
        fadeTransition.setOnFinished((t) -> {
            this.setVisible(false);
        });
    }

    public interface InteruptionLister {
        public void interupted();
    }
}
