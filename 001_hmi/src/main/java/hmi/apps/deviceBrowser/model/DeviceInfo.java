package hmi.apps.deviceBrowser.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A device of the device history: its address, the number of calls, its icon and product name, and whether its web
 * interface is open.
 *
 */
public class DeviceInfo {
    private String address;
    private final IntegerProperty calls = new SimpleIntegerProperty(0);
    private final StringProperty imageFileName = new SimpleStringProperty();
    private final StringProperty productName = new SimpleStringProperty();
    private final BooleanProperty open = new SimpleBooleanProperty(false);

    public DeviceInfo() {
    }

    /**
     * The open flag is not a parameter and stays false until set through openProperty.
     */
    public DeviceInfo(String address, int calls, String imageFileName, String productName) {
        this.address = address;
        this.calls.set(calls);
        this.imageFileName.set(imageFileName);
        this.productName.set(productName);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the address as URL ({@code http://} is assumed if it has no protocol), or null if it is none
     */
    public URL getURL() {
        if (address == null) {
            return null;
        }
        try {
            return new URL(address);
        } catch (MalformedURLException ex) {
            try {
                return new URL("http://" + address);
            } catch (MalformedURLException ex1) {
                // Null is returned when the address is not a valid URL even with the prefix, so
                // callers must check for null.
                return null;
            }
        }
    }

    public IntegerProperty callsProperty() {
        return calls;
    }

    public StringProperty imageFileNameProperty() {
        return imageFileName;
    }

    public StringProperty productNameProperty() {
        return productName;
    }

    public BooleanProperty openProperty() {
        return open;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) obj;
        // The open flag is left out, so a device compares equal to its stored copy whether or not
        // its web interface is open.
        return Objects.equals(address, other.address) && calls.get() == other.calls.get()
                && Objects.equals(imageFileName.get(), other.imageFileName.get())
                && Objects.equals(productName.get(), other.productName.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, calls.get(), imageFileName.get(), productName.get());
    }
}
