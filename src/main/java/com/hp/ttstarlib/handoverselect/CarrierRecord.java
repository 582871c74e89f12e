package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

/**
 * The CarrierRecord class is the base class for all carrier records
 * in a handover message.
 *
 */
public abstract class CarrierRecord extends HandoverSelectRecord {
    /**
     * -1 marks the state as never set. Any negative value, including one set later, reads back as
     * 1.
     */
    private byte mCarrierPowerState = -1;

    protected CarrierRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    /**
     * @return the cached carrier power state, or ACTIVE if no state.
     */
    byte getCarrierPowerState() {
        return (mCarrierPowerState < 0) ? (byte) 1 : mCarrierPowerState;
    }

    /**
     * Used by the AlternativeCarrierRecord class to set the carrier power
     * state specified in an Alternative Carrier Descriptor.
     * @param state power state indication
     */
    void setCarrierPowerState(byte state) {
        mCarrierPowerState = state;
    }
}
