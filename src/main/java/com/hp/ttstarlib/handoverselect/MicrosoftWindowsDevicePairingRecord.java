package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.text.TextUtils;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * Microsoft Windows Device Pairing (WDP) structure. Complies with MimeType wrapping structure.
 */
public class MicrosoftWindowsDevicePairingRecord
        extends HandoverSelectRecord {

    /**
     * Payload layout: 2-byte major, 2-byte minor, 1-byte flags, 1-byte name length, then the name.
     * -1 marks "not set", and unset fields are written as major 1, minor 0, flags 0x01.
     */
    private short mMajorVersion = -1;
    private short mMinorVersion = -1;
    /**
     * Because -1 is the unset marker, a flags byte of 0xFF is written as 0x01.
     */
    private byte mFlags = -1;
    private String mDeviceFriendlyName;

    /***
     * Constructor.
     * @param nd The NDEF record to parse.
     */
    MicrosoftWindowsDevicePairingRecord(NdefRecord nd) {
        super(nd);
    }

    /***
     * Retrieves the record TNF (type name format).
     * @return Record type.
     */
    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }


    /***
     * Retrieves the record type in byte array format.
     * @return Record type in byte array format.
     */
    @Override
    byte[] getRecordType() {
        return "application/vnd.ms-windows.devicepairing".getBytes(Charset.forName("UTF-8"));
    }

    /***
     * Retrieves the record payload. It should include all the properties of the record as byte array format.
     * @return The record payload.
     */
    @Override
    byte[] getRecordPayload() {
        byte[] recordPayload = null;

        byte[] majorVersion = (mMajorVersion == -1) ? new byte[]{0x00, 0x01} : StringUtil.shortToBytes(mMajorVersion);
        byte[] minorVersion = (mMinorVersion == -1) ? new byte[]{0x00, 0x00} : StringUtil.shortToBytes(mMinorVersion);

        //1 byte - Bit Defined
        byte flags = (mFlags == -1) ? (byte)0x01 : mFlags;

        byte[] deviceFriendlyNameSize = null;
        byte[] deviceFriendlyName = null;

        //Copy bytes
        if (!TextUtils.isEmpty(mDeviceFriendlyName)) {
            deviceFriendlyName = StringUtil.stringToByteArray(mDeviceFriendlyName, null, 0);
            // The length byte holds the encoded byte count, not the character count.
            deviceFriendlyNameSize = new byte[]{(byte) deviceFriendlyName.length};
        }

        recordPayload =
                StringUtil.concatBytes(majorVersion,
                        StringUtil.concatBytes(minorVersion,
                                StringUtil.concatBytes(new byte[]{flags},
                                        StringUtil.concatBytes(deviceFriendlyNameSize, deviceFriendlyName))));
        return recordPayload;
    }


    /***
     * Parses the record to retrieve the single properties.
     * @return True on success; otherwise, false.
     */
    @Override
    boolean parseRecord() {

        if (!super.parseRecord()) {
            if (mRecordPayload != null) {
                ByteArrayInputStream ms = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);

                byte[] byteData = StringUtil.bytesFromStream(ms, 2);
                mMajorVersion = StringUtil.bytesToShort(byteData);

                byteData = StringUtil.bytesFromStream(ms, 2);
                mMinorVersion = StringUtil.bytesToShort(byteData);

                // read() returns -1 once the payload is exhausted, and cast to byte that equals
                // the unset value -1.
                byte flags = (byte)ms.read();
                mFlags = flags;

                // Read unsigned, 0 to 255; -1 at the end of the payload means there is no name.
                int deviceFriendlyNameSize = ms.read();
                if (deviceFriendlyNameSize > 0) {
                    byteData = StringUtil.bytesFromStream(ms, deviceFriendlyNameSize);
                    mDeviceFriendlyName = StringUtil.bytesToUTF8String(byteData);
                }
                mRecordParsed = true;
            }
        }
        return mRecordParsed;
    }

    public short getMajorVersion() {
        return mMajorVersion;
    }

    public short getMinorVersion() {
        return mMinorVersion;
    }

    public byte getFlags() {
        return mFlags;
    }

    public String getDeviceFriendlyName() {
        return mDeviceFriendlyName;
    }

    public void setDeviceFriendlyName(String deviceFriendlyName) {
        mDeviceFriendlyName = deviceFriendlyName;
    }

    public void setFlags(byte flags) {
        mFlags = flags;
    }
}
