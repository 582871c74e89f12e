/*
 * Models one alternative carrier entry of a handover select message: a power state byte plus ID
 * references that point at a carrier record and at auxiliary records elsewhere in the same NDEF
 * message. When read from a tag, parseRecord decodes the references from the payload, and
 * parseRecords then resolves them by matching record IDs against the full record array, so
 * parseRecords must receive every record of the message. When built locally, the second
 * constructor takes the carrier and auxiliary objects directly and derives the reference strings
 * from their existing IDs. Callers read the results through getCarrierRecord and
 * getAuxiliaryRecords.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The AlternativeCarrierRecord class is an NFC Forum defined record type used in handover messages.
 * It references other records containing carrier data.
 *
 */
public class AlternativeCarrierRecord extends HandoverSelectRecord implements IAlternativeCarrierRecord {
    final String TAG = this.getClass().getName();

    private CarrierRecord mAlternativeCarrierRecord;
    private ArrayList<HandoverSelectRecord> mAuxiliaryRecords;

    private String mCarrierDataRefId;
    private ArrayList<String> mAuxDataReferenceIds;
    /**
     * Power state byte read from the payload; it is handed to the resolved carrier so that its
     * getCarrierPowerState reports this value instead of its default.
     */
    private byte mAcPowerState;

    AlternativeCarrierRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    /**
     * Auxiliary records without a non-empty ID contribute no reference string, so
     * mAuxDataReferenceIds can end up shorter than mAuxiliaryRecords; mAcPowerState stays zero on
     * this path.
     */
    AlternativeCarrierRecord(CarrierRecord alternativeCarrierRecord,
                             ArrayList<HandoverSelectRecord> auxiliaryRecords) {
        super(null);
        mAlternativeCarrierRecord = alternativeCarrierRecord;
        // Now we need to fill up our own ID
        if ((mAlternativeCarrierRecord != null) && (mAlternativeCarrierRecord.getRecordId() != null) &&
                (mAlternativeCarrierRecord.getRecordId().length > 0)) {
            mCarrierDataRefId = StringUtil.bytesToASCIIString(mAlternativeCarrierRecord.getRecordId());
        }
        mAuxiliaryRecords = auxiliaryRecords;
        if (mAuxiliaryRecords != null) {
            mAuxDataReferenceIds = new ArrayList<String>();
            for (HandoverSelectRecord record : mAuxiliaryRecords) {
                if ((record.getRecordId() != null) && (record.getRecordId().length > 0)) {
                    String idString = StringUtil.bytesToASCIIString(record.getRecordId());
                    mAuxDataReferenceIds.add(idString);
                }
            }
        }
    }

    /**
     * parseRecord runs first because the reference IDs it fills are what both lookups match
     * against; if it fails, neither field is resolved and false is returned.
     */
    boolean parseRecords(NdefRecord[] allRecords) {
        boolean parsed = true;

        if (parseRecord()) {
            mAlternativeCarrierRecord = getAlternativeCarrierRecord(allRecords);
            mAuxiliaryRecords = getAuxiliaryRecords(allRecords);
        } else {
            parsed = false;
        }
        return parsed;
    }

