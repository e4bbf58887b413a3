package hmi.apps.deviceBrowser;

/**
 * Informed when the device list of the network configuration changes.
 *
 */
public interface NetworkConfigListener {

    /**
     * The device list has changed.
     */
    void configChanged();
}
