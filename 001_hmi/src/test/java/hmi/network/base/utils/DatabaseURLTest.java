package hmi.network.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DatabaseURLTest {

    private static List<String> protocols(DatabaseURL url) {
        List<String> list = new ArrayList<>();
        url.getProtocolIterator().forEach(list::add);
        return list;
    }

    @Test
    void parsesProtocolsCredentialsHostPortAndProperties() {
        DatabaseURL url = new DatabaseURL("jdbc:mops://admin:secret@127.0.0.1:8443?timeout=5&retries=2");
        assertEquals(List.of("jdbc", "mops"), protocols(url));
        assertEquals("admin", url.getUsername());
        assertEquals("secret", url.getPassword());
        assertEquals("127.0.0.1", url.getHost());
        assertEquals(8443, url.getPort());
        assertEquals("5", url.getProperties().getProperty("timeout"));
        assertEquals("2", url.getProperties().getProperty("retries"));
    }

    @Test
    void parsesIpv6HostWithAndWithoutPort() {
        DatabaseURL withPort = new DatabaseURL("jdbc:snmp://[fe80::1]:161");
        assertEquals("fe80::1", withPort.getHost());
        assertEquals(161, withPort.getPort());
        DatabaseURL withoutPort = new DatabaseURL("jdbc:snmp://user:pw@[::1]");
        assertEquals("::1", withoutPort.getHost());
        assertNull(withoutPort.getPort());
        assertEquals("user", withoutPort.getUsername());
    }

    @Test
    void parsesUsernameWithoutPassword() {
        DatabaseURL withPort = new DatabaseURL("jdbc:mops://admin@127.0.0.1:8443");
        assertEquals("admin", withPort.getUsername());
        assertFalse(withPort.isPasswordSet());
        assertEquals("127.0.0.1", withPort.getHost());
        assertEquals(8443, withPort.getPort());
        DatabaseURL withoutPort = new DatabaseURL("jdbc:mops://admin@device");
        assertEquals("admin", withoutPort.getUsername());
        assertEquals("device", withoutPort.getHost());
        assertNull(withoutPort.getPort());
    }

    @Test
    void urlWithoutAddressHasOnlyProtocolsAndProperties() {
        DatabaseURL url = new DatabaseURL("jdbc:table?mib=IF-MIB");
        assertEquals(List.of("jdbc", "table"), protocols(url));
        assertNull(url.getHost());
        assertNull(url.getPort());
        assertFalse(url.isUsernameSet());
        assertFalse(url.isPasswordSet());
        assertEquals("IF-MIB", url.getProperties().getProperty("mib"));
    }
}
