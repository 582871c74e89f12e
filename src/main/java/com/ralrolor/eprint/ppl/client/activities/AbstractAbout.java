/*
 * Activity for the about screen. onCreate sets the version label and attaches click listeners to
 * the main layout and three text views. A tap on the layout closes the screen; a tap on a text
 * view passes an action code to executeAction, which calls a private handler. The handlers open
 * the License or TermsOfUseAbout screen, start the rating flow, or build a support email intent
 * whose subject comes from the overridable getEmailSubject.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.AbstractRateMessageBuilder;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

public class AbstractAbout extends ActivityBase {

    /**
     * Action codes for executeAction; a switch can use them as case labels because they are final
     * ints with constant initializers.
     */
    private final int ACTION_CONTACT_SUPPORT = 0;
    private final int ACTION_LEGAL_INFORMATION = 1;
    private final int ACTION_TERMS_OF_USE = 2;
    private final int ACTION_RATE = 3;

    public AbstractAbout() {
        super(R.layout.about, false);
    }

    /**
     * Sets up the version text and the click handlers of the about screen.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // When the base class has already finished the activity, the views are left unset.
        if (isFinishing()) {
            return;
        }

        TextView versionTextView = (TextView) findViewById(R.id.about_version);
        // The version name and build string are joined with a dot; for example, "2.3" and "117"
        // give the version label followed by " 2.3.117".
        versionTextView.setText(getString(R.string.version) + " " + getVersionNumber() + "."
                + getBuildNumber());

        LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_mainlayout);
        // Any tap on the main layout that no child view consumes closes the screen.
        aboutLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView legalTextView = (TextView) findViewById(R.id.legal_information);
        legalTextView.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                executeAction(ACTION_LEGAL_INFORMATION);
            }
        });

        TextView termsOfUseTextView = (TextView) findViewById(R.id.terms_of_use);
        termsOfUseTextView.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                executeAction(ACTION_TERMS_OF_USE);
            }
        });

        TextView rateApp = (TextView) findViewById(R.id.rate_app);
        // rate_title is a format string, and the app's notification name fills its placeholder.
        rateApp.setText(String.format(getResources().getString(R.string.rate_title), getResources().getString(R.string.app_name_notification)));
        rateApp.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                executeAction(ACTION_RATE);
            }
        });
    }


    /**
     * Execute action according to relevant action code
     *
     * @param action code of the action to execute
     */
    private void executeAction(int action) {
        switch (action) {
            case ACTION_CONTACT_SUPPORT:
                contactSupport();
                break;
            case ACTION_LEGAL_INFORMATION:
                showLegalInformation();
                break;
            case ACTION_TERMS_OF_USE:
                showTermsOfUse();
                break;
            case ACTION_RATE:
                rateThisApp();
                break;
            default:
                // An unknown code is only logged; nothing is shown to the user.
                Log.e(Constants.LOG_TAG, "AbstractAbout:executeAction action not found ");
        }
    }

    /**
     * Send email to the support team
     */
    private void contactSupport() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The send intent opens in a new task instead of the about screen's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_EMAIL expects an array of addresses, so the single support address is wrapped in
        // an array.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{getResources().getString(R.string.about_support_email_address)});

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject());

        // The body carries only the version name, without the build number; for example, "<support
        // text> 2.3" followed by a newline.
        String emailText = getResources().getString(
                R.string.about_support_email_text)
                + " "
                + getVersionNumber()
                + "\n";

        intent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app that handles ACTION_SEND, startActivity throws, and a short toast is
            // shown in place of a crash.
            Toast.makeText(AbstractAbout.this, "There are no email applications installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subclasses can override this method to change the support email subject.
     */
    protected String getEmailSubject() {
        return getResources().getString(R.string.about_support_email_subject);
    }

    /**
     * Show the legal information screen
     */
    private void showLegalInformation() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), License.class);
        startActivity(intent);
    }

    /**
     * Show the terms of use screen.
     */
    private void showTermsOfUse() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), TermsOfUseAbout.class);
        startActivity(intent);
    }

    /**
     * Let the user rate the application
     */
    private void rateThisApp() {
        AbstractRateMessageBuilder.rateThisApp(getApplicationContext());
    }

    /**
     * Returns the version number based on what is saved in the manifest.
     *
     * @return the version name, or "?" if it cannot be read
     */
    private String getVersionNumber() {
        String version;

        try {
            // Reads versionName from the installed package info; any exception, such as a missing
            // package, makes the result "?".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "About::getVersionNumber() - Version not found", e);
            version = "?";
        }

        return version;
    }

    /**
     * Returns the build number based on what is saved in the resources file.
     *
     * @return the build number
     */
    private String getBuildNumber() {
        // The build number comes from a string resource, not from the manifest.
        return getString(R.string.svn_build_version);
    }
}
