/*
 * Builds and parses the device information record: a version byte and a TLV count, followed by
 * TLVs with a one-byte type and one-byte length, where type 1 carries the vendor name and type 2
 * the model name. getRecordPayload assembles these bytes from the values given through the
 * setters, and parseRecord fills the getters' fields from a received payload.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The DeviceInformationRecord class is an NFC Forum defined record type used in handover messages.
 *
 */
public class DeviceInformationRecord extends HandoverSelectRecord {
    public static final String HEWLETT_PACKARD = "Hewlett Packard";

    private int mVersion;
    private String mVendorName;
    private String mModelName;

    DeviceInformationRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    /**
     * The record type is "Di" (Device Information).
     */
    @Override
    byte[] getRecordType() {
        return ("Di").getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        byte[] payload = null;
        byte[] vendorNameTlv = null;
        byte[] modelNameTlv = null;
        // When the vendor bytes come back null, the HEWLETT_PACKARD constant is used instead, so
        // the vendor TLV is always written while the model TLV is written only when model bytes
        // exist.
        byte[] vendorName = StringUtil.stringToByteArray(mVendorName, null, 0);
        byte[] modelName = StringUtil.stringToByteArray(mModelName, null, 0);
        byte numTlvs = 0;

        if (vendorName == null) {
            vendorName = HEWLETT_PACKARD.getBytes(Charset.forName("UTF-8"));
        }
        // Vendor name TLV (type 1)
        vendorNameTlv = StringUtil.concatBytes(new byte[] { 1 }, new byte[] { (byte)vendorName.length});
        vendorNameTlv = StringUtil.concatBytes(vendorNameTlv, vendorName);
        numTlvs++;
        if (modelName != null) {
            // Model name TLV (type 2)
            modelNameTlv = StringUtil.concatBytes(new byte[] { 2 }, new byte[] { (byte)modelName.length});
            modelNameTlv = StringUtil.concatBytes(modelNameTlv, modelName);
            numTlvs++;
        }

        // Version byte followed by the TLV count
        payload = StringUtil.concatBytes(new byte[] { 1 },
                                         new byte[] { numTlvs });
        // With vendor "ab" and model "c" the finished payload is 01 02 01 02 'a' 'b' 02 01 'c':
        // version 1, two TLVs, then each type, length and name bytes; mVersion is never written.
        payload = StringUtil.concatBytes(payload, StringUtil.concatBytes(vendorNameTlv, modelNameTlv));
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
                mVersion = (int)mRecordPayload[0];

                // Byte 1, the TLV count, is skipped and not checked; the loop simply reads TLVs
                // until getNextTLV returns null and ignores types other than 1 and 2.
                byte[] tlvPayload = Arrays.copyOfRange(mRecordPayload, 2, mRecordPayload.length);
                TLVProcessor tlvProcessor = new TLVProcessor(tlvPayload, true, true);
                TLV currentTlv = tlvProcessor.getNextTLV();

                while (currentTlv != null) {
                    switch (currentTlv.getType()) {
                        case 1:
                            byte[] vendorName = currentTlv.getValue();
                            if (vendorName != null) {
                                mVendorName = StringUtil.bytesToUTF8String(vendorName);
                            }
                            break;
                        case 2:
                            byte[] modelName = currentTlv.getValue();
                            if (modelName != null) {
                                mModelName = StringUtil.bytesToUTF8String(modelName);
                            }
                            break;
                        default:
                            break;
                    }
                        
                    currentTlv = tlvProcessor.getNextTLV();
                }

                // Set whenever a payload is present, even if no name TLV was found, in which case
                // the name fields keep whatever values they already had.
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getVendorName() {
        return mVendorName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setVendorName(String vendorName) {
        mVendorName = vendorName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }
    @Override
    byte getRecordTnf() {
        // This is a well-known type
        return NdefRecord.TNF_WELL_KNOWN;
    }
}
