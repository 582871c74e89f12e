package com.hp.ttstarlib.handoverselect;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The FirstHandoverSelectRecord class is an NFC Forum defined record type used in handover messages.
 */
public class FirstHandoverSelectRecord extends HandoverSelectRecord {
    final String TAG = this.getClass().getName();

    private NdefRecord[] mRecords;
    private int mHsVersion;
    private ArrayList<IAlternativeCarrierRecord> mAlternativeCarriers;
    private ArrayList<HandoverSelectRecord> mDanglingRecords;

    FirstHandoverSelectRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    /**
     * allDataRecords must hold the message's records. Without them parseRecord cannot resolve any
     * carrier reference and leaves the record unparsed.
     */
    FirstHandoverSelectRecord(NdefRecord ndefRecord, NdefRecord[] allDataRecords) {
        super(ndefRecord);
        mRecords = allDataRecords;
    }

    FirstHandoverSelectRecord(ArrayList<IAlternativeCarrierRecord> alternativeCarriers,
                              ArrayList<HandoverSelectRecord> danglingRecords) {
        super(null);
        mAlternativeCarriers = alternativeCarriers;
        mDanglingRecords = danglingRecords;
    }
    /**
     * The record type is "Hs" (Handover Select).
     */
    @Override
    byte[] getRecordType() {
        return ("Hs").getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Writes the version byte, then a nested NDEF message made of one short "ac" record per
     * carrier. This assigns record IDs to the carrier and aux records. Aux records that already
     * had an ID are removed from that carrier's aux list, so the given records are changed.
     */
    @Override
    byte[] getRecordPayload() {
        byte[] payload = null;
        // IDs are the decimal text of this counter. The first carrier gets "0" and its ID-less aux
        // records get "1" and "2", so the next carrier gets "3".
        Byte currentRecIdByteVal = (byte) 0; // This byte is used to build record IDs for records lacking them
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Write the version
        baos.write(0x12);
        if ((mAlternativeCarriers != null) && (mAlternativeCarriers.size() > 0)) {
            boolean first = true;
            int numCarriers = mAlternativeCarriers.size();
            int carrierNum = 1;
            for (IAlternativeCarrierRecord alternativeCarrier : mAlternativeCarriers) {
                byte[] recordId = currentRecIdByteVal.toString().getBytes(Charset.forName("UTF-8"));
                byte recordIdLen = (byte)recordId.length;
                byte numAux = (alternativeCarrier.getAuxiliaryRecords() != null) ? (byte)alternativeCarrier.getAuxiliaryRecords().size() : 0;
                byte carrierDataPayloadLen = 0;
                byte[] carrierData = null;
                byte tnf = 0;
                
                // Time to build up the alternative carrier record payload
                
                // Give the carrier record an ID and write its power state and reference
                alternativeCarrier.getCarrierRecord().setRecordId(recordId);
                // Taken from the carrier, so it is 1 when no state was set.
                byte cps = alternativeCarrier.getCarrierRecord().getCarrierPowerState();

                ByteArrayOutputStream auxBaos = new ByteArrayOutputStream();
                auxBaos.write(cps);
                auxBaos.write(recordIdLen);
                auxBaos.write(recordId, 0, recordIdLen);
                auxBaos.write(numAux);
                
                // Add in auxiliary records, if any
                if (numAux > 0) {
                    ArrayList<HandoverSelectRecord> auxRecords = alternativeCarrier.getAuxiliaryRecords();
                    ArrayList<HandoverSelectRecord> remoteRemove = new ArrayList<HandoverSelectRecord>();
                    for (HandoverSelectRecord auxRecord : auxRecords) {
                        recordId = auxRecord.getRecordId();
                        if ((recordId == null) || (recordId.length == 0)) {
                            currentRecIdByteVal++;
                            recordId = currentRecIdByteVal.toString().getBytes(Charset.forName("UTF-8"));
                            // Set the record ID so the NDEF records map up correctly
                            auxRecord.setRecordId(recordId);
                        } else {
                            remoteRemove.add(auxRecord);
                        }
                        recordIdLen = (byte)recordId.length;
                        auxBaos.write(recordIdLen);
                        auxBaos.write(recordId, 0, recordIdLen);
                    }
                    for (HandoverSelectRecord auxRecord : remoteRemove) {
                        // Drop the auxiliary records that already had an ID
                        auxRecords.remove(auxRecord);
                    }
                } 
                
                carrierData = auxBaos.toByteArray();
                // Written as one length byte because every record here has SR set.
                carrierDataPayloadLen = (byte)carrierData.length;
                
                // Add in the alternative carrier payload
                // MB is set on the first record and ME on the last; SR is set on all of them.
                if (first) {
                    // 0x90 is MB|SR, 0xD0 is MB|ME|SR, 0x10 is SR and 0x50 is ME|SR, each ORed
                    // with TNF 1. One carrier gives 0xD1, and three give 0x91, 0x11, 0x51.
                    tnf = (byte)(NdefRecord.TNF_WELL_KNOWN | ((carrierNum < numCarriers) ? 0x90 : 0xD0));
                } else if (carrierNum < numCarriers) {
                    tnf = (byte)(NdefRecord.TNF_WELL_KNOWN | 0x10);
                } else {
                    tnf = (byte)(NdefRecord.TNF_WELL_KNOWN | 0x50);
                }

                // Write TNF, type length and type
                
                byte[] alternateCarrierRecordType = ("ac").getBytes(Charset.forName("UTF-8"));
                byte typeLen = (byte)alternateCarrierRecordType.length;
                // Order follows the short-record layout: header, type length, payload length,
                // type, payload. There is no ID field because IL is never set.
                baos.write(tnf);
                baos.write(typeLen);

                // Write the length of the AC record payload
                baos.write(carrierDataPayloadLen);
                // Write the AC record type
                for (int i = 0; i < alternateCarrierRecordType.length; i++) {
                    baos.write(alternateCarrierRecordType[i]);
                }
                // Now finally dump out the entire carrier payload
                baos.write(carrierData, 0, carrierDataPayloadLen);

                carrierNum++;
                // Moves past the IDs used by this carrier so the next carrier's ID is new.
                currentRecIdByteVal++;
                first = false;
            }
        }
        payload = baos.toByteArray();

        return payload;
    }

    /**
     * Parse the record into fields.
     * 
     * @return True if the record was parsed successfully.  Parsed fields can then be retrieved.
     */
    @Override
    boolean parseRecord() {
        // Needs both the payload and the message records. Any ac record that fails to parse or
        // resolve aborts the whole parse through FormatException, leaving mRecordParsed false
        // while mAlternativeCarriers keeps the carriers added so far. An empty payload throws on
        // the version read.
        boolean parsed = super.parseRecord();
        if (!parsed) {
            if ((mRecordPayload != null) && (mRecords != null)) {
                mHsVersion = mRecordPayload[0];
                byte[] acPayload = Arrays.copyOfRange(mRecordPayload, 1, mRecordPayload.length);

                NdefMessage acRecords;
                try {
                    // Get the Alternative Carrier records
                    acRecords = new NdefMessage(acPayload);
                    NdefRecord[] acRecs = acRecords.getRecords();
                    mAlternativeCarriers = new ArrayList<IAlternativeCarrierRecord>(acRecs.length);
                    for (NdefRecord acRec : acRecs) {
                        // Each alternative carrier gets an NdefRecord.  Now we need to "grab"
                        // the carrier record and all of the aux records that fit with that
                        // Alternative Carrier record.
                        AlternativeCarrierRecord alternative = new AlternativeCarrierRecord(acRec);
                        if (alternative.parseRecord() && alternative.parseRecords(mRecords)) {
                            mAlternativeCarriers.add(alternative);
                        } else {
                            throw new FormatException("Parsing AC record failed!");
                        }
                    }
                    mDanglingRecords = getDanglingRecords(mRecords);
                    mRecordParsed = true;
                } catch (FormatException ex) {
                    Log.e(TAG, "FirstHandoverSelectRecord: parseRecord(): " +
                            "Could not parse Handover Select AC message: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        return mRecordParsed;
    }

    /**
     * Records without an ID cannot be referenced by an ac record, so they are collected here,
     * except Hs records. Returns an empty list, not null, when records exist but none qualifies.
     */
    private ArrayList<HandoverSelectRecord> getDanglingRecords(NdefRecord[] records) {
        ArrayList<HandoverSelectRecord> danglingRecords = null;

        if (records != null) {
            danglingRecords = new ArrayList<HandoverSelectRecord>();
            for (NdefRecord rec : records) {
                if ((rec.getId() == null) || (rec.getId().length == 0)) {
                    // No ID, so not referenced
                    HandoverSelectRecord hsRecord = getHandoverSelectRecord(rec);
                    // Ignore any Handover Select records because we handled those earlier
                    if (!(hsRecord instanceof FirstHandoverSelectRecord)) {
                        danglingRecords.add(hsRecord);
                    }
                }
            }
        }

        return danglingRecords;
    }

    public int getVersion() {
        return mHsVersion;
    }

    public ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers() {
        return mAlternativeCarriers;
    }

    public ArrayList<HandoverSelectRecord> getDanglingRecords() {
        return mDanglingRecords;
    }
    @Override
    byte getRecordTnf() {
        // This is a well-known type
        return NdefRecord.TNF_WELL_KNOWN;
    }
}
