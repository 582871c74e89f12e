/*
 * Converts between NDEF messages and handover select trees; HandoverSelectFactory's parseMessage
 * returns null on a null message or a failed first-record parse.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefMessage;

import java.util.ArrayList;

/**
 * HandoverSelectFactory implementation interface.
 */
public interface IHandoverSelectFactory {
    IHandoverSelect parseMessage(NdefMessage ndefMessage);
    NdefMessage createMessage(ArrayList<IAlternativeCarrierRecord> alternativeCarrierRecords,
                              ArrayList<HandoverSelectRecord> danglingRecords);
    <T extends HandoverSelectRecord> T createRecord(Class<T> T);
    /**
     * Returns null when carrierRecord is null.
     */
    AlternativeCarrierRecord createAcRecord(CarrierRecord carrierRecord, ArrayList<HandoverSelectRecord> auxiliaryRecords);
}
