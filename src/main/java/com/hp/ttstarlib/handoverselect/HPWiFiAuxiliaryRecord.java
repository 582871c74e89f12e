/*
 * Encodes and decodes a MIME-typed auxiliary NDEF record whose payload is a single functionality
 * TLV: type 9479, length 1 and one byte of flags. getRecordPayload derives that byte from
 * mFunctionality, and parseRecord turns it back into a list of HPFunctionality constants, decoding
 * only once through the base class's parseRecord check.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The HP Wi-Fi Auxiliary Record is used to encode HP specific Wi-Fi information about the device.
 */
@SuppressWarnings("serial")
public class HPWiFiAuxiliaryRecord extends HandoverSelectRecord {

    /**
     * Null or empty is written as the default byte 0x01; parseRecord replaces this field with a
     * new list.
     */
    private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

    /**
     * HP Wi-Fi Auxiliary records contain information about the Wi-Fi Connected Personalities
     * supported by the HP Device.
     *
     * @param  record ndef records used to construct the HPWiFiAuxiliaryRecord
     */
    HPWiFiAuxiliaryRecord (NdefRecord record) {
        super(record);
    }

    @Override
    byte[] getRecordType() {
        return "application/vnd.hp.io.wifi".getBytes(Charset.forName("UTF-8"));
    }


    /**
     * Returns just the five-byte entry: two bytes of type, two bytes of length fixed at 1, and the
     * flags byte. For a list holding two flags, that byte is their two mValues OR-ed together.
     */
    @Override
    byte[] getRecordPayload() {

        // functionality
        byte [] functionality = StringUtil.shortToBytes((short) 9479);
        byte functionalityValue = 0x01; // default for no value in functionality
        if (mFunctionality != null && mFunctionality.size() > 0) {
            functionalityValue = 0;
            for (NdefCommonConstants.HPFunctionality personalityValue : mFunctionality) {
                functionalityValue |= personalityValue.mValue;
            }
        }
        functionality = new byte[] {functionality[0], functionality[1], 0x00, 0x01, functionalityValue};

        return functionality;
    }


    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }


    /**
     * Only type 9479 is acted on, and other entries are stepped over. A one-byte value replaces
     * mFunctionality with a new list of every constant whose mValue bits are all present; any
     * other length keeps the old list. The record counts as parsed after the walk even if nothing
     * matched, and with a null payload mRecordParsed is returned as it stands.
     */
    @Override
    boolean parseRecord() {

        if (!super.parseRecord()) { // if we have already parsed the record, no need to reparse it

            if (mRecordPayload != null) {

                TLVProcessor processor = new TLVProcessor(mRecordPayload, false);
                TLV tlv = processor.getNextTLV();

                while (tlv != null) {

                    switch (tlv.getType()) {
                        case 9479: // functionality
                            byte[] functionalityValue = tlv.getValue();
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
                    }
                    tlv = processor.getNextTLV();
                }
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }


    // getters
    public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
        // Returns the stored list itself.
        return mFunctionality;
    }

    // setters
    public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionality) {
        mFunctionality = functionality;
    }
}
