/*
 * Feeds CsvUtil.parseCSV one in-memory export and checks each CsvDevice field it fills, for a row
 * of valid values and a row of invalid ones.
 */
package com.hp.ttauthlib.csv;

import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A device list exported as CSV, read into devices. */
@RunWith(AppTestRunner.class)
public class CsvUtilJobsTest {

    @Test
    public void aDeviceListIsReadByItsHeader() throws Exception {
        // The text starts with a byte-order mark before the header, has a comment line that yields
        // no device, and quotes a field holding two IPv6 addresses.
        String csv = "\uFEFFDeviceName,IPv4Address,IPv6Addresses,MacAddress,IPHostname,DisplayName,UUID\n"
                + "# exported devices\n"
                + "Floor 2,10.0.0.7,\"fe80::7%wlan0, fe80::8\",00-1E-A2-3B-4C-5D,printer7.example,LaserJet M607,"
                + "7c9e6679-7425-40de-944b-e07fc1f90ae7\n"
                + "Lobby,10.0.0.300,,not a mac,lobby.example,,not a uuid\n";
        List<CsvDevice> devices = CsvUtil.parseCSV(new BufferedReader(new StringReader(csv)));

        assertEquals(2, devices.size());
        CsvDevice floor = devices.get(0);
        assertEquals("Floor 2", floor.FriendlyName);
        assertEquals(InetAddress.getByName("10.0.0.7"), floor.IPv4Address);
        // Only the first of the two quoted addresses is expected.
        assertEquals(InetAddress.getByName("fe80::7"), floor.IPv6Address);
        // The dashed, upper-case MAC comes back colon-separated and lower-case.
        assertEquals("00:1e:a2:3b:4c:5d", floor.MacAddress);
        assertEquals("printer7.example", floor.Hostname);
        assertEquals("LaserJet M607", floor.ModelName);
        assertEquals(UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7"), floor.Uuid);
        CsvDevice lobby = devices.get(1);
        // An invalid address, MAC or UUID becomes null without dropping the row or its other
        // fields.
        assertEquals("lobby.example", lobby.Hostname);
        assertNull(lobby.IPv4Address);
        assertNull(lobby.MacAddress);
        assertNull(lobby.Uuid);
    }
}
