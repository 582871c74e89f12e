/*
 * Collects sign-up details, registers a new user in an organization, then logs that user in and
 * opens the main screen. The organization id arrives in the intent built by getLaunchIntent and is
 * read in onGetExtras. attachActivityViews binds the views and loads sub-organizations into a
 * non-editable spinner, hiding the spinner when the list is empty. Tapping register runs a chain
 * of checks in which the first failure shows a message. If every check passes and consent is
 * given, registration, login and fetchUser run in turn, each starting only from the previous one's
 * success callback.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.RegistrationRequest;
import com.ralrolor.mobileprint.data.network.response.models.SubOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.reginald.editspinner.EditSpinner;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the organization id; getLaunchIntent writes it and onGetExtras reads
     * it.
     */
    private static final String ORGANIZATION_ID_TAG = "organization_id_tag";
    /**
     * Minimum length checked against the trimmed password; the same value is also inserted into
     * the warning text.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    private Button registrationBtn;
    private ImageView backBtnImageView;
    private CheckBox consentCB;
    private TextView consentInfo;

    private EditText emailEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditSpinner suborganizationSpinner;

    private int organizationId;
    /**
     * -1 means no sub-organization was picked. It is sent as-is when the list is empty or no item
     * was clicked or preselected.
     */
    private long subOrganizationId = -1;
    /**
     * Sub-organizations from the last non-empty response. It stays null when none were loaded,
     * which the item-click handler checks for.
     */
    ArrayList<SubOrganization> subOrganizations;
    /**
     * Mirrors the consent checkbox; while it is false, registration stops at the consent dialog.
     */
    private boolean hasConsent;
    private Storage storage;

    /**
     * Builds the intent that onGetExtras later unpacks; start this screen with it so the
     * organization id is present.
     */
    public static Intent getLaunchIntent(Context context, int organizationId) {
        Intent intent = new Intent(context, RegistrationActivity.class);
        intent.putExtra(ORGANIZATION_ID_TAG, organizationId);
        return intent;
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_registration;
    }


    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();
        backBtnImageView = findViewById(R.id.backBtnImageView);
        emailEditText = findViewById(R.id.emailEditText);
        suborganizationSpinner = findViewById(R.id.suborganizationSpinner);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        userNameEditText = findViewById(R.id.userNameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        consentCB = findViewById(R.id.consentCheckBox);
        consentInfo = findViewById(R.id.consentInfo);
        registrationBtn = findViewById(R.id.registrationBtn);

        // Non-editable, so the user can only pick a listed name.
        suborganizationSpinner.setEditable(false);
        setupSubOrganizations();
    }

    private void setupSubOrganizations() {
        // position indexes subOrganizations directly, which works because the adapter is built
        // from the same list in the same order.
        suborganizationSpinner.setOnItemClickListener((parent, view, position, id) -> {
            if (subOrganizations != null && subOrganizations.size() > 0) {
                SubOrganization mSubOrganization = subOrganizations.get(position);
                subOrganizationId = mSubOrganization.getId();
            }
        });


        // The request uses organizationId, and both callbacks hide the progress dialog.
        showProgressDialog(getString(R.string.dialog_suborganization));
        RepositoryImpl.getInstance(this).getSubOrganizations(organizationId, new RepositoryCallback<ArrayList<SubOrganization>>() {
            @Override
            public void onSuccess(ArrayList<SubOrganization> subOrganizations) {
                hideProgressDialog();
                if (subOrganizations.size() > 0) {
                    RegistrationActivity.this.subOrganizations = subOrganizations;
                    suborganizationSpinner.setVisibility(View.VISIBLE);
                    String[] suborganizationNameArray = new String[subOrganizations.size() ];
                    // Fills the name array and returns the index of the default entry, or -1 when
                    // none is flagged.
                    int defaultId = getSubOrganizationNameArray(subOrganizations, suborganizationNameArray);
                    ArrayAdapter adapter = new ArrayAdapter(RegistrationActivity.this,
                            android.R.layout.simple_list_item_1, suborganizationNameArray);
                    suborganizationSpinner.setAdapter(adapter);
                    // Preselects a default entry and stores its id, so the user need not click
                    // when the default is wanted.
                    if (defaultId != -1){
                        suborganizationSpinner.selectItem(defaultId);
                        subOrganizationId = subOrganizations.get(defaultId).getId();
                    }
                } else {
                    // A hidden spinner counts as selected in registration, which lets sign-up
                    // proceed with subOrganizationId still at -1.
                    suborganizationSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
                showMessage(getString(R.string.app_name),
                        errorResult.getError());
            }
        });
    }

    /**
     * Copies each name into the array in list order and remembers the index of the default one. If
     * several are flagged, the last wins: flags on positions 0 and 2 return 2. The loop runs to
     * the array length, so the array must not be longer than the list.
     */
    private int getSubOrganizationNameArray(ArrayList<SubOrganization> subOrganizations, String suborganizationNameArray[]) {
        int defaultId = -1;
        for(int i = 0 ; i < suborganizationNameArray.length; i++){
            SubOrganization mSubOrganization = subOrganizations.get(i);
            suborganizationNameArray[i] = mSubOrganization.getName();
            if(mSubOrganization.isDefault()){
                defaultId = i;
            }
        }

        return defaultId;
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        hideActionBar();
        backBtnImageView.setOnClickListener(this);
        registrationBtn.setOnClickListener(this);
        // Each change updates both the in-memory flag and the stored consent preference. storage
        // is assigned a few lines below, before any user tap can fire this listener.
        consentCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasConsent = isChecked;
            storage.setAccountConsentAccepted(isChecked);

        });
        consentInfo.setOnClickListener(this);
        storage = StorageImpl.getInstance(this);

    }

    @Override
    protected void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);

        // Without extras, organizationId keeps its default of 0.
        if (extras != null) {
            organizationId = extras.getInt(ORGANIZATION_ID_TAG);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.backBtnImageView:
                onBackPressed();
                break;
            case R.id.registrationBtn:
                registration();
                break;

            case R.id.consentInfo:
                showConsentDialog();
                break;

        }
    }

    private void registration() {
        // Email, password and confirmation are trimmed, so the whitespace checks below only catch
        // spaces inside them. The first name, last name and user name are not trimmed.
        final String email = emailEditText.getText().toString().trim();
        final String firstName = firstNameEditText.getText().toString();
        final String lastName = lastNameEditText.getText().toString();
        final String userName = userNameEditText.getText().toString();
        final String password = passwordEditText.getText().toString().trim();
        final String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        // Passes when the spinner is hidden (no sub-organizations) or shows non-empty text.
        boolean isSubOrganizationSelected = View.GONE == suborganizationSpinner.getVisibility() ||
                !TextUtils.isEmpty(suborganizationSpinner.getText().toString().trim());

        // The checks run in this order and only the first failure is reported. For example, a
        // valid email with a five-character password gets the minimum-length warning even if the
        // confirmation also differs.
        if (!isValidEmail(email)) {
            showMessage(getString(R.string.level_error), getString(R.string.wrong_email));
        } else if (!isSubOrganizationSelected) {
            showMessage(getString(R.string.level_error), getString(R.string.wrong_suborganization));
        } else if (email.contains(" ")) {
            showMessage(getString(R.string.warning), getString(R.string.email_with_whitespaces));
        } else if (userName.contains(" ")) {
            showMessage(getString(R.string.warning), getString(R.string.username_with_whitespaces));
        } else if (password.contains(" ")) {
            showMessage(getString(R.string.warning), getString(R.string.password_with_whitespaces));
        } else if (password.length() < PASSWORD_MIN_LENGTH) {
            showMessage(getString(R.string.warning), String.format(getString(R.string.password_min_length_fmt), PASSWORD_MIN_LENGTH));
        } else if (!password.equals(confirmPassword)) {
            showMessage(getString(R.string.level_error), getString(R.string.wrong_password_confirmation));
        } else if (TextUtils.isEmpty(firstName)) {
            showMessage(getString(R.string.warning), getString(R.string.empty_first_name));
        } else if (TextUtils.isEmpty(lastName)) {
            showMessage(getString(R.string.warning), getString(R.string.empty_last_name));
        } else if (TextUtils.isEmpty(userName)) {
            showMessage(getString(R.string.warning), getString(R.string.empty_user_name));
        } else if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.warning), getString(R.string.empty_password));
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showMessage(getString(R.string.warning), getString(R.string.empty_confirm_password));
        } else if (!hasConsent) {
            // Shows the consent dialog instead of submitting. Accepting it only ticks the
            // checkbox, so the user has to tap register again.
            showConsentDialog();
        } else {
            userRegistration(email, firstName, lastName, userName, password);
        }
    }

    public boolean isValidEmail(CharSequence target) {
        // Empty or null input fails before the platform email pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void userRegistration(final String email, final String firstName, final String lastName, final String userName, final String password) {
        // Sends subOrganizationId as -1 when no sub-organization was chosen.
        RegistrationRequest request = new RegistrationRequest(email, firstName, lastName, userName, password,
                organizationId, subOrganizationId
        );

        showProgressDialog(getString(R.string.dialog_authentication));
        RepositoryImpl.getInstance(this).registration(request, new RepositoryCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody t) {
                hideProgressDialog();
                // Logs in with the same user name and password that were just registered.
                login(userName, password);
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
                showMessage(getString(R.string.app_name),
                        errorResult.getError());
            }
        });
    }

    private void login(String userName, String password) {
        // Passes when either field is non-empty; when called from registration, both are already
        // known to be non-empty.
        if (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(password)) {
            showProgressDialog(getString(R.string.dialog_authentication));
            // Logs in against the organization saved in storage, not the organizationId from the
            // intent.
            RepositoryImpl.getInstance(this).login(userName, password, storage.getUserOrganization(), new RepositoryCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    // Saves the token before fetchUser runs. The progress dialog is left up here,
                    // and fetchUser hides it in both of its callbacks, so one dialog spans both
                    // requests.
                    RepositoryImpl.getInstance(RegistrationActivity.this).setAuthToken(token);
                    fetchUser();
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressDialog();
                    showMessage(getString(R.string.dialog_login_error_title),
                            getString(R.string.dialog_login_error_message));
                }
            });
        }
    }

    private void fetchUser() {
        RepositoryImpl.getInstance(this).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User user) {
                hideProgressDialog();
                // The fetched user object is not used here; success only opens the main screen,
                // and this screen is not finished.
                startActivity(UserMainActivity.getLaunchIntent(RegistrationActivity.this));
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
                showMessage(getString(R.string.dialog_login_error_title), errorResult.getMessage());
            }
        });
    }

    /**
     * Builds the dialog from a layout that has its own buttons. OK ticks the checkbox and Cancel
     * unticks it, and each change runs the checkbox listener, which updates hasConsent and
     * storage.
     */
    private void showConsentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.account_consent_disclosure_dialog, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            consentCB.setChecked(true);
            dialog.dismiss();
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> {
            consentCB.setChecked(false);
            dialog.dismiss();
        });
        dialog.show();
    }

}
