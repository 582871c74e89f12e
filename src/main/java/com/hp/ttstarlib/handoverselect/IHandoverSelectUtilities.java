/*
 * Answers printer queries from a handover select tree, which HandoverSelectUtilities scans once in
 * its constructor.
 */
package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * Handover select utility interface.
 */

public interface IHandoverSelectUtilities {
    UUID getPrinterUUID();
    /**
     * Connected-carrier identities that share an address with the Wi-Fi setup identity are
     * skipped.
     */
    PrinterConnectionInfo getPrinterConnectionInfo();
    List<PrinterConnectionInfo> getPrinterAddresses();
    InetAddress getPrinterWifiAddress();
    WiFiProtectedSetupConfigurationTokenRecord getWifiProtectedSetupRecord();
    WiFiP2PCarrierConfigurationRecord getWifiP2P();
}
