/*
 * Builds and parses a MIME-typed carrier record whose payload is a run of TLVs, written with a
 * two-byte type and a two-byte length, carrying a version, an IPv4 address, an IPv6 address, a
 * hostname and a functionality bit field. getRecordPayload writes them in that order from the
 * fields set through the setters, building no TLV for an address or hostname that is null.
 * parseRecord reads TLVs in any order, and a later TLV of the same type overwrites an earlier one.
 * The getters turn the raw address bytes into InetAddress objects on demand, and the functionality
 * byte is mapped to and from the HPFunctionality flags.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The HPCurrentNetworkRecord class is an HP defined record type used in handover messages.
 *
 */
public class HPCurrentNetworkRecord extends CarrierRecord {
    final String TAG = this.getClass().getName();

    private int mVersion;
    /**
     * Raw address bytes, as received or as returned by InetAddress.getAddress; null means no
     * address TLV is built.
     */
    private byte[] mIPv4Address;
    private byte[] mIPv6Address;
    private String mHostname;
    private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

    HPCurrentNetworkRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    /**
     * The HP current network record type is "application/vnd.hp.netsvc".
     */
    @Override
    byte[] getRecordType() {
        return ("application/vnd.hp.netsvc").getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        byte[] payload = null;
        byte[] version, ipv4Address, ipv6Address, hostname, functionality;

        ipv4Address = mIPv4Address;
        ipv6Address = mIPv6Address;

        hostname = StringUtil.stringToByteArray(mHostname, null, 0);
        // Version TLV (type 0x104A)
        version = StringUtil.shortToBytes((short) 4170);
        // A length of 1, written as the two bytes 00 01, then the fixed value byte 16; mVersion
        // plays no part when writing.
        version = StringUtil.concatBytes(version, new byte[] { (byte)0, (byte)1, (byte)16 });

        if (ipv4Address != null) {
            // The address TLV headers carry fixed lengths of 4 and 16, followed by the stored
            // address bytes.
            ipv4Address = StringUtil.concatBytes(StringUtil.shortToBytes((short) 9476), new byte[] { (byte)0, (byte)4 });
            ipv4Address = StringUtil.concatBytes(ipv4Address, mIPv4Address);
        }
        if (ipv6Address != null) {
            ipv6Address = StringUtil.concatBytes(StringUtil.shortToBytes((short) 9477), new byte[] { (byte)0, (byte)16 });
            ipv6Address = StringUtil.concatBytes(ipv6Address, mIPv6Address);
        }
        if (hostname != null) {
            // The hostname length field is the encoded byte count cast to short.
            hostname = StringUtil.concatBytes(StringUtil.concatBytes(StringUtil.shortToBytes((short) 9481), StringUtil.shortToBytes((short)hostname.length)), hostname);
        }
        // Functionality
        functionality = StringUtil.shortToBytes((short) 9479);
        byte hpFunctionality = (byte)0;
        // Each flag's value is ORed into one byte; a null or empty list defaults the byte to 1, so
        // the functionality TLV is always written.
        if ((mFunctionality != null) && (mFunctionality.size() > 0)) {
            // Add functionality options
            for (NdefCommonConstants.HPFunctionality f : mFunctionality) {
                hpFunctionality |= f.mValue;
            }
        } else {
            // Default functionality value
            hpFunctionality = 1;
        }
        functionality = StringUtil.concatBytes(functionality, new byte[] { (byte)0, (byte)1, hpFunctionality });

        payload = StringUtil.concatBytes(version,
                                         StringUtil.concatBytes(ipv4Address,
                                                                StringUtil.concatBytes(ipv6Address,
                                                                                       StringUtil.concatBytes(hostname, functionality))));
        return payload;
    }

