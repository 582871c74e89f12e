/*
 * Hosts four pages in a view pager that cannot be swiped and is driven by a bottom navigation bar,
 * whose listener maps menu ids to page indexes 0 to 3. The adapter's registered fragments are
 * looked up by index to pass back presses to the visible page and to refresh pending jobs after a
 * print. OAuth callback intents with the comprimadeskoauth scheme have their URI string stored in
 * oauthgoogle. When the callback arrives through onNewIntent and reports success, it is also
 * passed to the shared network manager for the provider named in the URL.
 */
package com.ralrolor.mobileprint.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.BottomNavigationViewHelper;
import com.ralrolor.mobileprint.view.adapter.MainPagerAdapter;
import com.ralrolor.mobileprint.view.custom.NonSwipeableViewPager;
import com.ralrolor.mobileprint.view.fragments.BaseFragment;
import com.ralrolor.mobileprint.view.fragments.JobsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.PrimadeskNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.Provider;

public class UserMainActivity extends BaseActivity {

    private NonSwipeableViewPager viewPager;
    private String oauthgoogle;
    private MainPagerAdapter adapter;
    private BottomNavigationView navigationBottomBar;
    public static boolean getSuccessAuth=false;

    /**
     * Returning true lets the bar show the tapped item as selected; any other id returns false, so
     * the selection stays unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = (MenuItem item) -> {
        switch (item.getItemId()) {
            case R.id.navigation_jobs:
                viewPager.setCurrentItem(0);
                return true;
            case R.id.navigation_add_files:
                viewPager.setCurrentItem(1);
                return true;
            case R.id.navigation_locations:
                viewPager.setCurrentItem(2);
                return true;
            case R.id.navigation_me:
                viewPager.setCurrentItem(3);
                return true;
        }
        return false;
    };

    public static Intent getLaunchIntent(Context context) {
        // CLEAR_TASK together with NEW_TASK clears any existing task first, so this activity
        // becomes the root of a fresh task.
        Intent intent = new Intent(context, UserMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_user_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are looked up right after this call, so the content layout must already be set
        // when super.onCreate returns.
        super.onCreate(savedInstanceState);

        //handle bottom bar items click listener
        navigationBottomBar = (BottomNavigationView) findViewById(R.id.navigation);
        navigationBottomBar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);
        BottomNavigationViewHelper.removeShiftMode(navigationBottomBar);

        //create viewpager adapter
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit of 4 with four pages keeps every page's fragment alive, so getRegisteredFragment
        // can find a fragment for any index from 0 to 3.
        viewPager.setOffscreenPageLimit(4);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a data URI whose scheme is exactly comprimadeskoauth counts as an OAuth callback;
        // other intents are ignored.
        if (intent != null && intent.getData() != null) {
            String scheme = intent.getData().getScheme();

            if (!TextUtils.isEmpty(scheme) && scheme.equals("comprimadeskoauth")) {
                oauthgoogle=intent.getDataString();
                endOAuthProvider(intent.getDataString());



            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setIntent is never called, so getIntent still returns the launch intent here, not one
        // delivered later through onNewIntent. This path only stores the URI and starts no
        // provider call.
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            String scheme = intent.getData().getScheme();

            if (!TextUtils.isEmpty(scheme) && scheme.equals("comprimadeskoauth")) {
                oauthgoogle=getIntent().getDataString();



            }
        }
    }

    public void notifyFilePrinted() {
        // If this runs before onCreate has built the views, nothing is switched; a non-fatal
        // report is sent instead.
        if (viewPager != null && navigationBottomBar != null && adapter != null) {
            viewPager.setCurrentItem(0);
            // Moving the pager alone would leave the bar highlighting the old tab, so the bar's
            // selection is set to match page 0.
            navigationBottomBar.setSelectedItemId(R.id.navigation_jobs);
            JobsFragment jobsFragment = (JobsFragment) adapter.getRegisteredFragment(0);
            jobsFragment.refreshPendingJobs();
        } else {
            // Log.getStackTraceString on a new Exception records the caller's stack in the
            // message.
            String errorMsg = "viewPager or navigationBottomBar or adapter is null: \n" + Log.getStackTraceString(new Exception());
            Crashlytics.logException(new Exception(errorMsg));
        }
    }

    public String getOauthgoogle() {
        return oauthgoogle;
    }


    public void setOauthgoogle(String oauthgoogle) {
        this.oauthgoogle = oauthgoogle;
    }

    @Override
    public void onBackPressed() {
        BaseFragment currentFragment = getCurrentFragment();
        // The fragment gets the press first; the activity's default back handling runs only when
        // the fragment returns false.
        if (currentFragment != null && !currentFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * @return the current viewpage fragment
     */
    private BaseFragment getCurrentFragment() {
        // The visible page's index is also its key in the adapter's registered fragments.
        int currentFragmentIndex = viewPager.getCurrentItem();
        return (BaseFragment) adapter.getRegisteredFragment(currentFragmentIndex);
    }

    /**
     * Completes the OAuth flow for the provider named in a successful callback URL.
     *
     * @param oauthversionurl the OAuth callback URL
     */
    private void endOAuthProvider(String oauthversionurl) {
        // Matching uses substrings of the whole URL. For example, a query containing
        // success=true&providerId=134 selects Dropbox, providerId=121 selects Google Drive, and
        // any other id does nothing.
        if (oauthversionurl != null && oauthversionurl.contains("success=true")) {
            if (oauthversionurl.contains("providerId=121")) {
                // The dialog is hidden in the callback whatever the response code, and only that
                // code is logged.
                showProgressDialog(null);
                PrimadeskNetworkManager.getInstanceSharedManager().endOAuthProvider(String.valueOf(Provider.PROVIDER_GOOGLE_DRIVE),
                        new ResponseListener() {
                            @Override
                            public void onResponse(NetworkManager.NetworkResult result) {
                                hideProgressDialog();
                                Log.d(Constants.LOG_TAG, "endOAuthProvider responseCode=" + result.getResponseCode());


                            }
                        });
            } else if (oauthversionurl.contains("providerId=134")) {
                showProgressDialog(null);
                PrimadeskNetworkManager.getInstanceSharedManager().endOAuthProvider(String.valueOf(Provider.PROVIDER_DROPBOX),
                        new ResponseListener() {
                            @Override
                            public void onResponse(NetworkManager.NetworkResult result) {
                                hideProgressDialog();
                                Log.d(Constants.LOG_TAG, "endOAuthProvider responseCode=" + result.getResponseCode());


                            }
                        });
            }
        }
    }
}
