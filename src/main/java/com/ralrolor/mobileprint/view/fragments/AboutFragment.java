/*
 * Shows the about screen: application name, version, build timestamp, a server label and two
 * buttons that open the license and terms-of-use screens. The base class calls attachFragmentViews
 * to bind the views and then initFragmentViews to fill them, so the storage field is assigned in
 * the second step before the server label reads it. A click on either button replaces this screen
 * with the matching fragment and adds the change to the back stack.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrolor.mobileprint.BuildConfig;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvAboutVersion;
    private TextView tvAboutName;
    private TextView tvPublishedDate;
    private TextView tvAboutServer;
    private Button btnLegalInfo;
    private Button btnTermsUse;
    private Storage storage;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_about;
    }

    @Override
    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {
        tvAboutVersion = rootView.findViewById(R.id.tvAboutVersion);
        tvAboutName = rootView.findViewById(R.id.tvAboutName);
        btnLegalInfo = rootView.findViewById(R.id.btnLegalInfo);
        btnTermsUse = rootView.findViewById(R.id.btnTermsUse);
        tvPublishedDate = rootView.findViewById(R.id.tvPublishedDate);
        tvAboutServer = rootView.findViewById(R.id.tvAboutServer);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        // storage must be set before setupAboutServer runs, because that method reads the base URL
        // from it.
        storage = StorageImpl.getInstance(getActivity());
        setHomeButtonEnabled(true);
        setupAboutServer();

        String name = getString(R.string.application_name_label) + getString(R.string.app_name);
        tvAboutName.setText(name);

        String version = getString(R.string.version) + " " + AppDataUtils.getVersion(getContext());
        String appBuildTime = getAppBuildTime(getContext());
        // The published-date row is hidden rather than left blank when the formatted build time is
        // empty.
        if(!TextUtils.isEmpty(appBuildTime)){
            tvPublishedDate.setText(getString(R.string.published_date).concat(" ").concat(appBuildTime));
        }else{
            tvPublishedDate.setVisibility(View.GONE);
        }
        tvAboutVersion.setText(version);

        btnLegalInfo.setOnClickListener(this);
        btnTermsUse.setOnClickListener(this);
    }


    /**
     * Formats the build timestamp as a two-digit day, two-digit month and four-digit year followed
     * by 24-hour time with seconds, using the device's default locale.
     */
    public static String getAppBuildTime(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        return formatter.format(BuildConfig.BUILD_TIME);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLegalInfo:
                addFragment(LicenseFragment.newInstance(), true);
                break;
            case R.id.btnTermsUse:
                addFragment(TermsOfUseFragment.newInstance(), true);
                break;
        }
    }

    private void setupAboutServer(){
        // Picks the label by a substring test on the stored base URL: any URL containing ".com" is
        // labeled prod, and every other URL is labeled stage.
        if(storage.getBaseUrl().contains(".com")){
            tvAboutServer.setText(getString(R.string.about_server,"prod"));
        }else {
            tvAboutServer.setText(getString(R.string.about_server,"stage"));
        }
    }
}
