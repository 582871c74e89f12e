/*
 * Turns CSV rows into CsvDevice objects by column position. setHeader must run first with the
 * header row: it records the zero-based index of each known column name, and parseEntry then reads
 * only those indices from each row. A column missing from the header, or a row too short to reach
 * it, leaves that device field null. The parser instance therefore carries state between the
 * header call and every later row.
 */
package com.hp.ttauthlib.csv;

import com.googlecode.jcsv.reader.CSVEntryParser;
import com.hp.ttstarlib.common.InetAddressHelper;
import com.hp.ttstarlib.common.StringUtil;

import java.util.List;
import java.util.UUID;

/**
 * Row by row parser for csv files
 *
 */
public class CsvDeviceEntryParser implements CSVEntryParser<CsvDevice> {

    //constants matching header fields
    private static final String CSV_HOSTNAME      = "IPHostname";
    /**
     * Header names are compared ignoring case, so "ipv4address" also matches; note the IPv6 column
     * is the plural "IPv6Addresses", the model comes from "DisplayName" and the friendly name from
     * "DeviceName".
     */
    private static final String CSV_IPV4_ADDRESS  = "IPv4Address";
    private static final String CSV_IPV6_ADDRESS  = "IPv6Addresses";
    private static final String CSV_MAC_ADDRESS   = "MacAddress";
    private static final String CSV_SUBNET   = "Subnet";
    private static final String CSV_MODEL_NAME    = "DisplayName";
    private static final String CSV_FRIENDLY_NAME = "DeviceName";
    private static final String CSV_UUID          = "UUID";
    private static final String CSV_IPP_RESOURCE_PATH = "IppResourcePath";

    //fields will hold value on instantiation after
    //header is set otherwise they are null
    private Integer mFriendlyNameKey  = null;
    /**
     * Each key stays null until setHeader finds its column, and a null key makes parseEntry skip
     * that field for every row.
     */
    private Integer mHostNameKey      = null;
    private Integer mIPv4Key          = null;
    private Integer mIPv6Key          = null;
    private Integer mMacAddrKey       = null;
    private Integer mSubnetKey       = null;
    private Integer mModelNameKey     = null;
    private Integer mIppResKey        = null;
    private Integer mUuidKey          = null;

    @Override
    /**
     * override to parse out information from the
     *  row
     */
    public CsvDevice parseEntry(String... line) {
        CsvDevice device = new CsvDevice();
        //check that rows have valid "key"
        if (mHostNameKey != null && line.length > mHostNameKey) {
            device.Hostname = line[mHostNameKey];
        }
        if (mFriendlyNameKey != null && line.length > mFriendlyNameKey) {
            device.FriendlyName = line[mFriendlyNameKey];
        }
        if (mIPv4Key != null && line.length > mIPv4Key) {
            device.IPv4Address = InetAddressHelper.getIPv4(line[mIPv4Key]);
        }
        if (mIPv6Key != null && line.length > mIPv6Key) {
            device.IPv6Address = InetAddressHelper.getIPv6(line[mIPv6Key]);
        }
        if (mMacAddrKey != null && line.length > mMacAddrKey) {
            device.MacAddress = InetAddressHelper.getValidatedMacAddr(line[mMacAddrKey]);
        }
        if (mSubnetKey != null && line.length > mSubnetKey) {
            // The Subnet column goes through the same IPv4 helper as the address column.
            device.Subnet = InetAddressHelper.getIPv4(line[mSubnetKey]);
        }
        if (mModelNameKey != null && line.length > mModelNameKey) {
            device.ModelName = line[mModelNameKey];
        }
        if ((mIppResKey != null) && (line.length > mIppResKey)) {
            device.IppResourcePath = line[mIppResKey];
        }
        // A malformed UUID makes UUID.fromString throw IllegalArgumentException; it is only
        // logged, Uuid stays null and the rest of the row is still returned.
        try {
            if (mUuidKey != null && line.length > mUuidKey) {
                device.Uuid = UUID.fromString(StringUtil.getToString(line[mUuidKey]));
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return device;

    }

    /**
     * get indexes for data from the header
     * @param aHeader
     */
    public void setHeader(List<String> aHeader) {
        // The else-if chain maps each header cell to at most one field; unknown headers are
        // ignored, and a repeated name overwrites the earlier index, so its last occurrence wins.
        for (int i = 0;i < aHeader.size();i++) {
            String header = aHeader.get(i);
            if (header.compareToIgnoreCase(CSV_FRIENDLY_NAME) == 0) {
                mFriendlyNameKey = i;
            }else if (header.compareToIgnoreCase(CSV_HOSTNAME) == 0) {
                mHostNameKey = i;
            }else if (header.compareToIgnoreCase(CSV_IPV4_ADDRESS) == 0) {
                mIPv4Key = i;
            }else if (header.compareToIgnoreCase(CSV_IPV6_ADDRESS) == 0) {
                mIPv6Key = i;
            }else if (header.compareToIgnoreCase(CSV_MAC_ADDRESS) == 0) {
                mMacAddrKey = i;
            }else if (header.compareToIgnoreCase(CSV_SUBNET) == 0) {
                mSubnetKey = i;
            }else if (header.compareToIgnoreCase(CSV_MODEL_NAME) == 0) {
                mModelNameKey = i;
            }else if (header.compareToIgnoreCase(CSV_IPP_RESOURCE_PATH) == 0) {
                mIppResKey = i;
            }else if (header.compareToIgnoreCase(CSV_UUID) == 0) {
                mUuidKey = i;
            }
        }
    }

}
