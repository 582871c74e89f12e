package com.hp.ttstarlib.common;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses numeric addresses without any name lookup, and validates MAC and server addresses.
 */
public class InetAddressHelper {

    private static final Pattern MAC_ADDRESS = Pattern.compile("[0-9a-fA-F]{2}([:-]?[0-9a-fA-F]{2}){5}");
    private static final Pattern HOST_NAME = Pattern.compile("[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*");

    /**
     * Dotted decimal, four parts of 0 to 255: "10.0.0.1". Anything else gives null.
     */
    public static InetAddress getIPv4(String address) {
        byte[] bytes = parseIPv4(address == null ? null : address.trim());
        return bytes == null ? null : getByAddress(bytes);
    }

    /**
     * The first address of a list separated by spaces, commas or semicolons, in any IPv6 text form
     * ("fe80::1", "::ffff:10.0.0.1"); a zone ("%wlan0") is dropped. Anything else gives null.
     */
    public static InetAddress getIPv6(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = parseIPv6(address.trim().split("[\\s,;]+")[0]);
        return bytes == null ? null : getByAddress(bytes);
    }

    /**
     * Six hex octets, with ':' or '-' between them or nothing, give the lower-case
     * colon-separated form ("00:1e:a2:3b:4c:5d"); anything else gives null.
     */
    public static String getValidatedMacAddr(String macAddress) {
        if (macAddress == null || !MAC_ADDRESS.matcher(macAddress.trim()).matches()) {
            return null;
        }
        String hex = macAddress.trim().replaceAll("[:-]", "").toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * An http or https URL with a valid host name or numeric address, or a bare numeric IPv4 or
     * IPv6 address (with an optional port after an IPv4 one), which is taken as https. Null for
     * anything else, a bare host name included.
     */
    public static URL getValidatedServerAddress(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        String text = address.trim();
        if (!text.contains("://")) {
            if (parseIPv6(text) != null) {
                text = "[" + text + "]";
            } else if (parseIPv4(text.split(":", 2)[0]) == null) {
                return null;
            }
            text = "https://" + text;
        }
        try {
            URL url = new URL(text);
            String protocol = url.getProtocol();
            String host = url.getHost();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            if (host.startsWith("[") && host.endsWith("]")) {
                return parseIPv6(host.substring(1, host.length() - 1)) != null ? url : null;
            }
            if (host.matches("[0-9.]+")) {
                return parseIPv4(host) != null ? url : null;
            }
            return HOST_NAME.matcher(host).matches() ? url : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static InetAddress getByAddress(byte[] bytes) {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static byte[] parseIPv4(String address) {
        if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return null;
        }
        String[] parts = address.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value > 255) {
                return null;
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private static byte[] parseIPv6(String address) {
        int zone = address.indexOf('%');
        if (zone >= 0) {
            address = address.substring(0, zone);
        }
        // An IPv4 address at the end ("::ffff:10.0.0.1") fills the last two groups.
        byte[] tail = new byte[0];
        int lastColon = address.lastIndexOf(':');
        if (address.indexOf('.') > lastColon) {
            tail = lastColon < 0 ? null : parseIPv4(address.substring(lastColon + 1));
            if (tail == null) {
                return null;
            }
            address = address.substring(0, address.endsWith("::" + address.substring(lastColon + 1)) ? lastColon + 1 : lastColon);
        }
        String[] halves = address.split("::", -1);
        if (halves.length > 2) {
            return null;
        }
        String[] head = halves[0].isEmpty() ? new String[0] : halves[0].split(":", -1);
        String[] rest = (halves.length < 2 || halves[1].isEmpty()) ? new String[0] : halves[1].split(":", -1);
        int missing = 8 - tail.length / 2 - head.length - rest.length;
        if (halves.length == 2 ? missing < 1 : missing != 0) {
            return null;
        }
        byte[] bytes = new byte[16];
        int index = 0;
        for (String[] groups : new String[][] {head, new String[missing], rest}) {
            for (String group : groups) {
                if (group != null && !group.matches("[0-9a-fA-F]{1,4}")) {
                    return null;
                }
                int value = group == null ? 0 : Integer.parseInt(group, 16);
                bytes[index++] = (byte) (value >> 8);
                bytes[index++] = (byte) value;
            }
        }
        System.arraycopy(tail, 0, bytes, index, tail.length);
        return bytes;
    }
}
