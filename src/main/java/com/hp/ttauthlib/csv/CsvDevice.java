package com.hp.ttauthlib.csv;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Data class to store Mapping of CSV record to device properties
 *
 */
public class CsvDevice {
    /**
     * IPv4 address
     */
    public InetAddress IPv4Address;
    /**
     * IPv6 address
     */
    public InetAddress IPv6Address;
    /**
     * hostname
     */
    public String Hostname;
    /**
     * mac address
     */
    public String MacAddress;
    /**
     * IPv4 Subnet
     */
    public InetAddress Subnet;
    /**
     * Model name
     */
    public String ModelName;
    /**
     * name user assigned to device
     */
    public String FriendlyName;
    /**
     * the UUID
     */
    public UUID Uuid;
    /**
     * IPP resource path
     */
    public String IppResourcePath;

    /**
     * string of all properties
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String spacer =" ";
        sb.append("v4: ").append(IPv4Address);
        sb.append(spacer).append("v6: ").append(IPv6Address);
        sb.append(spacer).append("host: ").append(Hostname);
        sb.append(spacer).append("mac: ").append(MacAddress);
        sb.append(spacer).append("subnet: ").append(Subnet);
        sb.append(spacer).append("model: ").append(ModelName);
        sb.append(spacer).append("friendly: ").append(FriendlyName);
        sb.append(spacer).append("Ipp: ").append(IppResourcePath);
        sb.append(spacer).append("Uuid: ").append(Uuid);
        return sb.toString();
    }
}
