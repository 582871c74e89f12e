package com.ralrolor.eprint.ppl.client.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.hp.ttstarlib.nfc.NfcHandler;

public abstract class AbstractFragmentActivityBase extends AppCompatActivity {

    private final int mContentViewId;
    private static int mDisplayDensityDpi = 0;
    private static int	mDisplayWidth = 0;
    private static int mDisplayHeight = 0;
    private LinearLayout mLlHome;
    protected AlertDialog mBaseActivityNfcAlertDialog;

    protected AbstractFragmentActivityBase(final int contentViewId)
    {
        if (contentViewId <= 0)
        {
            throw new IllegalArgumentException("AbstractFragmentActivityBase needs a content view.");
        }
        mContentViewId = contentViewId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mDisplayDensityDpi == 0 || mDisplayWidth == 0 || mDisplayHeight == 0)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDisplayDensityDpi = metrics.densityDpi;
            mDisplayWidth = metrics.widthPixels;
            mDisplayHeight = metrics.heightPixels;
        }

        setContentView(R.layout.masterlayout);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ((ViewGroup)findViewById(R.id.MasterLayoutContent)).addView(inflater.inflate(mContentViewId, null));

        PowerManager powerMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Constants.LOG_TAG, "AbstractFragmentActivityBase::onResume");
        NfcHandler.enableForegroundDispatch(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcHandler.disableForgroundDispatch(this);
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        handleNfcEvent(intent);
    }

    /**************************************************************************************************
     * Checks incoming intents for NFC data and shows a dialog depending on the HPAC state
     * @param intent intent that may carry an NFC tag
     **************************************************************************************************/
    protected void handleNfcEvent(final Intent intent) {
        if (NfcHandler.getNfcExtraTag(intent) != null) {
            // reset existing dialog if there is one
            if ((mBaseActivityNfcAlertDialog != null) && (mBaseActivityNfcAlertDialog.isShowing())) {
                mBaseActivityNfcAlertDialog.dismiss();
            }
            if (!ApplicationData.getInstance().getApplicationSettings().isHPACEnabled()) {
                showMessageDialog(R.string.hpac, R.string.must_enable_hpac, R.string.enable, HPAC.class);
            } else {
                showMessageDialog(R.string.hpac_tts, R.string.go_to_homescreen, R.string.homescreen, Dashboard.class);
            }
        }
    }

    public void onClickHomeButton() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**************************************************************************************************
     * Configurable message dialog
     *
     * @param titleText Main message to display on dialog
     * @param messageText Message required for alerting user
     * @param buttonText Text for button to take appropriate action message alerts
     * @param targetClass target activity to navigate user to appropriate activity
     **************************************************************************************************/
    protected void showMessageDialog(int titleText, int messageText, int buttonText, final Class<?> targetClass)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(getCenteredMessageDialogView(titleText, messageText, null))
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), targetClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        mBaseActivityNfcAlertDialog = builder.create();
        mBaseActivityNfcAlertDialog.show();
    }

    /**************************************************************************************************
     * Modified message view with centralized message to display on blank screen
     * This method is used to display nfc message
     *
     * @param message a messages to be display to notify user of failure
     *
     * @param title a message to be display to notify user of failure in nfc tag
     * @param imageResource optional image shown in the dialog
     * @return the view to utilize in a message dialog
     **************************************************************************************************/
    protected View getCenteredMessageDialogView(final int title, final int message,Integer imageResource)
    {
        View view = getLayoutInflater().inflate(R.layout.centered_message_dialog, null);
        TextView messageText = (TextView) view.findViewById(R.id.centered_dialog_message);
        messageText.setText(message);

        TextView titleText = (TextView) view.findViewById(R.id.centered_dialog_title);
        titleText.setText(title);

        if(imageResource !=null){
            ImageView image = (ImageView) view.findViewById(R.id.centered_dialog_image);
            image.setImageResource(imageResource);
        }
        return view;
    }
}
