/*
 * Encodes and decodes a MIME-typed NDEF carrier record that advertises a cloud service URI and a
 * set of functionality flags as TLV entries. getRecordPayload writes a fixed version entry, an
 * optional URI entry and a one-byte functionality entry that is always present, all from the
 * fields the setters filled. parseRecord walks mRecordPayload with TLVProcessor and fills the
 * version, the URI and the functionality list, decoding only once through the base class's
 * parseRecord check.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Holds information used to access HP Cloud Service.
 */
@SuppressWarnings("serial")
public class HPRegisteredCloudRecord extends CarrierRecord {

    /**
     * Set only by parseRecord; the payload carries a fixed version byte instead.
     */
    private int mVersion;
    private String mCloudURI;
    /**
     * Null or empty makes the written functionality byte fall back to 0x01; parseRecord replaces
     * this field with a fresh list.
     */
    private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

    /**
     * HP Registered Cloud record is used by an HP IoT device to
     * advertise that it's connected to an HP Cloud Service.
     *
     * @param record ndef records used to construct the Carrier Record
     */
    HPRegisteredCloudRecord (NdefRecord record) {
        super(record);
    }

    @Override
    byte[] getRecordType() {
        return "application/vnd.hp.io.cloud".getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Entries are the version, then the cloud URI if StringUtil.stringToByteArray returned bytes,
     * then the functionality; otherwise the URI slot reaches concatBytes as null.
     */
    @Override
    byte[] getRecordPayload() {

        // service uri
        byte[] cloudUriValueBytes = StringUtil.stringToByteArray(mCloudURI, null, 0);

        // version tlv: type 0x104A, length 1, value 0x10
        byte [] version = new byte[] {0x10, 0x4A, 0x00, 0x01, 0x10};

        // cloud uri
        byte [] cloudUri = null;
        if (cloudUriValueBytes != null) {
            // 0x25 0x06 is the two-byte form of 9478, the type parseRecord reads as the cloud URI.
            cloudUri = new byte[] { 0x25, 0x06 };
            cloudUri = StringUtil.concatBytes(cloudUri, StringUtil.shortToBytes((short) cloudUriValueBytes.length));
            cloudUri = StringUtil.concatBytes(cloudUri, cloudUriValueBytes);
        }

        // functionality
        byte [] functionality = StringUtil.shortToBytes((short) 9479);
        byte functionalityValue = 0x01; // default for no value in functionality
        // The byte is the OR of every listed flag's mValue, so a repeated flag changes nothing;
        // only a null or empty list leaves the 0x01 default.
        if (mFunctionality != null && mFunctionality.size() > 0) {
            functionalityValue = 0;
            for (NdefCommonConstants.HPFunctionality personalityValue : mFunctionality) {
                functionalityValue |= personalityValue.mValue;
            }
        }

        // Keeps the two header bytes of type 9479 and fixes the length at one, giving a five-byte
        // entry.
        functionality = new byte[] {functionality[0], functionality[1], 0x00, 0x01, functionalityValue};

        // add all byte arrays
        byte [] payloadBytes =  StringUtil.concatBytes(version, cloudUri);
        payloadBytes =  StringUtil.concatBytes(payloadBytes, functionality);

        return payloadBytes;
    }


    @Override
    boolean parseRecord() {

        if (!super.parseRecord()) { // if we have already parsed the record, no need to reparse it

            if (mRecordPayload != null) {

                TLVProcessor processor = new TLVProcessor(mRecordPayload, false);
                TLV tlv = processor.getNextTLV();

                // Unknown entry types are skipped, and a repeated type overwrites the earlier
                // value.
                while (tlv != null) {

                    switch (tlv.getType()) {

                        case 4170: // version
                            byte[] versionValue = tlv.getValue();
                            if (versionValue != null) {
                                mVersion = versionValue[0];
                            }
                            break;
                        case 9479: // functionality
                            byte[] functionalityValue = tlv.getValue();
                            // A one-byte value rebuilds the list from scratch, adding each
                            // constant whose mValue bits are all set, so a byte of 0 yields an
                            // empty list. A value of any other length leaves mFunctionality as it
                            // was.
                            if ((functionalityValue != null) && (functionalityValue.length == 1)) {
                                mFunctionality = new ArrayList<>();
                                if ((functionalityValue[0] & NdefCommonConstants.HPFunctionality.Print.mValue) == NdefCommonConstants.HPFunctionality.Print.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Print);
                                }
                                if ((functionalityValue[0] & NdefCommonConstants.HPFunctionality.Scan.mValue) == NdefCommonConstants.HPFunctionality.Scan.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.Scan);
                                }
                                if ((functionalityValue[0] & NdefCommonConstants.HPFunctionality.PrinterControl.mValue) == NdefCommonConstants.HPFunctionality.PrinterControl.mValue) {
                                    mFunctionality.add(NdefCommonConstants.HPFunctionality.PrinterControl);
                                }
                            }
                            break;
                        case 9478: // cloud uri
                            byte[] cloudUri = tlv.getValue();

                            if (cloudUri != null) {
                                // Decoded as ASCII.
                                mCloudURI = StringUtil.bytesToASCIIString(cloudUri);
                            }
                            break;
                    }
                    tlv = processor.getNextTLV();
                }
                // Marks the record parsed even if no entry was recognized.
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }

    // getter
    public int getVersion() {
        return mVersion;
    }

    public String getCloudUri() {
        return mCloudURI;
    }

    /**
     * Returns the stored list itself, or null if it was never set or parsed.
     */
    public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
        return mFunctionality;
    }

    // setters
    public void setCloudUri(String cloudUri) {
        mCloudURI = cloudUri;
    }

    public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionality) {
        mFunctionality = functionality;
    }

    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }
}
