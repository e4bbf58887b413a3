package hmi.apps.deviceBrowser.model;

/**
 * Device name and software version of a cached web interface jar.
 *
 */
public class Version {
    private final String deviceName;
    private final String software;

    public Version(String deviceName, String software) {
        this.deviceName = deviceName;
        this.software = software;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSoftware() {
        return software;
    }
}
