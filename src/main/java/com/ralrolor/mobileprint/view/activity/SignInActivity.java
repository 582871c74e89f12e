/*
 * Signs the user in with a user name and password, and lets them request a password reset email.
 * Two layouts share the screen: the forgot-password link hides the sign-in panel and shows the
 * reset form, and back or a successful reset returns to sign-in. Login runs only once the consent
 * checkbox is checked, either directly or through the consent dialog. A successful login stores
 * the token, fetches the user and opens the main user screen. A token that arrives while the
 * activity is paused is held in pendingAuthToken until onResume. The LDAP flag from the launch
 * intent hides the forgot-password link.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordInitRequest;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.net.UnknownHostException;

import okhttp3.ResponseBody;

public class SignInActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys shared by getLaunchIntent and onGetExtras.
     */
    private static final String ORGANIZATION_ID_TAG = "organization_id_tag";
    private static final String ORGANIZATION_LDAP_TAG = "organization_ldap_tag";

    private ConstraintLayout signInLayout;
    private EditText userNameEditText;
    private EditText userPasswordEditText;

    private ConstraintLayout forgotPasswordLayout;
    private EditText forgotEmailEditText;

    private ImageView backBtnImageView;
    private TextView forgotPasswordBtnTextView;

    private CheckBox consentCB;
    private TextView consentInfo;
    /**
     * Set only by the checkbox listener, so it stays false until the box is checked in this
     * activity.
     */
    private boolean hasConsent;
    /**
     * Used for the forgot-password request; login takes the organization from storage instead.
     */
    private int organizationId;

    private Button loginBtn;
    private Button nextBtn;

    private Storage storage;

    private boolean ldapEnabled;

    /**
     * Token received while the activity was paused; it is applied and the user fetched on resume.
     */
    private String pendingAuthToken;

    public static Intent getLaunchIntent(Context from, int id, boolean isLdapEnabled) {
        Intent launchIntent = new Intent(from, SignInActivity.class);
        launchIntent.putExtra(ORGANIZATION_ID_TAG, id);
        launchIntent.putExtra(ORGANIZATION_LDAP_TAG, isLdapEnabled);

        return launchIntent;
    }

    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();

        signInLayout = findViewById(R.id.signInLayout);
        forgotPasswordLayout = findViewById(R.id.forgotPasswordLayout);

        backBtnImageView = findViewById(R.id.backBtnImageView);

        userNameEditText =  findViewById(R.id.userNameEditText);
        userPasswordEditText =  findViewById(R.id.userPasswordEditText);

        forgotEmailEditText = findViewById(R.id.forgotEmailEditText);
        forgotPasswordBtnTextView = findViewById(R.id.forgotPasswordBtnTextView);

        consentCB = findViewById(R.id.consentCheckBox);
        consentInfo = findViewById(R.id.consentInfo);

        loginBtn = findViewById(R.id.loginBtn);
        nextBtn = findViewById(R.id.nextBtn);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        hideActionBar();

        storage = StorageImpl.getInstance(SignInActivity.this);

        backBtnImageView.setOnClickListener(this);
        forgotPasswordBtnTextView.setOnClickListener(this);
        // ldapEnabled must already be read from the extras here, or the link stays visible;
        // INVISIBLE keeps its space in the layout, unlike GONE.
        forgotPasswordBtnTextView.setVisibility(ldapEnabled ? View.INVISIBLE : View.VISIBLE);
        // Each change both updates hasConsent and saves the choice in storage.
        consentCB.setOnCheckedChangeListener((compoundButton, isChecked) -> { hasConsent = isChecked; storage.setAccountConsentAccepted(isChecked); });
        consentInfo.setOnClickListener(this);

        loginBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    protected void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);

        if (extras != null) {
            organizationId = extras.getInt(ORGANIZATION_ID_TAG);

            ldapEnabled = extras.getBoolean(ORGANIZATION_LDAP_TAG);
        }
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_sign_in;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by login's onSuccess while paused; cleared before fetchUser so that a later resume
        // does not fetch again.
        if (pendingAuthToken != null) {
            RepositoryImpl.getInstance(SignInActivity.this).setAuthToken(pendingAuthToken);
            pendingAuthToken = null;
            fetchUser();
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks from any other view fall through the switch and do nothing.
        switch (v.getId()) {

            case R.id.loginBtn:
                login(userNameEditText.getText().toString(), userPasswordEditText.getText().toString());
                break;

            case R.id.nextBtn:
                forgotPassword();
                break;

            case R.id.forgotPasswordBtnTextView:
                signInLayout.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.backBtnImageView:
                onBackPressed();
                break;

            case R.id.consentInfo:
                showConsentDialog();
                break;
        }
    }

    private void login(final String userName, final String userPwd) {
        // Without consent the dialog opens instead; its OK button only checks the box, so the user
        // has to tap login again.
        if (!hasConsent) {
            showConsentDialog();
        } else {
            // Returns only when both fields are empty; if just one is empty, the request is still
            // sent.
            if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(userPwd)) {
                return;
            }

            showProgressDialog(getString(R.string.dialog_authentication));
            RepositoryImpl.getInstance(this).login(userName, userPwd, storage.getUserOrganization(), new RepositoryCallback<String>() {
                @Override
                public void onSuccess(String result) {

                    // If the activity is paused, the token is kept and applied, and the user
                    // fetched, when the activity resumes.
                    if (!isPaused()) {
                        RepositoryImpl.getInstance(SignInActivity.this).setAuthToken(result);
                        fetchUser();
                    } else {
                        // The wait dialog stays up here; fetchUser hides it after onResume applies
                        // the token.
                        pendingAuthToken = result;
                        Log.w("SignInActivity", "SignInActivity. onSuccess: Token was not set");
                    }
                }

                @Override
                public void onError(ErrorResult error) {
                    hideProgressDialog();
                    showMessage(getString(R.string.dialog_login_error_title), getString(R.string.dialog_login_error_message));
                }
            });
        }
    }

    private void fetchUser() {
        RepositoryImpl.getInstance(this).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User result) {
                hideProgressDialog();
                Intent launchIntent = UserMainActivity.getLaunchIntent(SignInActivity.this);
                startActivity(launchIntent);
            }

            @Override
            public void onError(ErrorResult error) {
                hideProgressDialog();
                showMessage(getString(R.string.dialog_login_error_title), error.getMessage());
            }
        });
    }

    private void forgotPassword() {
        String emailText = forgotEmailEditText.getText().toString();

        // Only emptiness is checked; the address format is left to the server.
        if (TextUtils.isEmpty(emailText)) {
            Toast.makeText(SignInActivity.this, R.string.error_empty_email, Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog(getString(R.string.wait));

            // organizationId comes from the launch extras and is 0 if none were given.
            ForgotPasswordInitRequest request = new ForgotPasswordInitRequest(emailText, organizationId);
            RepositoryImpl.getInstance(this).forgotPasswordInit(request, new RepositoryCallback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody result) {
                    hideProgressDialog();
                    // Dismissing the success message returns to the sign-in panel.
                    showMessage(getString(R.string.app_name), getString(R.string.email_send_success), (dialog, which) -> showSignInLayout());
                }

                @Override
                public void onError(ErrorResult error) {
                    hideProgressDialog();

                    // For an unknown host, a toast appears when the device is offline.
                    // Otherwise the error message is shown in a dialog.
                    if (error.getCause() instanceof UnknownHostException) {
                        if (!AppDataUtils.isConnected()) {
                            Toast.makeText(SignInActivity.this, R.string.no_internet_error, Toast.LENGTH_SHORT).show();
                        } else {
                            showMessage(getString(R.string.app_name), error.getMessage());
                        }
                    } else {
                        // Non-empty server error text is shown in a dialog. Null or empty text
                        // falls back to the offline check, which shows the error message when the
                        // device is connected.
                        if (error.getError() != null && error.getError().length() > 0) {
                            showMessage(getString(R.string.app_name), error.getError());
                            return;
                        } else {
                            if (!AppDataUtils.isConnected()) {
                                Toast.makeText(SignInActivity.this, R.string.no_internet_error, Toast.LENGTH_SHORT).show();
                            } else {
                                showMessage(getString(R.string.app_name), error.getMessage());
                            }
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // With the reset panel open, back closes it; only from the sign-in panel does back leave
        // the activity.
        if (forgotPasswordLayout.getVisibility() == View.VISIBLE) {
            showSignInLayout();
        } else {
            super.onBackPressed();
        }
    }

    private void showSignInLayout() {
        signInLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.GONE);
    }

    private void showConsentDialog() {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SignInActivity.this);
            // Inflated with a null parent because the dialog becomes its container through
            // setView.
            View dialogView = getLayoutInflater().inflate(R.layout.account_consent_disclosure_dialog, null);
            builder.setView(dialogView);
        androidx.appcompat.app.AlertDialog dialog = builder.create();

            dialogView.findViewById(R.id.ok_button).setOnClickListener(v -> {
                // The checkbox listener fires only when the state actually changes, and it updates
                // hasConsent and storage.
                consentCB.setChecked(true);
                dialog.dismiss();
            });

            dialogView.findViewById(R.id.cancel_button).setOnClickListener(v -> {
                consentCB.setChecked(false);
                dialog.dismiss();
            });

            dialog.show();
        }
}
