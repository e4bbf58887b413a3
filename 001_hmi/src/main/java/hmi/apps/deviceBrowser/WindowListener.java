package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.model.DeviceInfo;

import java.net.URL;

/**
 * Informed about the web interface windows that the Applet Launcher opens and closes.
 *
 */
public interface WindowListener {

    /**
     * The web interface of the device at the given address has been opened.
     *
     * @param url address of the device
     */
    void opened(URL url);

    /**
     * The web interface of the device at the given address has been closed.
     *
     * @param url address of the device
     */
    void closed(URL url);

    /**
     * A device is to be added to the device history; may be called from any thread.
     *
     * @param device the device
     */
    void addDevice(DeviceInfo device);
}
