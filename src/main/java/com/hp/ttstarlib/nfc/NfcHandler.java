package com.hp.ttstarlib.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.hp.ttstarlib.handoverselect.IHandoverSelect;
import com.hp.ttstarlib.handoverselect.IHandoverSelectFactory;

/**
 * Reads tags for the screen in front: foreground dispatch, the tag of an intent, parsing its
 * handover select, and the state of the device's NFC.
 */
public class NfcHandler {

    public enum NfcStatus {
        nfc_not_available,
        nfc_disabled,
        nfc_enabled
    }

    /**
     * Sends every tag seen while the activity is in front back to it through onNewIntent. Call
     * from onResume; does nothing on a device without NFC.
     */
    public static void enableForegroundDispatch(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system adds the tag extras to this intent, so it must stay mutable.
            int flags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
            nfcAdapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null);
        }
    }

    /**
     * Call from onPause.
     */
    public static void disableForgroundDispatch(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * The tag an NFC intent carries, or null for any other intent.
     */
    public static Tag getNfcExtraTag(Intent intent) {
        return (intent != null) ? (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) : null;
    }

    /**
     * Takes the first NDEF message of the intent, or else the one cached on its tag, and parses it
     * as a handover select.
     */
    public static NfcResult parseNewTag(IHandoverSelectFactory handoverSelectFactory, Intent intent) {
        NdefMessage message = null;
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null && messages.length > 0) {
            message = (NdefMessage) messages[0];
        } else {
            Tag tag = getNfcExtraTag(intent);
            Ndef ndef = (tag != null) ? Ndef.get(tag) : null;
            if (ndef != null) {
                message = ndef.getCachedNdefMessage();
            }
        }

        if (message == null || message.getRecords()[0].getTnf() == NdefRecord.TNF_EMPTY) {
            return new NfcResult(NfcResult.ParseResult.FAIL_NO_MESSAGE, message, null);
        }
        IHandoverSelect handoverSelect = handoverSelectFactory.parseMessage(message);
        if (handoverSelect == null) {
            return new NfcResult(NfcResult.ParseResult.FAIL_NOT_HANDOVER_SELECT, message, null);
        }
        return new NfcResult(NfcResult.ParseResult.SUCCESS, message, handoverSelect);
    }

    public static NfcStatus checkNfcStatus(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            return NfcStatus.nfc_not_available;
        }
        return nfcAdapter.isEnabled() ? NfcStatus.nfc_enabled : NfcStatus.nfc_disabled;
    }

    /**
     * Opens the system screen where the user turns NFC on.
     */
    public static Intent getIntentToLaunchNfcSettings() {
        return new Intent(Settings.ACTION_NFC_SETTINGS);
    }
}
