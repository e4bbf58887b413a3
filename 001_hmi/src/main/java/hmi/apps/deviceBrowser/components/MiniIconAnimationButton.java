package hmi.apps.deviceBrowser.components;

import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * Button with a graphic and a small icon in its upper right corner that fades in while the mouse is over the button.
 * A click on the small icon is handled by the icon's own handler only, it does not fire the button.
 *
 */
public class MiniIconAnimationButton extends Button {
    private final ImageView imageView;

    public MiniIconAnimationButton(String text, Node graphic, ImageView miniIcon) {
        super(text);
        this.imageView = miniIcon;

        final StackPane pane = new StackPane(graphic, miniIcon);
        StackPane.setAlignment(miniIcon, Pos.TOP_RIGHT);
        setGraphic(pane);
        setContentDisplay(ContentDisplay.TOP);
        setTextAlignment(TextAlignment.CENTER);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        miniIcon.setOpacity(0);
        final FadeTransition fade = new FadeTransition(Duration.millis(300), miniIcon);
        setOnMouseEntered(event -> {
            fade.stop();
            fade.setToValue(1);
            fade.play();
        });
        setOnMouseExited(event -> {
            fade.stop();
            fade.setToValue(0);
            fade.play();
        });

        // the icon's clicks must not arm the button
        miniIcon.addEventHandler(MouseEvent.MOUSE_PRESSED, MouseEvent::consume);
        miniIcon.addEventHandler(MouseEvent.MOUSE_RELEASED, MouseEvent::consume);
    }

    /**
     * @return the small icon
     */
    public ImageView getImageView() {
        return imageView;
    }
}
