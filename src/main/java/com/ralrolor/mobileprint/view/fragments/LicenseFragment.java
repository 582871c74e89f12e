/*
 * Shows one text made of three license texts joined by blank lines: the raw license resource, the
 * license.txt asset, then the raw Apache license resource. The text is read once while the view is
 * set up.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.AppDataUtils;

public class LicenseFragment extends BaseFragment {

    private static final String LEGAL_PRIVACY_TXT = "license.txt";
    private TextView tvLicense;

    /**
     * Arguments are set to an empty bundle; this fragment reads no parameters.
     */
    public static LicenseFragment newInstance() {

        Bundle bundle = new Bundle();

        LicenseFragment fragment = new LicenseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {
        super.attachFragmentViews(rootView, savedInstanceState);

        tvLicense = rootView.findViewById(R.id.tvLicense);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);

        // Without a context nothing is read and the text view keeps its layout default.
        if (getContext() != null) {
            String text = AppDataUtils.readRawTextFile(getContext(), R.raw.license);
            text += "\n\n";
            text += AppDataUtils.getAssetsText(getContext(), LEGAL_PRIVACY_TXT);
            text += "\n\n";
            text += AppDataUtils.readRawTextFile(getContext(), R.raw.license_apache);

            tvLicense.setText(text);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_license;
    }
}
