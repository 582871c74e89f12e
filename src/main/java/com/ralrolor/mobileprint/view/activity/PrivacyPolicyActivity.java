/*
 * Shows the privacy policy with accept and deny buttons, stores the user's choice as a boolean
 * through Storage and then closes. The buttons found in attachActivityViews get their listeners in
 * initActivityViews, which relies on being called after it.
 */
package com.ralrolor.mobileprint.view.activity;

import android.view.View;
import android.widget.Button;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {

    private Button acceptBtn, denyBtn;
    private Storage storage;

    @Override
    protected int contentViewId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();
        this.acceptBtn = (Button) findViewById(R.id.btnAccept);
        this.denyBtn = (Button) findViewById(R.id.btnDeny);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        this.storage = StorageImpl.getInstance(this);

        this.acceptBtn.setOnClickListener(this);
        this.denyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Accept stores true and deny stores false; the screen finishes after either choice.
        switch (v.getId()) {
            case R.id.btnAccept:
                storage.setPrivacyTermsAccepted(true);
                break;
            case R.id.btnDeny:
                storage.setPrivacyTermsAccepted(false);
                break;
        }
        finish();
    }
}
