/*
 * Supplies an applet's context when it runs outside a browser. Only one applet exists, so
 * getApplet returns null and getApplets is empty. Documents open in the desktop's default browser;
 * status text goes to the log, and streams are kept in a map by key.
 */
package hmi.appletLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The applet's context outside a browser: one applet, documents go to the desktop's browser.
 */
public class AppletStarterContext implements AppletContext {

  private static final Logger LOGGER = Logger.getLogger(AppletStarterContext.class.getName());
  /**
   * Holds what setStream stores; a null stream removes the key, so getStream then returns null and
   * getStreamKeys stops listing it. The map is not synchronized.
   */
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url) {
    try {
      // Desktop throws UnsupportedOperationException where browsing is not supported; like I/O and
      // URI errors, this is logged and the document is not shown.
      Desktop.getDesktop().browse(url.toURI());
    } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
      LOGGER.log(Level.WARNING, "cannot show " + url, ex);
    }
  }

  public void showDocument(URL url, String target) {
    // The target frame is ignored, so every document opens the same way as with one argument.
    showDocument(url);
  }

  public void showStatus(String status) {
    LOGGER.info(status);
  }

  public void setStream(String key, InputStream stream) {
    if (stream == null) {
      streams.remove(key);
    } else {
      streams.put(key, stream);
    }
  }

  public InputStream getStream(String key) {
    return streams.get(key);
  }

  public Iterator<String> getStreamKeys() {
    return streams.keySet().iterator();
  }
}
