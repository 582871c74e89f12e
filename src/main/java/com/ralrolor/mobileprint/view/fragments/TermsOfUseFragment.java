/*
 * Shows the licence text from the raw eula resource, plus a line whose links respond to taps.
 * newInstance attaches an empty arguments bundle, and attachFragmentViews binds the two text views
 * that initFragmentViews then fills.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.utils.AppDataUtils;

public class TermsOfUseFragment extends BaseFragment {

    private TextView tvTermsOfUse;
    private TextView tvLink;

    /**
     * @return {@link TermsOfUseFragment} instance of the {@link TermsOfUseFragment}.
     */
    public static TermsOfUseFragment newInstance() {
        Bundle args = new Bundle();
        TermsOfUseFragment fragment = new TermsOfUseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /*
     *  Initializes UI elements.
     */
    @Override
    protected void attachFragmentViews(View view, Bundle savedInstanceState) {
        super.attachFragmentViews(view, savedInstanceState);
        tvTermsOfUse = view.findViewById(R.id.tvTermsOfUse);
        tvLink = view.findViewById(R.id.TermsOfUseTextLink);

    }

    /*
     *  Sets the values of the UI elements
     */
    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        super.initFragmentViews(savedInstanceState);

        // The eula raw resource is read through AppDataUtils and set as the body text.
        tvTermsOfUse.setText(AppDataUtils.readRawTextFile(getContext(), R.raw.eula));
        // LinkMovementMethod makes link spans in this view respond to taps; without it the links
        // still show but do nothing.
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_terms_of_use;
    }
}
