package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handover select parser that provides an interface to easily get
 * high level information from a handover select record structure.
 * For example: getting all the NetworkIdentityRecord structure (DI, DS, etc...)
 * through a connected carrier alternative record
 * or reading all the multiple network adapter records.
 */
public class HandoverSelectUtilities implements IHandoverSelectUtilities{

    /**
     * These fields are filled once by the constructor; later changes to the handover select object
     * are not seen here.
     */
    WiFiProtectedSetupConfigurationTokenRecord mWifiPSCR = null;
    NetworkIdentityRecord mWifiPSCRNIR = null;
    HPCurrentNetworkRecord mHpCurrentNetworkRecord = null;
    WiFiP2PCarrierConfigurationRecord mWifiP2PCCR = null;
    /**
     * Holds at most one NIR per connected carrier record, in carrier order.
     */
    ArrayList<NetworkIdentityRecord> mConnectedCarrierNirList = new ArrayList<NetworkIdentityRecord>();


    /**
     * Constructor.
     * Parses the HandoverSelect structure to quickly access to the needed structures
     * @param handoverSelect The handover select object to parse.
     */
    public HandoverSelectUtilities(IHandoverSelect handoverSelect) {
        parseHS(handoverSelect);
    }


    /**
     * Internal method to get printer identity data.
     * @param handoverSelect The handover select object to parse.
     */
    private void parseHS(IHandoverSelect handoverSelect) {

        if (handoverSelect != null) {

            ArrayList<IAlternativeCarrierRecord> altList = handoverSelect.getAlternativeCarriers();
            if (altList != null) {

                // If several carriers of one kind appear, the WPS, current-network and P2P fields
                // keep the last one seen.
                for (IAlternativeCarrierRecord alternativeCarrierRecord : altList) {

                    CarrierRecord carrierRecord = alternativeCarrierRecord.getCarrierRecord();
                    if (carrierRecord instanceof ConnectedCarrierRecord) {
                        ArrayList<HandoverSelectRecord> auxiliaryRecords = alternativeCarrierRecord.getAuxiliaryRecords();
                        // Only the first NetworkIdentityRecord among a carrier's auxiliary records
                        // is kept.
                        if (auxiliaryRecords != null)
                        for (HandoverSelectRecord auxiliaryRecord : auxiliaryRecords) {
                            if (auxiliaryRecord instanceof NetworkIdentityRecord) {
                                mConnectedCarrierNirList.add((NetworkIdentityRecord)auxiliaryRecord);
                                break;
                            }
                        }
                    }
                    else if (carrierRecord instanceof WiFiProtectedSetupConfigurationTokenRecord) {
                       mWifiPSCR = (WiFiProtectedSetupConfigurationTokenRecord)carrierRecord;

                        ArrayList<HandoverSelectRecord> auxiliaryRecords = alternativeCarrierRecord.getAuxiliaryRecords();
                        if (auxiliaryRecords != null)
                        for (HandoverSelectRecord auxiliaryRecord : auxiliaryRecords) {
                            if (auxiliaryRecord instanceof NetworkIdentityRecord) {
                                mWifiPSCRNIR = (NetworkIdentityRecord)auxiliaryRecord;
                                break;
                            }
                        }
                    }
                    else if (carrierRecord instanceof HPCurrentNetworkRecord) {
                        mHpCurrentNetworkRecord = (HPCurrentNetworkRecord)carrierRecord;
                    }
                    else if (carrierRecord instanceof WiFiP2PCarrierConfigurationRecord) {
                        mWifiP2PCCR = (WiFiP2PCarrierConfigurationRecord)carrierRecord;
                    }
                }
            }
        }
    }


    /**
     * Retrieves the printer UUID.
     * @return The printer UUID or null in case of failure.
     */
    @Override
    public UUID getPrinterUUID() {
        // Returns the first non-null UUID in carrier order.
        for (NetworkIdentityRecord record : mConnectedCarrierNirList) {
            UUID printerId = record.getUuid();
            if (printerId != null) {
                return printerId;
            }
        }
        return null;
    }


    /**
     * Retrieves the printer IP interface connection info (ipv4, ipv6 and hostname)
     * @return the address or null in case of failure.
     */
    @Override
    public PrinterConnectionInfo getPrinterConnectionInfo() {

        PrinterConnectionInfo connectionInfo = null;

        for (NetworkIdentityRecord record : mConnectedCarrierNirList) {
            // A connected-carrier NIR sharing an IPv4 or IPv6 address with the Wi-Fi setup NIR is
            // skipped; the first remaining one wins.
            if (!isSameAsWifiPSCRNIR(record)) {
                connectionInfo = new PrinterConnectionInfo(record.getIpv4Address(), record.getIpv6Address(), record.getDnsHostname());
                break;
            }
        }

        // If 'Connected Carrier' NIR isn't set, fall back to the HP current network record.
        if (connectionInfo == null) {
            // Also reached when every connected-carrier NIR was skipped as a Wi-Fi setup match.
            if (mHpCurrentNetworkRecord != null) {
                connectionInfo = new PrinterConnectionInfo(
                        mHpCurrentNetworkRecord.getIpv4Address(),
                        mHpCurrentNetworkRecord.getIpv6Address(),
                        mHpCurrentNetworkRecord.getHostname());
            }
        }

        return connectionInfo;
    }


