/*
 * Shows the advanced settings file list screen by inflating a fixed layout; no views are looked up
 * and no state is kept.
 */
package com.ralrolor.eprint.ppl.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrolor.eprint.ppl.client.common.R;

public class HPACAdvancedSettingsFileListFragment extends Fragment {

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create the root view
        View rootView = inflater.inflate(R.layout.hpac_advanced_settings_file_list, container, false);
        return rootView;
    }
}
