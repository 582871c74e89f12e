/*
 * Collects the user's organization code, checks it with the server, and then opens a login screen.
 * During setup the field is filled from the stored organization. If nothing is stored, it is
 * filled with the name of the nearest organization found from the device location, and a
 * disclosure dialog asks for location permission first when it is not yet granted. Pressing next
 * rejects codes that contain a space, then looks the code up. On success it saves the code and
 * opens either the SSO login or the regular login, depending on whether the organization uses an
 * identity server.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.OrganizationDomainResponse;
import com.ralrolor.mobileprint.data.network.response.models.nearest.NearestOrganisation;
import com.ralrolor.mobileprint.data.network.response.models.nearest.SimpleLatLon;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

public class OrganizationActivity extends BaseActivity implements View.OnClickListener {

    private EditText organizationEditText;
    private Button nextBtn;
    private TextView tvQuestionMark;
    /**
     * Source of the saved organization; assigned in initActivityViews before setOrganization reads
     * it, so it must not be used earlier.
     */
    private Storage storage;

    public static Intent getLaunchIntent(Context mActivity) {
        return new Intent(mActivity, OrganizationActivity.class);
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_organization;
    }

    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();
        // The views bound here are dereferenced in initActivityViews and onClick, so they stay
        // null until this method has run.
        organizationEditText = findViewById(R.id.organizationEditText);
        tvQuestionMark = findViewById(R.id.tv_question_mark);
        nextBtn = findViewById(R.id.nextBtn);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        hideActionBar();
        storage = StorageImpl.getInstance(this);
        nextBtn.setOnClickListener(this);
        tvQuestionMark.setOnClickListener(this);
        // Runs last in setup because it needs storage and the listeners to be in place.
        setOrganization();
    }

    private void setOrganization() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank stored value both fall
        // through to the location lookup.
        String organization = storage.getUserOrganization();
        if (!TextUtils.isEmpty(organization)) {
            organizationEditText.setText(organization);
        } else {
            findNearestPrinterLocation();
        }

    }

    /**
     * Shows an explanation before the system permission prompt; Cancel only dismisses, so the
     * field stays empty and no lookup happens.
     */
    private void showLocationDisclosureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layoutView = getLayoutInflater().inflate(R.layout.location_permission_disclosure_dialog, null);
        builder.setView(layoutView);
        final AlertDialog dialog = builder.create();
        View okButton = layoutView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            requestLocationPermissions();
            dialog.dismiss();
        });
        View cancelButton = layoutView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    private void findNearestPrinterLocation() {
        // The progress dialog opened here is hidden on every exit below: null location, success,
        // error, and no permission.
        showProgressDialog(getString(R.string.finding_nearst_org));
        if (locationPermissionsGranted) {
            Location location = getCurrentLocation();
            // With no location fix the lookup is silently abandoned, leaving the field for manual
            // entry.
            if (location == null) {
                hideProgressDialog();
                return;
            }
            SimpleLatLon simpleLatLon = new SimpleLatLon(location.getLatitude(), location.getLongitude());
            RepositoryImpl.getInstance(this).getNearestOrganizations(simpleLatLon, new RepositoryCallback<NearestOrganisation>() {
                @Override
                public void onSuccess(NearestOrganisation response) {
                    hideProgressDialog();
                    // An empty nearest name leaves the field untouched instead of clearing it.
                    if (!TextUtils.isEmpty(response.getName())) {
                        organizationEditText.setText(response.getName());
                    }
                }

                @Override
                public void onError(ErrorResult errorResult) {
                    hideProgressDialog();
                }
            });
        } else {
            // The progress dialog is hidden before the disclosure dialog so the two are not
            // stacked.
            hideProgressDialog();
            showLocationDisclosureDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checked after the super call, so whatever the base class does with the result comes
        // first; if the flag is still false nothing happens, so a denial does not reopen the
        // disclosure dialog.
        if (locationPermissionsGranted) {
            findNearestPrinterLocation();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextBtn:
                hideSoftKeyboard(v);
                checkOrganization();
                break;
            case R.id.tv_question_mark:
                showMessage(getString(R.string.help_dialog_title), getString(R.string.help_dialog));
                break;
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void checkOrganization() {
        final String organization = organizationEditText.getText().toString();
        // Only the space character is rejected, so "my org" triggers the warning while an empty
        // field is still sent to the server.
        if (organization.contains(" ")) {
            showMessage(getString(R.string.warning), getString(R.string.organization_with_whitespaces));
            return;
        }
        showProgressDialog(getResources().getString(R.string.wait));
        RepositoryImpl.getInstance(this).getOrganizationDomainResponse(organization, new RepositoryCallback<OrganizationDomainResponse>() {
            @Override
            public void onSuccess(OrganizationDomainResponse response) {
                hideProgressDialog();
                // The typed code is saved, not the server's organization name, so the next launch
                // pre-fills exactly what the user entered.
                storage.setUserOrganization(organization);
                boolean useSpecialUI = false;
                // The special-UI flag is set only for two specific organization names, compared
                // case-insensitively.
                if(response.getOrganizationName().equalsIgnoreCase("Germanna") || response.getOrganizationName().equalsIgnoreCase("FHDA")) {useSpecialUI= true;}
                // Both login screens receive the same id, self-registration flag and UI flag; this
                // activity is not finished, so Back returns here.
                if (response.getUseIdentityServer() == true) {
                    startActivity(SSOLoginActivity.getLaunchIntent(OrganizationActivity.this, response.getOrganizationId(),response.getAllowSelfRegistration(), useSpecialUI));
                } else {
                    startActivity(LoginActivity.getLaunchIntent(OrganizationActivity.this, response.getOrganizationId(),response.getAllowSelfRegistration(),useSpecialUI));
                }
            }

            @Override
            public void onError(ErrorResult errorResult) {
                hideProgressDialog();
                // Any lookup failure is reported as a wrong organization, whatever the error
                // result contains.
                showMessage(getString(R.string.dialog_organization), getString(R.string.wrong_organization));
            }
        });
    }
}
