package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.ttstarlib.handoverselect.HandoverSelectFactory;
import com.hp.ttstarlib.nfc.NfcHandler;
import com.hp.ttstarlib.nfc.NfcResult;

public abstract class AbstractNfcActivityBase extends ActivityBase {

    AlertDialog mDashboardNFCAlertDialog;
    HandoverSelectFactory mHandoverSelectFactory;

    public AbstractNfcActivityBase(int layoutFile, boolean fragment) {
        super(layoutFile, fragment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mHandoverSelectFactory = new HandoverSelectFactory();
    }

    /************************************************************************************************
     * checks incoming intents for NFC data and respond appropriately
     * Incorrect HPAC state, Wrong Tag, and so forth
     *
     * @param intent data being passed from Tag
     ***********************************************************************************************/
    @Override
    protected void handleNfcEvent(final Intent intent) {

        ApplicationSettings settings = ApplicationData.getInstance().getApplicationSettings();

        // send to base class if HPAC is not enabled
        if ((settings != null) && (!settings.isHPACEnabled())) {
            super.handleNfcEvent(intent);
        } else {
            // HPAC is enabled, so proceed with tag parsing

            if (NfcHandler.getNfcExtraTag(intent) != null) {
                // reset existing dialog if there is one
                if ((mDashboardNFCAlertDialog != null) && (mDashboardNFCAlertDialog.isShowing())) {
                    mDashboardNFCAlertDialog.dismiss();
                }
                //Parse NFC Tag
                NfcResult nfcResult = NfcHandler.parseNewTag(mHandoverSelectFactory, intent);
                switch (nfcResult.getParseResult()) {
                    case SUCCESS:
                        onNfcTagParseSuccess(nfcResult);
                        break;
                    case FAIL_NO_MESSAGE:
                        showMessageDialog(R.string.oops, R.string.nfc_tag_issue,null);
                        break;
                    default:
                        showMessageDialog(R.string.invalid_nfc, R.string.try_again_admin, null);
                        break;

                }
            }
        }
    }

    /**************************************************************************************************
     * sub classes are responsible for detecting the appropriate input after a successful NFC tag parse
     * @param nfcResult results returned after parsing intent for NFC tag
     **************************************************************************************************/
    protected abstract void onNfcTagParseSuccess(NfcResult nfcResult);

    /**************************************************************************************************
     * Modified message view with centralized message to display on blank screen
     * This method is used to display nfc message
     * @param resMessage a messages to be display to notify user of failure
     * @param title a title to notify user of failure in nfc tag
     * @param imageRes optional image shown in the dialog
     **************************************************************************************************/
    protected void showMessageDialog(int title, Integer resMessage,Integer imageRes)
    {

        View view = getCenteredMessageDialogView(title, resMessage,imageRes);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view).setPositiveButton(R.string.ok, null);

        mDashboardNFCAlertDialog = builder.create();
        mDashboardNFCAlertDialog.show();
    }
}
