/*
 * Builds and parses the payload of an NDEF well-known record of type "V" that carries a print
 * verb. The payload is a version byte, a verb id, a verb type and a TLV count, followed by TLVs
 * that hold IPP, Mopria and cloud print strings. For sending, the setters fill the fields and
 * getRecordPayload serializes them. For a peer's record, the constructor passes the NdefRecord to
 * the base class, and parseRecord fills the same fields for the getters to read.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.VerbId;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.VerbType;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Represents Verb NDEF Record and provides interfaces to get data into it
 */
public class VerbRecord extends HandoverSelectRecord {
    /**
     * Set only by parseRecord from payload byte 0; getRecordPayload writes version 1 whatever this
     * holds.
     */
    private int mVersion;
    private VerbId mVerbId;
    private VerbType mVerbType;
    private String mIppPrint;
    private String mMopriaPrint;
    private String mCloudPrint;
    /**
     * Mopria TLV value written when no Mopria string has been set.
     */
    public static final String WFDS_PRINT = "v1;wfds-print";

    /**
     * Creates VerbRecord from incoming NdefRecord from peer
     *
     * @param record incoming NdefRecord from peer
     */
    VerbRecord(NdefRecord record) {
        super(record);
    }

    @Override
    byte[] getRecordType() { return "V".getBytes(Charset.forName("UTF-8")); }

    @Override
    byte[] getRecordPayload() {
        byte[] verbTlv = null;
        byte[] mediaTlv = null;
        byte[] uriTlv = null;
        byte tlvCount = 0;
        byte[] payload;

        byte[] ippBytes = StringUtil.stringToByteArray(mIppPrint, null, 0);
        byte[] mopBytes = StringUtil.stringToByteArray(mMopriaPrint,null,
                0);
        byte[] cldBytes = StringUtil.stringToByteArray(mCloudPrint,
                null, 0);

        // Unset verb id and type fall back to NfcToPrint and Available, so a record built without
        // setters still has usable header bytes.
        byte verbId = (mVerbId != null) ? mVerbId.mValue : VerbId
                .NfcToPrint.mValue;
        byte verbType = (mVerbType != null) ? mVerbType.mValue
                : VerbType.Available.mValue;

        // TLVs are emitted in the fixed order IPP, Mopria, Cloud, and tlvCount counts only those
        // actually built, giving 1 to 3.
        if (ippBytes != null) {
            // IPP (TLV type 0x01005001)
            byte[] verbTlvType = StringUtil.intToBytes(16801281);
            ++tlvCount;

            // Each TLV is a 4-byte type, then the value length as 2 bytes, then the value bytes,
            // matching the 4 and 2 sizes parseRecord passes to TLVProcessor.
            byte[] verbTlvLen = StringUtil.shortToBytes((short) ippBytes
                    .length);
            verbTlv = StringUtil.concatBytes(verbTlvType, verbTlvLen);
            verbTlv = StringUtil.concatBytes(verbTlv, ippBytes);
        }

        // The Mopria TLV is always emitted. With no strings set, the payload is 4 header bytes
        // plus one TLV of 4 + 2 + 13 bytes for "v1;wfds-print", 23 bytes in all, with tlvCount 1.
        if (mopBytes == null) {
            mopBytes = WFDS_PRINT.getBytes(Charset.forName("UTF-8"));
        }

        {
            // Mopria (TLV type 0x08001001)
            byte[] mediaTlvType = StringUtil.intToBytes(134220033);
            ++tlvCount;

            byte[] mediaTlvLen = StringUtil.shortToBytes((short) mopBytes
                    .length);
            mediaTlv = StringUtil.concatBytes(mediaTlvType, mediaTlvLen);
            mediaTlv = StringUtil.concatBytes(mediaTlv, mopBytes);
        }
        if (cldBytes != null) {
            // Cloud (TLV type 0x08001002)
            byte[] uriTlvType = StringUtil.intToBytes(134220034);
            ++tlvCount;

            byte[] uriTlvLen = StringUtil.shortToBytes((short) cldBytes.length);
            uriTlv = StringUtil.concatBytes(uriTlvType, uriTlvLen);
            uriTlv = StringUtil.concatBytes(uriTlv, cldBytes);
        }

        // record version 1
        payload = new byte[]{1};
        // Header order is version, verb id, verb type, count, which parseRecord reads back at
        // indexes 0 to 3.
        payload = StringUtil.concatBytes(payload, new byte[]{verbId});
        payload = StringUtil.concatBytes(payload, new byte[]{verbType});
        payload = StringUtil.concatBytes(payload, new byte[]{tlvCount});

        verbTlv = StringUtil.concatBytes(verbTlv, mediaTlv);
        payload = StringUtil.concatBytes(payload, verbTlv);
        payload = StringUtil.concatBytes(payload, uriTlv);
        return payload;
    }

