package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

/**
 * Abstract class that represents the base of any HandoverSelectRecord structure. Wraps a NDEF record.
 * All the concrete record structures must inherit from it.
 */
public abstract class HandoverSelectRecord {

    /**
     * Starts as the wrapped record's id and may be replaced through setRecordId; stays null when
     * no record is wrapped.
     */
    protected byte[] mRecordId;
    protected NdefRecord mRecord;
    /**
     * Set to true only by subclasses, once they have decoded mRecordPayload.
     */
    protected boolean mRecordParsed = false;
    protected byte[] mRecordPayload;

    /**
     * A null ndefRecord leaves both id and payload unset.
     */
    protected HandoverSelectRecord(NdefRecord ndefRecord) {
        mRecord = ndefRecord;
        if (mRecord != null) {
            mRecordId = mRecord.getId();
        }
    }


    /**
     * Each concrete record reports its own TNF, type and serialized payload; HandoverSelectFactory
     * writes these into new NDEF records.
     */
    abstract byte[] getRecordType();
    abstract byte[] getRecordPayload();
    abstract byte getRecordTnf();


    /**
     * Returns the NDEF record identifier.
     * @return The NDEF record identifier.
     */
    byte[] getRecordId() { return mRecordId; }


    /**
     * Sets the NDEF record identifier.
     * @param id The NDEF record identifier to set.
     */
    void setRecordId(byte[] id) {
        mRecordId = id;
    }


    /**
     * Internal parse method.
     * @return True on success; otherwise, false.
     */
    boolean parseRecord() {
        // This base method never sets mRecordParsed, so it returns false until a subclass marks
        // the record parsed. Subclasses read false as "payload loaded, still to decode".
        if (!mRecordParsed) {
            if (mRecord != null) {
                mRecordPayload = mRecord.getPayload();
            }
        }
        return mRecordParsed;
    }


    /**
     * Creates a handover select record according to the incoming NDEF record.
     * @param ndefRecord The NDEF record to parse to create a new specific record.
     * @return A specific handover select record or null in case of failure.
     */
    protected HandoverSelectRecord getHandoverSelectRecord(NdefRecord ndefRecord) {

        HandoverSelectRecord handoverSelectRecord = null;

        if (ndefRecord != null)
        {
            // An unlisted TNF, or an unlisted type within a listed TNF, gives null rather than a
            // generic record.
            switch (ndefRecord.getTnf()) {
                case NdefRecord.TNF_WELL_KNOWN: //RTD - Record Type Definition
                {
                    // Matching is exact and case-sensitive, and the listed types differ in case,
                    // for example "Hs" against "ac".
                    String recordType = StringUtil.bytesToString(ndefRecord.getType());
                    if (recordType.equals("Hs")) {
                        handoverSelectRecord = new FirstHandoverSelectRecord(ndefRecord);
                    }
                    else if (recordType.equals("Cc")) {
                        handoverSelectRecord = new ConnectedCarrierRecord(ndefRecord);
                    }
                    else if (recordType.equals("ac")) {
                        handoverSelectRecord = new AlternativeCarrierRecord(ndefRecord);
                    }
                    else if (recordType.equals("Ni")) {
                        handoverSelectRecord = new NetworkIdentityRecord(ndefRecord);
                    }
                    else if (recordType.equals("V")) {
                        handoverSelectRecord = new VerbRecord(ndefRecord);
                    }
                    else if (recordType.equals("Di")) {
                        handoverSelectRecord = new DeviceInformationRecord(ndefRecord);
                    }
                    break;
                }
                case NdefRecord.TNF_MIME_MEDIA: //MIME - Multipurpose Internet Mail Extensions
                {
                    String recordType = StringUtil.bytesToString(ndefRecord.getType());
                    if (recordType.equals("application/vnd.hp.netsvc")) {
                        handoverSelectRecord = new HPCurrentNetworkRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.wfa.p2p")) {
                        handoverSelectRecord = new WiFiP2PCarrierConfigurationRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.hp.io.cloud")) {
                        handoverSelectRecord = new HPRegisteredCloudRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.wfa.wsc")) {
                        handoverSelectRecord = new WiFiProtectedSetupConfigurationTokenRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.hp.io.wifi")) {
                        handoverSelectRecord = new HPWiFiAuxiliaryRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.hp.io.device")) {
                        handoverSelectRecord = new HPDeviceAttributesRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.ms-windows.wsd.oob")) {
                        handoverSelectRecord = new MicrosoftWSDPrintingRecord(ndefRecord);
                    }
                    else if (recordType.equals("application/vnd.ms-windows.devicepairing")) {
                        handoverSelectRecord = new MicrosoftWindowsDevicePairingRecord(ndefRecord);
                    }
                    break;
                }
                default:
                    break;
            } //switch
        }
        return handoverSelectRecord;
    }
}
