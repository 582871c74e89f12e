package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Concrete implementation of a handover select factory.
 * Parses NDEF messages and creates the corresponding
 * handover select structure composed of all the inherent records.
 * Also, creates records and NDEF messages starting from
 * the corresponding record structures
 */
public class HandoverSelectFactory implements IHandoverSelectFactory {

    final String TAG = getClass().getName();
    /**
     * Shared zero-length array used wherever a written record has no type, id or payload.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};


    /**
     * Parses a NDEF message generating the handover select object and all its inherent records.
     * @param message The NDEF message to parse.
     * @return A handover select object or null in case of failure.
     */
    @Override
    public IHandoverSelect parseMessage(NdefMessage message) {

        IHandoverSelect handoverSelect = null;

        if (message != null) {
            // The first record is taken as the Hs root; it is also given the whole record array so
            // it can resolve the records that follow it.
            NdefRecord[] records = message.getRecords();
            HandoverSelectRecord record = new FirstHandoverSelectRecord(records[0], records);
            // A failed parse or a null carrier list both give null, never a partly filled handover
            // select.
            if (record.parseRecord()) {
                ArrayList<IAlternativeCarrierRecord> alternativeCarriers = ((FirstHandoverSelectRecord)record).getAlternativeCarriers();
                if (alternativeCarriers != null) {
                    handoverSelect =
                    new HandoverSelect(
                            alternativeCarriers,
                            ((FirstHandoverSelectRecord)record).getDanglingRecords());
                }
            }
        }
        return handoverSelect;
    }


    /**
     * Creates a NDEF message from the corresponding records structure.
     * @param alternativeCarriers The alternative carrier record structures to wrap in the first handover select record.
     * @param danglingRecords The multiple handover select record structures to wrap in the first handover select record.
     * @return A NDEF message.
     */
    @Override
    public NdefMessage createMessage(
            ArrayList<IAlternativeCarrierRecord> alternativeCarriers,
            ArrayList<HandoverSelectRecord> danglingRecords) {

        ArrayList<NdefRecord> ndefRecords = new ArrayList<NdefRecord>();

        // First Handover Select Record
        FirstHandoverSelectRecord  firstHandoverSelectRecord = new FirstHandoverSelectRecord(alternativeCarriers, danglingRecords);
        // The Hs record always comes first in the written message and carries no id.
        byte[] recordPayload = firstHandoverSelectRecord.getRecordPayload();

        ndefRecords.add(new NdefRecord(
                (short)firstHandoverSelectRecord.getRecordTnf(),
                firstHandoverSelectRecord.getRecordType(),
                EMPTY_BYTE_ARRAY,
                recordPayload));

        // Alternative Carriers Records
        if (alternativeCarriers != null && alternativeCarriers.size() > 0) {
            // Each carrier record is followed directly by its own auxiliary records, so every
            // alternative carrier branch stays together in the message.
            for (IAlternativeCarrierRecord alternativeCarrierRecord : alternativeCarriers) {

                // Null type, id or payload parts are written as empty arrays.
                byte[] recordId = alternativeCarrierRecord.getCarrierRecord().getRecordId();
                byte[] recordType = alternativeCarrierRecord.getCarrierRecord().getRecordType();
                byte[] payloadBytes = alternativeCarrierRecord.getCarrierRecord().getRecordPayload();

                ndefRecords.add(new NdefRecord(
                        (short)alternativeCarrierRecord.getCarrierRecord().getRecordTnf(),
                        recordType == null ? EMPTY_BYTE_ARRAY : recordType,
                        recordId == null ? EMPTY_BYTE_ARRAY : recordId,
                        payloadBytes == null ? EMPTY_BYTE_ARRAY : payloadBytes));

                // Auxiliary Records
                if (alternativeCarrierRecord.getAuxiliaryRecords() != null) {
                    for (HandoverSelectRecord auxiliaryRecord : alternativeCarrierRecord.getAuxiliaryRecords()) {
                        byte[] auxiliaryRecordType = auxiliaryRecord.getRecordType();
                        byte[] auxiliaryRecordId = auxiliaryRecord.getRecordId();
                        byte[] auxiliaryPayload = auxiliaryRecord.getRecordPayload();

                        ndefRecords.add(new NdefRecord(
                                (short)auxiliaryRecord.getRecordTnf(),
                                (auxiliaryRecordType == null ? EMPTY_BYTE_ARRAY : auxiliaryRecordType),
                                (auxiliaryRecordId == null ? EMPTY_BYTE_ARRAY : auxiliaryRecordId),
                                (auxiliaryPayload == null ? EMPTY_BYTE_ARRAY : auxiliaryPayload)));
                    }
                }
            }
        }

        // Dangling records.
        if (danglingRecords != null && danglingRecords.size() > 0) {
            // Dangling records go last, after every alternative carrier branch.
            for (HandoverSelectRecord danglingRecord : danglingRecords) {
                ndefRecords.add(new NdefRecord(
                        (short)danglingRecord.getRecordTnf(),
                        danglingRecord.getRecordType(),
                        danglingRecord.getRecordId(),
                        danglingRecord.getRecordPayload()));
            }
        }

        NdefRecord[] records = new NdefRecord[ndefRecords.size()];
        ndefRecords.toArray(records);

        return new NdefMessage(records);
    }


    /**
     * Creates a specific record.
     * @param T The record class to create.
     * @return A record object or null in case of failure.
     */
    @Override
    public <T extends HandoverSelectRecord> T createRecord(Class<T> T) {

        T record = null;
        // A null class gives null without creating anything.
        if (T != null) {

            // The new record starts from an empty-TNF NDEF record with no type, id or payload.
            NdefRecord ndefRecord =
                    new NdefRecord(
                        NdefRecord.TNF_EMPTY,
                        EMPTY_BYTE_ARRAY,
                        EMPTY_BYTE_ARRAY,
                        EMPTY_BYTE_ARRAY);


            try {
                // The class must declare a constructor taking one NdefRecord, as the record
                // classes here do. Any reflection failure below is logged and the method returns
                // null.
                record = T.getDeclaredConstructor(NdefRecord.class).newInstance(ndefRecord);
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "NoSuchMethodException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return record;
    }


    /**
     * Creates an alternative carrier record with a carrier record inherent structure. An
     * alternative carrier record can own multiple auxiliary records.
     * @param carrierRecord The carrier record to include to the leaf of the alternative carrier tree record.
     * @param auxiliaryRecords  The auxiliary record array to include in the alternative carrier tree record.
     * @return An alternative carrier record object or null in case of failure.
     */
    @Override
    public AlternativeCarrierRecord createAcRecord(
            CarrierRecord carrierRecord,
            ArrayList<HandoverSelectRecord> auxiliaryRecords) {

        AlternativeCarrierRecord alternativeCarrierRecord = null;

        // A null carrier gives null; a null auxiliary list is passed on as is.
        if (carrierRecord != null) {
            alternativeCarrierRecord = new AlternativeCarrierRecord(carrierRecord, auxiliaryRecords);
        }
        return alternativeCarrierRecord;
    }
}
