package hmi.network.hidiscovery.v2;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An IP address of a network interface that scans are sent on. {@link #toString()} and {@link #parseString(String)}
 * convert it to and from text, the form the last choice is stored in.
 *
 */
public class CaptureDevice {
  private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

  private final NetworkInterface networkInterface;
  private final InetAddress address;
  private final short prefix;

  public CaptureDevice(NetworkInterface networkInterface, InetAddress address, short prefix) {
    this.networkInterface = networkInterface;
    this.address = address;
    this.prefix = prefix;
  }

  /**
   * Reads the text of {@link #toString()}.
   *
   * @param text the text, may be {@code null}
   * @return never {@code null}; its network interface is {@code null} if the text names no address of an interface
   *         of this host (the text is not resolved by name)
   */
  public static CaptureDevice parseString(String text) {
    String[] parts = text == null ? new String[0] : text.split("[ /]");
    try {
      NetworkInterface networkInterface = parts.length == 3 ? NetworkInterface.getByName(parts[0]) : null;
      if (networkInterface != null) {
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
          if (address.getAddress().getHostAddress().equals(parts[1])) {
            return new CaptureDevice(networkInterface, address.getAddress(), address.getNetworkPrefixLength());
          }
        }
      }
    } catch (SocketException ex) {
      LOGGER.log(Level.FINE, "not a capture device: " + text, ex);
    }
    return new CaptureDevice(null, null, (short) -1);
  }

  /**
   * @return the network interface or {@code null} if it does not exist
   */
  public NetworkInterface getNetworkInterface() {
    return networkInterface;
  }

  @Override
  public String toString() {
    return (networkInterface == null ? "-" : networkInterface.getName()) + " "
        + (address == null ? "-" : address.getHostAddress()) + "/" + prefix;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CaptureDevice)) {
      return false;
    }
    CaptureDevice other = (CaptureDevice) obj;
    // by name: a NetworkInterface equals only one with the same address list at the time it was read
    return Objects.equals(getName(), other.getName()) && Objects.equals(address, other.address) && prefix == other.prefix;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), address, prefix);
  }

  private String getName() {
    return networkInterface == null ? null : networkInterface.getName();
  }
}
