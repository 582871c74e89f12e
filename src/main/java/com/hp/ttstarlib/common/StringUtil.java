package com.hp.ttstarlib.common;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Byte and string conversions used to read and write the NDEF handover records. Numbers are
 * big-endian, most significant byte first, as they travel in the records.
 */
public class StringUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    /**
     * Joins two arrays. A null part is left out, so two nulls give null.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * 0x104A gives {0x10, 0x4A}.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reads any number of bytes, high byte first, each taken unsigned.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * One or two bytes give their unsigned value, so a two-byte TLV length of 0xFFFF is 65535.
     */
    public static int bytesToInt(byte[] bytes) {
        return (int) bytesToLong(bytes);
    }

    /**
     * Signed: {0xFF, 0xFF} gives -1.
     */
    public static short bytesToShort(byte[] bytes) {
        return (short) bytesToLong(bytes);
    }

    /**
     * Reads up to count bytes; the array is shorter when the stream holds fewer, and empty at its
     * end.
     */
    public static byte[] bytesFromStream(ByteArrayInputStream stream, int count) {
        byte[] bytes = new byte[Math.max(0, Math.min(count, stream.available()))];
        stream.read(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Two hex digits per byte, joined by separator: {0x00, 0x1E, 0xA2} with ":" gives "00:1e:a2".
     */
    public static String bytesToHexString(byte[] bytes, String separator, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return upperCase ? sb.toString().toUpperCase() : sb.toString();
    }

    /**
     * Without a separator the string is encoded as UTF-8. With one, each part is a number in the
     * given radix: "00:1e:a2" with ":" and 16 gives {0x00, 0x1E, 0xA2}. Null, or a part that is not
     * a number, gives null.
     */
    public static byte[] stringToByteArray(String value, String separator, int radix) {
        if (value == null) {
            return null;
        }
        if (separator == null) {
            return value.getBytes(UTF_8);
        }
        String[] parts = value.split(Pattern.quote(separator));
        byte[] result = new byte[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = (byte) Integer.parseInt(parts[i].trim(), radix);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    public static byte[] stringToBytesASCII(String value) {
        return value.getBytes(US_ASCII);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    public static String bytesToASCIIString(byte[] bytes) {
        return new String(bytes, US_ASCII);
    }

    public static String bytesToUTF8String(byte[] bytes) {
        return new String(bytes, UTF_8);
    }

    /**
     * Null gives "", anything else its toString().
     */
    public static String getToString(Object value) {
        return value == null ? "" : value.toString();
    }
}
