package hmi.common.utils;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.MissingResourceException;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads images from streams and class-path resources.
 */
public final class DataLoader {

    private DataLoader() {
    }

    /**
     * Reads an image and closes the stream.
     *
     * @param is the image data (gif, png or jpeg)
     * @return the image
     */
    public static Image loadImage(final InputStream is) {
        try (InputStream in = is) {
            Image image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("Unknown image format");
            }
            return image;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @param path the class-path resource, e.g. "/images/exit.png"
     * @return the image as an icon
     * @throws MissingResourceException if there is no such resource
     */
    public static Icon getImage(final String path) {
        URL url = DataLoader.class.getResource(path);
        if (url == null) {
            throw new MissingResourceException("Image not found", DataLoader.class.getName(), path);
        }
        return new ImageIcon(url);
    }
}