    @Override
    boolean parseRecord() {
        // Parses only when the base class reports false and the payload holds at least the 4
        // header bytes; otherwise the inherited flag is returned unchanged.
        if (!super.parseRecord() && mRecordPayload != null
                && mRecordPayload.length >= 4) {
            mVersion = mRecordPayload[0];
            // Bit test: a byte with all NfcToPrint bits set maps to NfcToPrint even if other bits
            // are also set, and any other value leaves mVerbId as it was.
            if ((mRecordPayload[1] & VerbId.NfcToPrint.mValue) ==
                    VerbId.NfcToPrint.mValue) {
                mVerbId = VerbId.NfcToPrint;
            }

            if ((mRecordPayload[2] & VerbType.Available.mValue) ==
                    VerbType.Available.mValue) {
                mVerbType = VerbType.Available;
            }

            // The count byte at index 3 is not used; TLVs are read from index 4 until the
            // processor returns null, so a count that disagrees with the data is ignored.
            byte[] tlvData = Arrays.copyOfRange(mRecordPayload, 4, mRecordPayload.length);
            TLVProcessor tlvProcessor = new TLVProcessor(tlvData, 4, 2);

            TLV tlv = tlvProcessor.getNextTLV();
            while (tlv != null) {
                byte[] dataBytes;
                // Types other than the three known ones are skipped, and a repeated type
                // overwrites the earlier string.
                switch (tlv.getType()) {
                    case 16801281: { // IPP
                        dataBytes = tlv.getValue();
                        if (dataBytes != null) {
                            mIppPrint = StringUtil.bytesToASCIIString(dataBytes);
                        }
                        break;
                    }
                    case 134220033: { // Mopria
                        dataBytes = tlv.getValue();
                        if (dataBytes != null) {
                            mMopriaPrint = StringUtil.bytesToASCIIString(dataBytes);
                        }
                        break;
                    }
                    case 134220034: { // Cloud
                        dataBytes = tlv.getValue();
                        if (dataBytes != null) {
                            mCloudPrint = StringUtil.bytesToASCIIString(dataBytes);
                        }
                        break;
                    }
                    default:
                        break;

                }
                tlv = tlvProcessor.getNextTLV();
            }

            mRecordParsed = true;
        }
        return mRecordParsed;
    }

    // TNF well-known type
    @Override
    byte getRecordTnf() { return 1; }

    public int getVersion() { return mVersion; }

    public VerbId getVerbId() { return mVerbId; }

    public VerbType getVerbType() {
        return mVerbType;
    }

    public String getIppPrint() { return mIppPrint; }

    public String getMopriaPrint() {
        return mMopriaPrint;
    }

    public String getCloudPrint() {
        return mCloudPrint;
    }

    /**
     * Setters only store values, which take effect on the next getRecordPayload call.
     */
    public void setVerbId(VerbId verbId) { mVerbId = verbId; }

    public void setVerbType(VerbType verbType) { mVerbType = verbType; }

    public void setIppPrint(String ippPrint) {
        this.mIppPrint = ippPrint;
    }

    public void setMopriaPrint(String mopriaPrint) {
        this.mMopriaPrint = mopriaPrint;
    }

    public void setCloudPrint(String cloudPrint) {
        this.mCloudPrint = cloudPrint;
    }
}
