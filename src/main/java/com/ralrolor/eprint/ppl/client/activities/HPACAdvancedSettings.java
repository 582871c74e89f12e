package com.ralrolor.eprint.ppl.client.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.fragments.HPACAdvancedSettingsFileListFragment;

/**
 * Activity hosting the HPAC advanced settings file list.
 */
public class HPACAdvancedSettings extends AbstractFragmentActivityBase
{
    private LinearLayout mContainer;

    /**
     * The layout goes to the base class, so onCreate can look up views as soon as super.onCreate
     * returns.
     */
    public HPACAdvancedSettings()
    {
        super(R.layout.hpac_advanced_settings);
    }

    /**
     * Called when the activity is created.  Called after any orientation changes.
     *
     * @param savedInstanceState     A bundle containing the state of the activity from
     *                               the previous orientation.  This allows all state values to
     *                               be restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // call base class handling first...
        super.onCreate(savedInstanceState);

        // The container is looked up here, but the fragment below is attached through its id.
        mContainer = (LinearLayout)findViewById(R.id.hpac_advanced_settings_container);

        if (savedInstanceState == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            HPACAdvancedSettingsFileListFragment dFile = new HPACAdvancedSettingsFileListFragment();
            // This adds the file list fragment only on first creation; a recreated activity
            // keeps the restored one.
            transaction.add(R.id.hpac_advanced_settings_container, dFile).commit();
        }
    }
}
