package hmi.apps.deviceBrowser.config;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the JAXB objects of the package {@code hmi.apps.deviceBrowser.config}.
 *
 */
@XmlRegistry
public class ObjectFactory {

    public Config createConfig() {
        return new Config();
    }

    public Config.Devices createConfigDevices() {
        return new Config.Devices();
    }

    public Config.Devices.Entry createConfigDevicesEntry() {
        return new Config.Devices.Entry();
    }
}