    /**
     * The record type is "ac" (Alternative Carrier).
     */
    @Override
    byte[] getRecordType() {
        return ("ac").getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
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
        boolean parsed = super.parseRecord();
        if (!parsed) {
            if (mRecordPayload != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(mRecordPayload);

                    // Payload layout: power byte, reference length, reference bytes, aux count,
                    // then a length and bytes for each aux reference; for example 01 01 '0' 01 01
                    // '1' gives power 1, carrier reference "0" and one aux reference "1".
                    mAcPowerState = (byte)bais.read();
                    // Extract the carrier data reference ID
                    int refLen = bais.read();
                    // If the payload ends before a length byte, read() returns -1, the array size
                    // is negative and the exception is caught below, so mRecordParsed is not set
                    // here.
                    byte[] refIdBytes = new byte[refLen];
                    for (int i = 0; i < refLen; i++) {
                        refIdBytes[i] = (byte)bais.read();
                    }
                    mCarrierDataRefId = StringUtil.bytesToASCIIString(refIdBytes);

                    // Extract the auxiliary data reference IDs
                    int numAuxRefIds = bais.read();
                    // With an aux count of zero, mAuxDataReferenceIds stays null on this path,
                    // which later makes getAuxiliaryRecords(NdefRecord[]) return null rather than
                    // an empty list.
                    if (numAuxRefIds > 0) {
                        mAuxDataReferenceIds = new ArrayList<String>(numAuxRefIds);

                        for (int i = 0; i < numAuxRefIds; i++) {
                            // Grab the length of the next auxiliary data reference ID
                            int auxRefLen = bais.read();
                            byte[] auxRefIdBytes = new byte[auxRefLen];
                            for (int j = 0; j < auxRefLen; j++) {
                                auxRefIdBytes[j] = (byte)bais.read();
                            }
                            mAuxDataReferenceIds.add(StringUtil.bytesToASCIIString(auxRefIdBytes));
                        }
                    }

                    mRecordParsed = true;
                } catch (Exception e) {
                    Log.e(TAG, "AlternateCarrierRecord: parseRecord(): " +
                            "Could not parse carrier ID and/or auxiliary IDs: " + e.getMessage());
                }
            }
        }

        return mRecordParsed;
    }

    /**
     * Returns the first record whose ID equals the carrier reference and that resolves to a
     * CarrierRecord; a match of another type is logged and the scan continues, and null is
     * returned when nothing fits.
     */
    private CarrierRecord getAlternativeCarrierRecord(NdefRecord[] records) {
        CarrierRecord acRecord = null;

        if ((records != null) && (mCarrierDataRefId != null)) {
            for (NdefRecord rec : records) {
                if ((rec.getId() != null) && (rec.getId().length > 0)) {
                    String idString = StringUtil.bytesToASCIIString(rec.getId());
                    
                    if (mCarrierDataRefId.equals(idString)) {
                        HandoverSelectRecord hsRecord = getHandoverSelectRecord(rec);

                        if (hsRecord instanceof CarrierRecord) {
                            acRecord = (CarrierRecord)hsRecord;
                            // Remember to set the AC descriptor power state
                            acRecord.setCarrierPowerState(mAcPowerState);
                            return acRecord;
                        } else {
                            if (hsRecord != null) {
                                Log.e(TAG, "Not a carrier record: " + hsRecord.getClass().getName());
                            } else {
                                Log.e(TAG, "Not a carrier record: HandoverSelectRecord is null");
                            }
                        }
                    }
                }
            }
        }

        return acRecord;
    }

    /**
     * For each aux reference in order, takes the first record with that ID (the break stops later
     * duplicates) and adds whatever getHandoverSelectRecord returns; a reference with no matching
     * record adds nothing, so the list may be shorter than the reference list.
     */
    private ArrayList<HandoverSelectRecord> getAuxiliaryRecords(NdefRecord[] records) {
        ArrayList<HandoverSelectRecord> auxRecords = null;

        if ((records != null) && (mAuxDataReferenceIds != null)) {
            auxRecords = new ArrayList<HandoverSelectRecord>(mAuxDataReferenceIds.size());

            for (String aux : mAuxDataReferenceIds) {
                for (NdefRecord rec : records) {
                    if ((rec.getId() != null) && (rec.getId().length > 0)) {
                        String idString = StringUtil.bytesToASCIIString(rec.getId());

                        if (aux.equals(idString)) {
                            HandoverSelectRecord hsRecord = getHandoverSelectRecord(rec);

                            auxRecords.add(hsRecord);
                            break;
                        }
                    }
                }
            }
        }

        return auxRecords;
    }

    @Override
    public CarrierRecord getCarrierRecord() {
        return mAlternativeCarrierRecord;
    }

    @Override
    public ArrayList<HandoverSelectRecord> getAuxiliaryRecords() {
        return mAuxiliaryRecords;
    }

    @Override
    byte getRecordTnf() {
        // This is a well-known type
        return NdefRecord.TNF_WELL_KNOWN;
    }
}