    /**
     * Parse the record into fields.
     * 
     * @return True if the record was parsed successfully.  Parsed fields can then be retrieved.
     */
    @Override
    boolean parseRecord() {
        boolean parsed = super.parseRecord();
        if (!parsed) {
            if (mRecordPayload != null) {
                // Types not listed in the switch are skipped, and fields whose TLV is absent keep
                // their previous values.
                TLVProcessor tlvProcessor = new TLVProcessor(mRecordPayload);
                TLV currentTlv = tlvProcessor.getNextTLV();

                while (currentTlv != null) {
                    switch (currentTlv.getType()) {
                        case 4170:
                            byte[] version = currentTlv.getValue();
                            if (version != null) {
                                // Only the first value byte is kept as the version.
                                mVersion = (int)version[0];
                            }
                            break;
                        case 9476:
                            byte[] ipv4 = currentTlv.getValue();
                            if (ipv4 != null) {
                                mIPv4Address = ipv4;
                            }
                            break;
                        case 9477:
                            byte[] ipv6 = currentTlv.getValue();
                            if (ipv6 != null) {
                                mIPv6Address = ipv6;
                            }
                            break;
                        case 9479:
                            byte[] funcTypes = currentTlv.getValue();
                            // The functionality value is accepted only when it is exactly one
                            // byte; each flag is added when all of its bits are set in that byte,
                            // so one byte can yield several flags, while a TLV of any other length
                            // leaves mFunctionality unchanged.
                            if ((funcTypes != null) && (funcTypes.length == 1)) {
                                mFunctionality = new ArrayList<NdefCommonConstants.HPFunctionality>();
                                if ((funcTypes[0] & NdefCommonConstants.HPFunctionality.Print.mValue)
                                        == NdefCommonConstants.HPFunctionality.Print.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Print);
                                }
                                if ((funcTypes[0] & NdefCommonConstants.HPFunctionality.Scan.mValue)
                                        == NdefCommonConstants.HPFunctionality.Scan.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Scan);
                                }
                                if ((funcTypes[0] & NdefCommonConstants.HPFunctionality.PrinterControl.mValue)
                                        == NdefCommonConstants.HPFunctionality.PrinterControl.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.PrinterControl);
                                }
                            }
                            break;
                        case 9481:
                            byte[] hostname = currentTlv.getValue();
                            if (hostname != null) {
                                mHostname = StringUtil.bytesToASCIIString(hostname);
                            }
                            break;
                        default:
                            break;
                    }
                        
                    currentTlv = tlvProcessor.getNextTLV();
                }

                // Marked parsed whenever a payload exists, even if no TLV was recognised.
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }

    public int getVersion() {
        return mVersion;
    }

    public InetAddress getIpv4Address() {
        InetAddress address = null;

        if (mIPv4Address != null) {
            try {
                // getByAddress throws UnknownHostException when the stored array is neither 4 nor
                // 16 bytes long; the trace is printed and null is returned.
                address = Inet4Address.getByAddress(mIPv4Address);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }

        return address;
    }

    public InetAddress getIpv6Address() {
        InetAddress address = null;

        if (mIPv6Address != null) {
            try {
                address = Inet6Address.getByAddress(mIPv6Address);
            } catch (UnknownHostException ex) {
                Log.e(TAG, "IPv6 bytes are not a valid IPv6 address: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        return address;
    }

    public String getHostname() {
        return mHostname;
    }

    public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
        return mFunctionality;
    }

    public void setIpv4Address(InetAddress address) {
        if (address != null) {
            // getAddress yields 4 bytes for an IPv4 address and 16 for IPv6; passing null clears
            // the field so no IPv4 TLV is built.
            mIPv4Address = address.getAddress();
        } else {
            mIPv4Address = null;
        }
    }

    public void setIpv6Address(InetAddress address) {
        if (address != null) {
            mIPv6Address = address.getAddress();
        } else {
            mIPv6Address = null;
        }
    }

    public void setHostname(String hostname) {
        mHostname = hostname;
    }

    public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionality) {
        mFunctionality = functionality;
    }
    @Override
    byte getRecordTnf() {
        // This is a Media type
        return NdefRecord.TNF_MIME_MEDIA;
    }
}
