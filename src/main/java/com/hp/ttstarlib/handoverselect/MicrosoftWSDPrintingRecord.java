package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Microsoft WSD (web services for devices) structure. Complies with MimeType wrapping structure.
 */
public class MicrosoftWSDPrintingRecord
        extends CarrierRecord {

    final String TAG = getClass().getName();

    /**
     * Payload layout: 4-byte association type, 4-byte flags, 2-byte character count, then the
     * ASCII connection string.
     */
    private NdefCommonConstants.WsdOobAssociationType mAssociationType; //size:4
    /**
     * -1 marks "not set" and is written as four zero bytes, so a flags value of -1 cannot be
     * stored.
     */
    private int mFlags = -1; //Bit Defined. Size:4
    private String mConnectionString;
    //variable + size 2 is the number of characters in string data - Before the string data


    /***
     * Constructor.
     * @param nd The NDEF record to parse.
     */
    MicrosoftWSDPrintingRecord(NdefRecord nd) {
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
        return "application/vnd.ms-windows.wsd.oob".getBytes(Charset.forName("UTF-8"));
    }

    /***
     * Retrieves the record payload. It should include all the properties of the record as byte array format.
     * @return The record payload.
     */
    @Override
    byte[] getRecordPayload() {
        byte[] recordPayload = null;

        byte[] associationType;
        if (mAssociationType != null) {
            associationType = StringUtil.intToBytes(mAssociationType.mValue);
        }
        else {
            associationType = new byte[]{0x00, 0x00, 0x00, 0x03}; //Default association type
        }

        byte[] flags = (mFlags == -1) ? new byte[] { 0x00, 0x00, 0x00, 0x00 } : StringUtil.intToBytes(mFlags);

        byte[] connectionStringSize = null;
        byte[] connectionString = null;

        if (mConnectionString != null) {
            // The count is in characters, which equals the byte length for ASCII text. For
            // example, ["a","b"] is stored as "a\0b\0\0", with size 5.
            connectionStringSize = StringUtil.shortToBytes((short)mConnectionString.length());
            connectionString = StringUtil.stringToBytesASCII(mConnectionString);
        }

        recordPayload =
                StringUtil.concatBytes(associationType,
                        StringUtil.concatBytes(flags,
                                StringUtil.concatBytes(connectionStringSize, connectionString)));

        return recordPayload;
    }


    /***
     * Parses the record to retrieve the single properties.
     * @return True on success; otherwise, false.
     */
    @Override
    boolean parseRecord() {
        // False from the base means the payload is loaded but not yet decoded.
        if (!super.parseRecord()) {
            if (mRecordPayload != null) {
                ByteArrayInputStream ms = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);

                byte[] byteData;

                int associationType = StringUtil.bytesToInt(StringUtil.bytesFromStream(ms, 4));
                // Only ProximityPairing is recognised. Any other value leaves mAssociationType
                // null, and re-serialising then writes the default type.
                if (associationType == NdefCommonConstants.WsdOobAssociationType.ProximityPairing.mValue) {
                    mAssociationType = NdefCommonConstants.WsdOobAssociationType.ProximityPairing;
                }

                //Bit Defined
                mFlags = StringUtil.bytesToInt(StringUtil.bytesFromStream(ms, 4));

                //Read the size of the character string
                byteData = StringUtil.bytesFromStream(ms, 2);

                // The size is read as a signed short, so a value with the top bit set is negative
                // and no string is read.
                int connectionStringSize = StringUtil.bytesToShort(byteData);

                // A size larger than the remaining bytes is clamped, so a truncated record still
                // yields the bytes present.
                if (connectionStringSize > ms.available()) {
                    Log.e(TAG, "invalid length for connectionStringSize: " + connectionStringSize);
                    connectionStringSize = ms.available();
                }

                //Read the connectionString based on string size
                if (connectionStringSize > 0) {
                    byteData = StringUtil.bytesFromStream(ms, connectionStringSize);
                    mConnectionString = StringUtil.bytesToString(byteData);
                }

                // Marked parsed even when the string was absent or clamped.
                mRecordParsed = true;
            }
        }
        return mRecordParsed;
    }

    public NdefCommonConstants.WsdOobAssociationType getAssociationType() {
        return mAssociationType;
    }

    public int getFlags() {
        return mFlags;
    }

    public ArrayList<String> getConnectionString() {

        ArrayList<String> connectionStringNullTerminatedList = null;

        if (mConnectionString != null) {
            connectionStringNullTerminatedList = new ArrayList<String>();

            // String.split drops trailing empty strings, so the closing "\0" characters add no
            // empty entries; empty entries in the middle remain.
            String[] splits = mConnectionString.split("\0");
            for (String split : splits) {
                connectionStringNullTerminatedList.add(split);
            }
        }
        return connectionStringNullTerminatedList;
    }

    public void setAssociationType(NdefCommonConstants.WsdOobAssociationType associationType) {
        mAssociationType = associationType;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    /**
     * Each entry gets a "\0" and the list gets one more, so ["a","b"] becomes "a\0b\0\0" and an
     * empty list gives a single "\0".
     */
    public void setConnectionString(ArrayList<String> inConnectionStringList) {
        if (inConnectionStringList != null) {
            mConnectionString = "";
            for (String inConnectionString : inConnectionStringList) {
                mConnectionString += inConnectionString + "\0"; //null terminated ASCII string
            }
            mConnectionString += "\0"; //Attach an additional '\0' in the end of the string array
        }
        else {
            mConnectionString = null;
        }
    }
}
