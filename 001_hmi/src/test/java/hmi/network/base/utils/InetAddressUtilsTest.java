package hmi.network.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class InetAddressUtilsTest {

    @Test
    void convertsSixteenBytesToAnIpv6Address() throws Exception {
        // Sixteen zero bytes with the last set to 1 form the IPv6 loopback address ::1.
        byte[] loopback = new byte[16];
        loopback[15] = 1;
        assertEquals(InetAddress.getByName("::1"), InetAddressUtils.getAddressFromByteIPv6(loopback));
    }
}
