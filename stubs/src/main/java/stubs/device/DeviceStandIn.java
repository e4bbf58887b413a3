// Stand-in for a network device (a switch with a web interface), run on loopback addresses 127.0.0.x.
// This part starts the device's web server(s) (see DeviceWebServer) and, with -hidiscovery, the HiDiscovery
// responder (see HiDiscoveryResponder).
package stubs.device;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in devices.
 * <pre>
 * DeviceStandIn [-web HOST:HTTPPORT:HTTPSPORT:KIND]... [-hidiscovery IFNAME [-devices N]]
 *     KIND: applet, foreign or bat; port -1: none;
 *     optional :USER:PASSWORD makes the device ask for HTTP Basic authentication
 * </pre>
 * Without -web: 127.0.0.2 (applet), 127.0.0.3 (bat) and 127.0.0.4 (foreign), each on ports 80 and 443.
 */
public final class DeviceStandIn {

    private DeviceStandIn() {
    }

    public static void main(String[] args) throws Exception {
        List<String> webs = new ArrayList<>();
        String hiDiscoveryInterface = null;
        int devices = 3;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-web")) {
                webs.add(args[++i]);
            } else if (args[i].equals("-hidiscovery")) {
                hiDiscoveryInterface = args[++i];
            } else if (args[i].equals("-devices")) {
                devices = Integer.parseInt(args[++i]);
            }
        }
        if (webs.isEmpty()) {
            webs.add("127.0.0.2:80:443:applet");
            webs.add("127.0.0.3:80:443:bat");
            webs.add("127.0.0.4:80:443:foreign");
        }
        for (String web : webs) {
            String[] f = web.split(":");
            DeviceWebServer server = new DeviceWebServer(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                DeviceWebServer.Kind.valueOf(f[3].toUpperCase()), f.length > 5 ? f[4] + ":" + f[5] : null);
            System.out.println("web " + f[3] + " on " + f[0] + " http " + server.getHttpPort() + " https "
                + server.getHttpsPort());
        }
        if (hiDiscoveryInterface != null) {
            NetworkInterface networkInterface = NetworkInterface.getByName(hiDiscoveryInterface);
            if (networkInterface == null) {
                throw new IllegalArgumentException("no interface " + hiDiscoveryInterface
                    + " (stubs/hidiscovery/test-interface.sh up)");
            }
            new HiDiscoveryResponder(networkInterface, devices);
        }
    }
}
