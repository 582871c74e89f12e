package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * The ConnectedCarrierRecord class is a carrier record type used in handover messages.
 */
public class ConnectedCarrierRecord extends CarrierRecord {

    ConnectedCarrierRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }
    /**
     * The record type is "Cc" (Connected Carrier).
     */
    @Override
    byte[] getRecordType() {
        return ("Cc").getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        // Returns the stored payload array itself.
        byte[] payload = null;
 
        payload = mRecordPayload;
        return payload;
    }

    /**
     * Parse the record into fields.
     * 
     * @return True if the record was parsed successfully.  Parsed fields can then be retrieved.
     */
    @Override
    boolean parseRecord() {
        // There are no fields to extract. Any non-null payload, even an empty one, counts as
        // parsed, while a null payload leaves the record unparsed.
        boolean parsed = super.parseRecord();
        if (!parsed) {
            if (mRecordPayload != null) {
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }
    @Override
    byte getRecordTnf() {
        // This is a well-known type
        return NdefRecord.TNF_WELL_KNOWN;
    }
}
