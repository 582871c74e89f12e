/*
 * Shows a splash screen with a tinted progress bar, then routes the user. On each resume it sets
 * the repository base URL, using the stored value or a default. After SPLASH_DELAY it opens the
 * main user screen if an auth token is stored, or the organization screen if not.
 */
package com.ralrolor.mobileprint.view.activity;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.RepositoryImpl;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds, two seconds here.
     */
    private static final int SPLASH_DELAY = 2000;

    private ProgressBar progressBar;

    @Override
    protected void attachActivityViews() {
        super.attachActivityViews();

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        hideActionBar();
        // Starts crash reporting with Crashlytics through Fabric.
        Fabric.with(this, new Crashlytics());

        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources()
                        .getColor(R.color.colorProgressBar), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The base URL is set before routing so that the next screen's requests already have it.
        setupServerBaseUrl();
        startLoginOrUserScreen();
    }

    private void setupServerBaseUrl() {

        String baseUrl = RepositoryImpl.getInstance(this).getBaseUrl();

        // A stored base URL is kept; with none, the production portal default is set.
        if (baseUrl != null) {
            RepositoryImpl.getInstance(this).setBaseUrl(baseUrl);
        } else {
            RepositoryImpl.getInstance(this).setBaseUrl("https://prod.printservice.example/portal/");
        }
    }

    private void startLoginOrUserScreen() {
        // Runs on each resume and this activity is not finished, so coming back to it schedules
        // the route again.
        new Handler().postDelayed(() -> {
            if (!TextUtils.isEmpty(RepositoryImpl.getInstance(getApplicationContext()).getAuthToken())) {
                startActivity(UserMainActivity.getLaunchIntent(SplashActivity.this));
            } else {
                startActivity(OrganizationActivity.getLaunchIntent(SplashActivity.this));
            }

        }, SPLASH_DELAY);
    }

}
