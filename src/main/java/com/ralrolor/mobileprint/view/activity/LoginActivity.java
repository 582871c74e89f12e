/*
 * Offers a sign-in entry and an optional self-registration entry for one organization. A caller
 * builds the intent with getLaunchIntent. onGetExtras copies its three extras into fields.
 * initActivityViews wires the clicks and sets the registration button's visibility from the copied
 * flag, so the extras must be read before the views are initialized. onClick then forwards the
 * organization id, plus the LDAP flag for sign-in, to the next screen.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrolor.mobileprint.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backBtnImageView;
    private LinearLayout signInBtnLayout;
    private LinearLayout registrationBtnLayout;

    /**
     * Extra keys shared by getLaunchIntent and onGetExtras; a key changed in one place stops the
     * value from arriving. The second key carries the self-registration boolean.
     */
    private static final String ORGANIZATION_ID_TAG = "organization_id_tag";
    private static final String ORGANIZATION_REG_TAG = "organization_name_tag";
    private static final String ORGANIZATION_LDAP_TAG = "organization_ldap_tag";

    private int organizationId;
    private boolean allowSelfRegistration;
    private boolean ldapEnabled;

    public static Intent getLaunchIntent(Context callingActivity, int organizationId, boolean showRegistration,boolean ldapEnabled) {
        Intent launchIntent = new Intent(callingActivity, LoginActivity.class);
        launchIntent.putExtra(ORGANIZATION_ID_TAG, organizationId);
        launchIntent.putExtra(ORGANIZATION_REG_TAG, showRegistration);
        launchIntent.putExtra(ORGANIZATION_LDAP_TAG, ldapEnabled);
        return launchIntent;
    }

    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();
        backBtnImageView = findViewById(R.id.backBtnImageView);
        signInBtnLayout = findViewById(R.id.signInBtnLayout);
        registrationBtnLayout = findViewById(R.id.registrationBtnLayout);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        hideActionBar();
        backBtnImageView.setOnClickListener(this);
        signInBtnLayout.setOnClickListener(this);
        registrationBtnLayout.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the hidden button's space in the layout.
        registrationBtnLayout.setVisibility(allowSelfRegistration ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onGetExtras(Bundle extras) {
        super.onGetExtras(extras);
        // Without extras the fields keep their defaults: id 0, registration hidden and LDAP off. A
        // single missing key likewise reads as 0 or false.
        if(extras!= null){
            organizationId = extras.getInt(ORGANIZATION_ID_TAG);
            allowSelfRegistration = extras.getBoolean(ORGANIZATION_REG_TAG);
            ldapEnabled = extras.getBoolean(ORGANIZATION_LDAP_TAG);
        }
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (view.getId()){
            case R.id.backBtnImageView:
                onBackPressed();
                break;
            case R.id.signInBtnLayout:
                // Only sign-in receives the LDAP flag; registration receives just the organization
                // id.
                startActivity(SignInActivity.getLaunchIntent(this, organizationId, ldapEnabled));
                break;
            case R.id.registrationBtnLayout:
                startActivity(RegistrationActivity.getLaunchIntent(this, organizationId));
                break;
        }
    }
}
