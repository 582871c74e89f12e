/*
 * Shows a dialog with a tiled background holding a ViewPager of intro pages, each an
 * HPACIntroPageFragment given its index, with a circle indicator that follows the pager. The page
 * count is static and shared with the adapter; it drops from three to two when NFC is reported
 * unavailable. Leaving through the skip button or by cancelling stores a setting that turns the
 * intro off and persists the settings.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.fragments.HPACIntroPageFragment;
import com.hp.ttstarlib.nfc.NfcHandler;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Dialog fragment used for Intro screens for HPAC
 */
public class HPACIntro extends DialogFragment
{
    /**
     * Static so the static adapter can read it in getCount; once onCreateView sets it to 2 it
     * stays 2 for later instances in the same process, which also narrows the start-page range the
     * constructor accepts.
     */
    private static int mNumPages = 3;
    private int mStartPage;

    private ViewPager mPager;

    public HPACIntro()
    {
        this(0);
    }

    /**
     * Out-of-range start pages fall back to 0, so with three pages startPage 2 is kept while 3 or
     * -1 becomes 0.
     */
    HPACIntro(int startPage)
    {
        if((startPage >= 0) && (startPage < mNumPages))
        {
            mStartPage = startPage;
        }
        else
        {
            mStartPage = 0;
        }
    }

    public static HPACIntro newInstance()
    {
        return new HPACIntro();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The window feature has to be requested before the dialog gets its content, which the
        // DialogFragment adds only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.background_tiled);

        // The NFC check runs before the adapter is built, so getCount already reports the reduced
        // count.
        if (NfcHandler.checkNfcStatus(getActivity().getApplicationContext()) == NfcHandler.NfcStatus.nfc_not_available)
        {
            mNumPages = 2;
        }

        View v = inflater.inflate(R.layout.hpac_intro, container, false);

        TextView skipButton = (TextView) v.findViewById(R.id.hpac_intro_skip_button);

        // dismiss dialog when skip button clicked...
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss() does not trigger onCancel, so the skip handler saves the setting
                // itself.
                ApplicationData applicationData = ApplicationData.getInstance();
                applicationData.getApplicationSettings().setShowHPACIntro(false);
                applicationData.persist(ApplicationData.PersistenceType.SETTINGS);

                // close dialog
                HPACIntro.this.dismiss();
            }
        });


        mPager = (ViewPager)v.findViewById(R.id.hpac_pager);
        FragmentStatePagerAdapter pagerAdapter =
                new HPACIntroPageFragmentAdapter(getChildFragmentManager());
        mPager.setAdapter(pagerAdapter);

        // Opens the pager on the page chosen at construction.
        mPager.setCurrentItem(mStartPage);

        CirclePageIndicator pageIndicator = (CirclePageIndicator)v.findViewById(R.id.hpac_intro_page_indicator);
        pageIndicator.setViewPager(mPager);

        // Lets back or a touch outside cancel the dialog, which goes through onCancel below.
        setCancelable(true);

        return v;
    }

    int getCurrentPage()
    {
        // Works only after onCreateView has assigned mPager, since before that the field is null.
        return mPager.getCurrentItem();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Same persistence as the skip button, so backing out also keeps the intro from showing
        // again.
        ApplicationData applicationData = ApplicationData.getInstance();
        applicationData.getApplicationSettings().setShowHPACIntro(false);
        applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
    }

    private static class HPACIntroPageFragmentAdapter extends FragmentStatePagerAdapter
    {
        HPACIntroPageFragmentAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Builds a new page for each call; FragmentStatePagerAdapter asks for a page when it
            // needs one, and the page reads its index from "page_num".
            Fragment fragment = new HPACIntroPageFragment();
            Bundle args = new Bundle();
            // Our object is just an integer :-P
            args.putInt("page_num", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Reads the shared static count, so the pager shows two or three pages depending on
            // the NFC check.
            return mNumPages;
        }

    }


}
