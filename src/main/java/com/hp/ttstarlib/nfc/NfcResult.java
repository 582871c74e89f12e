package com.hp.ttstarlib.nfc;

import android.nfc.NdefMessage;

import com.hp.ttstarlib.handoverselect.IHandoverSelect;

/**
 * What NfcHandler.parseNewTag found on a tag: the outcome, the NDEF message read (null when there
 * was none) and, on SUCCESS, the handover select parsed from it.
 */
public class NfcResult {

    public enum ParseResult {
        SUCCESS,
        /**
         * The tag carried no NDEF message, or only an empty record.
         */
        FAIL_NO_MESSAGE,
        /**
         * The message is not a handover select.
         */
        FAIL_NOT_HANDOVER_SELECT
    }

    private final ParseResult mParseResult;
    private final NdefMessage mNdefMessage;
    private final IHandoverSelect mHandoverSelect;

    NfcResult(ParseResult parseResult, NdefMessage ndefMessage, IHandoverSelect handoverSelect) {
        mParseResult = parseResult;
        mNdefMessage = ndefMessage;
        mHandoverSelect = handoverSelect;
    }

    public ParseResult getParseResult() {
        return mParseResult;
    }

    /**
     * Its toByteArray() is what the sign-in screen takes as "NFC_MESSAGE_BYTES".
     */
    public NdefMessage getNdefMessage() {
        return mNdefMessage;
    }

    public IHandoverSelect getHandoverSelect() {
        return mHandoverSelect;
    }
}