    /***
     * Retrieves all the printer addresses (ipv4, ipv6, hostname and so on).
     * The hostname can be ipn or something else resolvable to a printer address.
     * @return The address array list or null in case of failure.
     */
    @Override
    public List<PrinterConnectionInfo> getPrinterAddresses() {

        List<PrinterConnectionInfo> connectionInfoList = new ArrayList<PrinterConnectionInfo>();

        for (NetworkIdentityRecord record : mConnectedCarrierNirList) {
            if (!isSameAsWifiPSCRNIR(record)) {
                connectionInfoList.add(new PrinterConnectionInfo(
                        record.getIpv4Address(),
                        record.getIpv6Address(),
                        record.getDnsHostname()));
            }
        }

        // If 'Connected Carrier' NIR isn't set, fall back to the HP current network record.
        if (connectionInfoList.isEmpty()) {
            // Also reached when every connected-carrier NIR was skipped as a Wi-Fi setup match.
            if (mHpCurrentNetworkRecord != null) {
                connectionInfoList.add(new PrinterConnectionInfo(
                        mHpCurrentNetworkRecord.getIpv4Address(),
                        mHpCurrentNetworkRecord.getIpv6Address(),
                        mHpCurrentNetworkRecord.getHostname()));
            }
        }

        // Callers get null, never an empty list.
        return connectionInfoList.isEmpty() ? null : connectionInfoList;
    }


    /**
     * Checks whether the identity record is the same as the Wifi Protected Setup identity record
     *
     * @param nirRecord     The identity record to compare with.
     * @return              True on success; otherwise, false.
     */
    private boolean isSameAsWifiPSCRNIR(NetworkIdentityRecord nirRecord) {
        // Without a Wi-Fi setup NIR, no record is excluded.
        if (mWifiPSCRNIR != null && nirRecord != null) {
            // A match on either address family is enough to exclude the record.
            return  compareInetAddress(mWifiPSCRNIR.getIpv4Address(), nirRecord.getIpv4Address()) ||
                    compareInetAddress(mWifiPSCRNIR.getIpv6Address(), nirRecord.getIpv6Address());
        }
        return false;
    }


    /***
     * Compares if 2 incoming Inet address are the same.
     * @param addr1     First Inet address to compare.
     * @param addr2     Second Inet address to compare.
     * @return          True on success; otherwise, false.
     */
    private boolean compareInetAddress(InetAddress addr1, InetAddress addr2) {
        // A null first address never matches, even when the second is also null. Two records that
        // both lack an IPv4 address are therefore not equal on that ground.
        return addr1 != null && addr1.equals(addr2);
    }


    /***
     * Retrieves the printer IPV4 address.
     * @return IPV4 address or null in case of failure.
     */
    @Override
    public InetAddress getPrinterWifiAddress(){
        InetAddress address = null;

        // If the Wi-Fi setup NIR exists but has no IPv4 address, null is returned and the fixed
        // fallback below is not used.
        if (mWifiPSCRNIR != null) {
            address = mWifiPSCRNIR.getIpv4Address();
        }
        else {
            // Default address 192.168.223.1, unless the setting ttstarlib.printer.address names
            // another (a numeric address is not looked up)
            byte[] bytes = {(byte)192,(byte)168, (byte)223, (byte)1};
            String setting = System.getProperty("ttstarlib.printer.address");
            try {
                address = setting != null ? InetAddress.getByName(setting) : InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                address = null;
            }
        }
        return address;
    }


    /***
     * Retrieves the Wifi Protected Setup configuration token carrier record (SSID, BSSID, SecurityType, Password, and so on).
     * @return The Wifi Protected Setup configuration token carrier record or null in case of failure.
     */
    @Override
    public WiFiProtectedSetupConfigurationTokenRecord getWifiProtectedSetupRecord() {
        return mWifiPSCR;
    }


    /***
     * Retrieves the printer Wifi Direct address carrier record (SSID, BSSID, SecurityType, Password, and so on).
     * @return The printer Wifi Direct address carrier record  object or null in case of failure.
     */
    @Override
    public WiFiP2PCarrierConfigurationRecord getWifiP2P() {
        return mWifiP2PCCR;
    }
}
