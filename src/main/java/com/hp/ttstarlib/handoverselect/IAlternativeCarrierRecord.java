/*
 * Pairs one carrier record with the auxiliary records written directly after it.
 */
package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

/**
 * AlternativeCarrier implementation interface.
 */
public interface IAlternativeCarrierRecord {

    CarrierRecord getCarrierRecord();
    ArrayList<HandoverSelectRecord> getAuxiliaryRecords();
}
