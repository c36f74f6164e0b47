/*
 * Tests matching an IPv4 address against a network whose mask is given either dotted or as a /n
 * prefix length. The network can be passed as one string, as two strings or as an object.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IP_NetworkTest {

    @Test
    void matchesAddressesAgainstNetworkAndMask() {
        assertTrue(IP_Network.match("192.168.1.0,255.255.255.0", "192.168.1.5"));
        assertFalse(IP_Network.match("192.168.1.0,255.255.255.0", "192.168.2.5"));
        assertTrue(IP_Network.match("192.168.1.0/24", "192.168.1.77"));
        assertFalse(IP_Network.match("192.168.1.0/24", "10.0.0.1"));
        assertTrue(IP_Network.match("10.0.0.0", "/8", "10.2.3.4"));
        IP_Network net = new IP_Network("10.0.0.0,/8");
        assertTrue(net.match("10.2.3.4"));
        assertFalse(net.match("11.2.3.4"));
        assertEquals("10.0.0.0,255.0.0.0", net.toString());
        // /16 sets the top 16 of 32 bits, which is 0xFFFF0000, or 4294901760.
        assertEquals(4294901760L, IP_Network.stringToLong("/16"));
        // A network string without a mask part is rejected.
        assertThrows(IllegalArgumentException.class, () -> new IP_Network("10.0.0.0"));
    }
}
