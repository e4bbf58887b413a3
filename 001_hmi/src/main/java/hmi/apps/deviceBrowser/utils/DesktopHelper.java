package hmi.apps.deviceBrowser.utils;

import hmi.common.os.OSHelper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens addresses in the web browser: the one set in the options, or the default browser of the desktop.
 *
 */
public final class DesktopHelper {
    private static String browserPath;

    private DesktopHelper() {
    }

    /**
     * @param path the browser to use, or null or empty for the default browser
     */
    public static void setBrowserPath(String path) {
        browserPath = path;
    }

    /**
     * Opens the address in the browser.
     *
     * @param uri the address
     * @throws IOException if no browser can be started
     */
    public static void browse(URI uri) throws IOException {
        if (browserPath != null && !browserPath.isEmpty()) {
            new ProcessBuilder(browserPath, uri.toString()).start();
        } else if (!OSHelper.isWindows()) {
            // java.awt.Desktop would load a second GTK next to the one of JavaFX
            new ProcessBuilder("xdg-open", uri.toString()).start();
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else {
            throw new IOException("No browser for " + uri);
        }
    }
}
