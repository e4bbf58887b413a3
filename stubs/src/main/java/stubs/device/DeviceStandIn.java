// Stand-in for a network device (a switch with a web interface), run on loopback addresses 127.0.0.x.
// This part starts the device's web server(s); see DeviceWebServer. With -hidiscovery it also answers
// HiDiscovery v2 (see HiDiscoveryResponder).
package stubs.device;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in devices.
 * <pre>
 * DeviceStandIn [-web HOST:HTTPPORT:HTTPSPORT:KIND]...    KIND: applet, foreign or bat; port -1: none;
 *     optional :USER:PASSWORD makes the device ask for HTTP Basic authentication
 * DeviceStandIn ... -hidiscovery IFNAME [-devices N]    HiDiscovery v2 on IFNAME (stubs/hidiscovery/test-interface.sh up)
 * </pre>
 * Without -web: 127.0.0.2 (applet), 127.0.0.3 (bat) and 127.0.0.4 (foreign), each on ports 80 and 443.
 */
public final class DeviceStandIn {

    private DeviceStandIn() {
    }

    public static void main(String[] args) throws Exception {
        List<String> webs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-web")) {
                webs.add(args[++i]);
            }
        }
        if (webs.isEmpty()) {
            webs.add("127.0.0.2:80:443:applet");
            webs.add("127.0.0.3:80:443:bat");
            webs.add("127.0.0.4:80:443:foreign");
        }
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
        for (String web : webs) {
            String[] f = web.split(":");
            DeviceWebServer server = new DeviceWebServer(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                DeviceWebServer.Kind.valueOf(f[3].toUpperCase()), f.length > 5 ? f[4] + ":" + f[5] : null);
            System.out.println("web " + f[3] + " on " + f[0] + " http " + server.getHttpPort() + " https "
                + server.getHttpsPort());
        }
    }
}
