/*
 * Keeps an in-memory list of devices and saves it as JAXB XML. The list is loaded from an XML
 * config file or a fixed web URL, or imported from a properties file. After each XML load or save,
 * deviceListOrg is rebuilt as copies of deviceList; isModified compares against that snapshot to
 * detect unsaved edits. getDeviceList hands out the live list, so callers can change it without
 * any listener being told. Only removeDevice and appending a new device in addDevice notify
 * listeners. checkConfigType tells callers whether loadNetworkConfig or importPropertyConfig fits
 * a given file.
 */
package hmi.apps.deviceBrowser.model;

import hmi.apps.deviceBrowser.NetworkConfigListener;
import hmi.apps.deviceBrowser.config.Config;
import hmi.apps.deviceBrowser.config.ObjectFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class NetworkConfig {
    private static final String JAXB_GEN_PATH = "hmi.apps.deviceBrowser.config";

    private static final String APPLICATION_LAB_URL = "http://applicationlab.example/HRDS.hvw";

    public enum ConfigType {
        XML, PROPERTY
    }

    /**
     * Snapshot of deviceList as it was last loaded from XML or stored, holding separate DeviceInfo
     * copies so that later edits to the live entries still show up as differences.
     */
    private final List<DeviceInfo> deviceListOrg = new ArrayList<>();

    private final List<DeviceInfo> deviceList = new ArrayList<>();

    private final List<NetworkConfigListener> listener = new ArrayList<>();

    private static final String PROPERTYTOKEN_DEVICE = "device";

    /**
     * Both lists are cleared only after unmarshalling succeeds, so a malformed document leaves the
     * current devices untouched. A non-numeric calls value throws NumberFormatException partway
     * through the loop, after the lists were cleared.
     */
    private void parseInput(final InputStream inputStream) throws JAXBException, NumberFormatException {
        final javax.xml.bind.JAXBContext jaxbCtx = javax.xml.bind.JAXBContext.newInstance(JAXB_GEN_PATH);
        final Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();

        // parse through a reader without DTD and external entity support
        final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final Config config;
        try {
            config = (Config) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(inputStream));
        } catch (final XMLStreamException ex) {
            // Stream-reader failures are wrapped so that callers handle a single JAXBException
            // type.
            throw new JAXBException(ex);
        }

        getDeviceList().clear();
        deviceListOrg.clear();

        final Config.Devices devices = config.getDevices();
        for (final Config.Devices.Entry entry : devices.getEntry()) {
            final DeviceInfo device =
                    new DeviceInfo(entry.getAddress(), Integer.parseInt(entry.getCalls()), entry.getIcon(),
                            entry.getName());
            getDeviceList().add(device);
        }

        // Sorting comes before the snapshot, so deviceListOrg has the same order and isModified's
        // index-by-index comparison starts out equal.
        sortDevices();

        for (final DeviceInfo dev : deviceList) {
            final DeviceInfo clone =
                    new DeviceInfo(dev.getAddress(), dev.callsProperty().intValue(), dev.imageFileNameProperty().get(),
                            dev.productNameProperty().get());
            deviceListOrg.add(clone);
        }
    }

    public List<DeviceInfo> getDeviceList() {
        return deviceList;
    }

    public void storeNetworkConfig(final String path) throws IOException {
        try (FileOutputStream os = new FileOutputStream(new File(path))) {
            final ObjectFactory factory = new ObjectFactory();
            final Config config = factory.createConfig();
            final Config.Devices devices = factory.createConfigDevices();
            config.setDevices(devices);
            // The lock is taken on the file just opened for writing and is released when the
            // stream closes at the end of the try block.
            os.getChannel().lock();

            for (final DeviceInfo deviceInfo : getDeviceList()) {
                final Config.Devices.Entry entry = factory.createConfigDevicesEntry();
                entry.setAddress(deviceInfo.getAddress());
                entry.setCalls(Integer.toString(deviceInfo.callsProperty().get()));
                entry.setIcon(deviceInfo.imageFileNameProperty().get());
                entry.setName(deviceInfo.productNameProperty().get());
                devices.getEntry().add(entry);
            }

            final Marshaller marshaller =
                    javax.xml.bind.JAXBContext.newInstance(JAXB_GEN_PATH).createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(config, os);

            // The snapshot is refreshed only after marshal returns, so a failed write keeps
            // isModified reporting true.
            deviceListOrg.clear();
            for (final DeviceInfo dev : deviceList) {
                final DeviceInfo clone =
                        new DeviceInfo(dev.getAddress(), dev.callsProperty().intValue(), dev.imageFileNameProperty()
                                .get(), dev.productNameProperty().get());
                deviceListOrg.add(clone);

            }

        } catch (final JAXBException jaxbEx) {
            throw new RuntimeException(jaxbEx);
        }
    }

    public void addListener(final NetworkConfigListener networkConfigListener) {
        listener.add(networkConfigListener);
    }

    public void removeListener(final NetworkConfigListener networkConfigListener) {
        listener.remove(networkConfigListener);
    }

    public void loadNetworkConfig(final String path) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            parseInput(inputStream);
        } catch (final JAXBException jaxbEx) {
            throw new RuntimeException(jaxbEx);
        }
    }

    /**
     * Only the first line is examined: for example, a file starting with "<?xml version" is XML,
     * while "device.1.address=..." or an XML file with leading whitespace counts as PROPERTY. An
     * empty file makes readLine return null, and the method throws.
     */
    public ConfigType checkConfigType(final String path) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            if ((line = br.readLine()) != null) {
                if (line.startsWith("<?xml")) {
                    return NetworkConfig.ConfigType.XML;
                }
                return ConfigType.PROPERTY;
            }
        }

        throw new RuntimeException("Cannot read file: " + path);
    }

    /**
     * Keys follow the pattern device.N.address, device.N.calls, device.N.icon and
     * device.N.productName, read for N = 1, 2, 3 and so on. The loop stops at the first index
     * without an address: with device.1 and device.3 present, only device 1 is loaded. A missing
     * or non-numeric calls value throws NumberFormatException. deviceListOrg is not touched here,
     * so an import usually shows as modified.
     */
    public void importPropertyConfig(final String path) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            final Properties properties = new Properties();
            properties.load(inputStream);

            getDeviceList().clear();

            int i = 1;
            String address;
            while ((address = properties.getProperty(PROPERTYTOKEN_DEVICE + "." + i + "." + "address")) != null) {
                final DeviceInfo device = new DeviceInfo(address,
                        Integer.parseInt(properties.getProperty(PROPERTYTOKEN_DEVICE + "." + i + "." + "calls")),
                        properties.getProperty(PROPERTYTOKEN_DEVICE + "." + i + "." + "icon"),
                        properties.getProperty(PROPERTYTOKEN_DEVICE + "." + i + "." + "productName"));
                getDeviceList().add(device);

                i++;
            }
        }
    }

    public boolean removeDevice(final DeviceInfo device) {
        // Listeners are notified even when the device was not in the list.
        final boolean removed = deviceList.remove(device);
        notification();
        return removed;
    }

    /**
     * Add the given device into the list of devices. If the device address is already within the list only the name and the image file name of the devices
     * will updated.
     * 
     * @param device to add
     */
    public void addDevice(final DeviceInfo device) {
        // Matching is by address only, so an update keeps the existing entry's calls count and
        // position. That path returns without notifying listeners.
        for (final DeviceInfo devInfo : deviceList) {
            if (devInfo.getAddress().equals(device.getAddress())) {
                devInfo.productNameProperty().set(device.productNameProperty().get());
                devInfo.imageFileNameProperty().set(device.imageFileNameProperty().get());
                return;
            }
        }
        deviceList.add(device);
        notification();
    }

    /**
     * @return true if the device list is modified otherwise false
     */
    public boolean isModified() {
        // A size difference alone means modified. Otherwise entries are compared pairwise with
        // DeviceInfo.equals, so a pure reordering counts as a change.
        if (deviceList.size() != deviceListOrg.size()) {
            return true;
        }

        for (int i = 0; i < deviceList.size(); i++) {
            final DeviceInfo d1 = deviceList.get(i);
            final DeviceInfo dOrg = deviceListOrg.get(i);

            if (!d1.equals(dOrg)) {
                return true;
            }
        }

        return false;
    }

    private void notification() {
        for (final NetworkConfigListener ncl : listener) {
            ncl.configChanged();
        }
    }

    /**
     * Sort the devices depending on the number of calls.
     */
    public void sortDevices() {
        // Descending by calls: for calls 3 and 7, o2 minus o1 gives 7 - 3 = 4, which is positive,
        // so the device with 7 sorts first. The sort is stable, so equal counts keep their
        // relative order.
        Collections.sort(getDeviceList(), (o1, o2) -> o2.callsProperty().get() - o1.callsProperty().get());
    }

    /**
     * Generate the devices to be used within the device browser based on the device definitions located at the application lab web url.
     * 
     * @throws MalformedURLException
     * @throws IOException
     * @throws JAXBException
     */
    public void init() throws MalformedURLException, IOException, JAXBException {
        final URL applLabURL = new URL(APPLICATION_LAB_URL);
        // The stream is closed after parsing. Network and parse failures propagate unchanged,
        // unlike the file methods, which wrap JAXBException in RuntimeException.
        try (InputStream inputStream = applLabURL.openStream()) {
            parseInput(inputStream);
        }
    }
}
