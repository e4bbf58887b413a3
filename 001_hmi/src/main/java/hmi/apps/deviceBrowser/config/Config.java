/*
 * Maps the device-history XML file to objects through JAXB field access: one config root holds one
 * devices element, which holds a list of entry elements. Each entry carries address, calls, icon
 * and name as plain strings, in the element order fixed by propOrder. ObjectFactory registers
 * these three types for JAXB.
 */
package hmi.apps.deviceBrowser.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stored device history of the Device Browser: {@code <config><devices><entry>...}.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"devices"})
@XmlRootElement(name = "config")
public class Config {

    // required is declared in the mapping, but this class does not check it, so devices can still
    // be null after unmarshalling or before setDevices.
    @XmlElement(required = true)
    protected Config.Devices devices;

    public Config.Devices getDevices() {
        return devices;
    }

    public void setDevices(Config.Devices value) {
        this.devices = value;
    }

    /**
     * The list of devices.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"entry"})
    public static class Devices {

        // It stays null when the XML has no entry elements; getEntry creates the list on first
        // use.
        protected List<Config.Devices.Entry> entry;

        // Returns the live list, not a copy, so callers add or remove entries by changing the list
        // itself; the list is never null.
        public List<Config.Devices.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<>();
            }
            return this.entry;
        }

        /**
         * One device: address, number of calls, icon file name and product name.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"address", "calls", "icon", "name"})
        public static class Entry {

            @XmlElement(required = true)
            protected String address;
            // The call count is kept as text and is not checked here, so any conversion to a
            // number is up to the code that reads it.
            @XmlElement(required = true)
            protected String calls;
            // icon and name are optional elements; when they are absent in the XML the fields stay
            // null.
            protected String icon;
            protected String name;

            public String getAddress() {
                return address;
            }

            public void setAddress(String value) {
                this.address = value;
            }

            public String getCalls() {
                return calls;
            }

            public void setCalls(String value) {
                this.calls = value;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String value) {
                this.icon = value;
            }

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }
        }
    }
}
