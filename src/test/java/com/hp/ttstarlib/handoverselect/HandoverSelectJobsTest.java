/*
 * Builds Handover Select messages from the library's records with HandoverSelectFactory, encodes
 * them to NDEF bytes and parses them back, then checks what HandoverSelectUtilities reports about
 * the printer. The first test fills every identity field and a Wi-Fi token and expects each value
 * unchanged. The second leaves fields out and checks the fallbacks: a current network record for
 * the connection info, a system property for the Wi-Fi address, and null otherwise.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefMessage;

import com.hp.ttstarlib.handoverselect.NdefCommonConstants.WifiAuthenticationType;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.WifiEncryptionType;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The library's Handover Select messages: what its writer writes, its parser reads back. */
@RunWith(AppTestRunner.class)
public class HandoverSelectJobsTest {

    /**
     * JUnit makes a new test instance per test method, so each test has its own factory.
     */
    private final HandoverSelectFactory factory = new HandoverSelectFactory();

    @Test
    public void aWrittenHandoverSelectParsesBackRecordForRecord() throws Exception {
        // A random UUID, so the match at the end can only come from the value that went through
        // the bytes.
        UUID uuid = UUID.randomUUID();
        NetworkIdentityRecord identity = identity("10.0.0.7");
        identity.setIpv6Address(InetAddress.getByName("fe80::7"));
        identity.setDnsHostname("printer7.example");
        identity.setMacAddress("00:1e:a2:3b:4c:5d");
        identity.setUuid(uuid);
        WiFiProtectedSetupConfigurationTokenRecord wifi = factory.createRecord(WiFiProtectedSetupConfigurationTokenRecord.class);
        wifi.setSsid("PRINTER-DIRECT");
        wifi.setNetworkKey("printer-key");
        wifi.setAuthenticationType(WifiAuthenticationType.WPA2_PERSONAL);
        wifi.setEncryptionType(WifiEncryptionType.AES);

        // The connected carrier carries the full identity; the Wi-Fi carrier carries a second
        // identity whose address is the one reported as the Wi-Fi address.
        IHandoverSelect parsed = roundTrip(carrier(factory.createRecord(ConnectedCarrierRecord.class), identity),
                carrier(wifi, identity("192.168.223.7")));

        HandoverSelectUtilities utilities = new HandoverSelectUtilities(parsed);
        PrinterConnectionInfo printer = utilities.getPrinterConnectionInfo();
        assertEquals(InetAddress.getByName("10.0.0.7"), printer.getIpv4Address());
        assertEquals(InetAddress.getByName("fe80::7"), printer.getIpv6Address());
        assertEquals("printer7.example", printer.getHostname());
        assertEquals(uuid, utilities.getPrinterUUID());
        assertEquals("00:1e:a2:3b:4c:5d", parsed.getRecord(ConnectedCarrierRecord.class, NetworkIdentityRecord.class).getMacAddress());
        WiFiProtectedSetupConfigurationTokenRecord network = utilities.getWifiProtectedSetupRecord();
        // Comparing two lists checks the four network settings in one assertion.
        assertEquals(Arrays.asList("PRINTER-DIRECT", "printer-key", WifiAuthenticationType.WPA2_PERSONAL, WifiEncryptionType.AES),
                Arrays.asList(network.getSsid(), network.getNetworkKey(), network.getAuthenticationType(), network.getEncryptionType()));
        assertEquals(InetAddress.getByName("192.168.223.7"), utilities.getPrinterWifiAddress());
    }

    @Test
    public void thePrintersAddressesFallBackWhenTheTagNamesNone() throws Exception {
        // Third carrier, with no auxiliary records, giving the address and host name that the
        // connection info falls back to.
        HPCurrentNetworkRecord current = factory.createRecord(HPCurrentNetworkRecord.class);
        current.setIpv4Address(InetAddress.getByName("10.0.0.99"));
        current.setHostname("current.example");
        WiFiProtectedSetupConfigurationTokenRecord wifi = factory.createRecord(WiFiProtectedSetupConfigurationTokenRecord.class);
        wifi.setSsid("PRINTER-DIRECT");
        // the connected carrier's identity is the Wi-Fi one: the current network record stands in
        HandoverSelectUtilities utilities = new HandoverSelectUtilities(roundTrip(
                carrier(factory.createRecord(ConnectedCarrierRecord.class), identity("192.168.223.7")),
                carrier(wifi, identity("192.168.223.7")), carrier(current, null)));
        assertEquals(InetAddress.getByName("10.0.0.99"), utilities.getPrinterConnectionInfo().getIpv4Address());
        assertEquals("current.example", utilities.getPrinterAddresses().get(0).getHostname());

        // no Wi-Fi identity: the printer's own address is the setting's
        System.setProperty("ttstarlib.printer.address", "127.0.0.1");
        // Only a connected carrier without auxiliary records, so no identity of any kind is
        // present.
        HandoverSelectUtilities plain = new HandoverSelectUtilities(roundTrip(carrier(factory.createRecord(ConnectedCarrierRecord.class), null)));
        assertEquals(InetAddress.getByName("127.0.0.1"), plain.getPrinterWifiAddress());
        // Without an identity or current network record, the connection info and the address list
        // are null, not empty.
        assertNull(plain.getPrinterConnectionInfo());
        assertNull(plain.getPrinterAddresses());
    }

    private NetworkIdentityRecord identity(String address) throws Exception {
        NetworkIdentityRecord identity = factory.createRecord(NetworkIdentityRecord.class);
        identity.setIpv4Address(InetAddress.getByName(address));
        return identity;
    }

    private IAlternativeCarrierRecord carrier(CarrierRecord carrier, HandoverSelectRecord auxiliary) {
        // A null auxiliary passes a null list, not an empty one.
        return factory.createAcRecord(carrier, auxiliary == null ? null : new ArrayList<>(Arrays.asList(auxiliary)));
    }

    /** Written with the library's writer, read back from the bytes, as a tag gives them. */
    private IHandoverSelect roundTrip(IAlternativeCarrierRecord... carriers) throws Exception {
        NdefMessage written = factory.createMessage(new ArrayList<>(Arrays.asList(carriers)), null);
        // Parsing a new NdefMessage built from the raw bytes makes the parser see only the encoded
        // form, not the record objects that were written.
        return factory.parseMessage(new NdefMessage(written.toByteArray()));
    }
}
