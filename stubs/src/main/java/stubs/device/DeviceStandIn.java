/*
 * Stand-in for a Hirschmann device (minimal main of issue 9: only the HiDiscovery responder;
 * the web part and the password-change endpoints are joined in by the integrator).
 */
package stubs.device;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the device stand-in: {@code -hidiscovery IFNAME [-devices N]}.
 */
public class DeviceStandIn {

  public static void main(String[] args) throws Exception {
    List<String> arguments = Arrays.asList(args);
    int ifIndex = arguments.indexOf("-hidiscovery");
    int devicesIndex = arguments.indexOf("-devices");
    if (ifIndex >= 0 && ifIndex + 1 < args.length) {
      NetworkInterface networkInterface = NetworkInterface.getByName(args[ifIndex + 1]);
      if (networkInterface == null) {
        throw new IllegalArgumentException("no interface " + args[ifIndex + 1] + " (stubs/hidiscovery/test-interface.sh up)");
      }
      new HiDiscoveryResponder(networkInterface, devicesIndex >= 0 ? Integer.parseInt(args[devicesIndex + 1]) : 3);
    }
  }
}
