/*
 * Builds the privacy terms screen inside a given activity and records the user's acceptance.
 * showTermsOfUse replaces the activity's content and wires deny and accept. Accept calls
 * handleAgreement at once when all four permissions (accounts, phone state, fine and coarse
 * location) are held, or otherwise requests them with request code 1. The activity's own
 * permission-result callback then decides whether to call handleAgreement. handleAgreement stores
 * the acceptance and notification flags, persists them, and finishes the activity with RESULT_OK.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.DisclaimerView;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;

public final class TermsOfUseUtils {
    /**
     * @param activity
     * 		the activity whose content is replaced by the Terms of Use screen
     */
    public static final void showTermsOfUse(final AppCompatActivity activity) {
        // Initialize view
        activity.setContentView(R.layout.privacyterms);

        // Set buttons
        TextView buttonDeny = (TextView) activity.findViewById(R.id.TermsOfUseDenyButton);
        buttonDeny.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Deny only shows the TERMS_OF_USE_DENY message, and its OK handler is empty, so
                // the screen stays open and nothing is saved.
                new UserMessage(UserMessage.MessageCode.TERMS_OF_USE_DENY, activity) {

                    @Override
                    public void onClickOK() {
                    }
                };
            }
        });

        // Make links clickable
        TextView termsOfUseLink = (TextView)activity.findViewById(R.id.TermsOfUseTextLinkMe);
        termsOfUseLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView buttonAccept = (TextView) activity.findViewById(R.id.TermsOfUseAcceptButton);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Every one of the four permissions must already be granted to skip the request.
                if (
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

                ) {
                    handleAgreement(activity);
                } else {
                    // The request order is fine location, coarse location, accounts, phone state,
                    // so a result callback that indexes grantResults must follow it: index 2 is
                    // accounts and index 3 is phone state.
                    ActivityCompat.requestPermissions(activity,  new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.READ_PHONE_STATE}, 1);
                }
            }
        });

        // Load Disclaimer text
        DisclaimerView privacyTerms = (DisclaimerView) activity.findViewById(R.id.PrivacyTermsText);
        String privacyTermsText = activity.getString(R.string.privacy_terms);
        privacyTerms.setText(privacyTermsText);
    }

    public static void handleAgreement(AppCompatActivity activity) {
        Log.d(Constants.LOG_TAG, "TermsOfUseUtils.showTermsOfUse(...).new OnClickListener() {...}:onClick ");

        // Save acceptance of Terms of Use
        ApplicationData application = ApplicationData.getInstance();
        // Both flags are set before the single persist call, so one write of the SETTINGS group
        // saves them together.
        application.getApplicationSettings().setTermsOfUserAccepted(true);
        application.getApplicationSettings().setEnableNotifications(true);
        application.persist(ApplicationData.PersistenceType.SETTINGS);

        // Notify the activity about the terms of use result
        activity.setResult(Activity.RESULT_OK);
        // RESULT_OK is set before finish so that a caller that started this activity for a result
        // receives it.
        activity.finish();
    }
}
