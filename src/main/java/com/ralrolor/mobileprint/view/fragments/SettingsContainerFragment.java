/*
 * Hosts SettingsFragment as a child and passes visibility changes and back presses to it. The
 * child back stack decides whether the home button is enabled and whether Back pops a child screen
 * or falls through to BaseFragment.
 */
package com.ralrolor.mobileprint.view.fragments;

import androidx.fragment.app.FragmentManager;

import com.ralrolor.mobileprint.R;

public class SettingsContainerFragment extends BaseFragment {

    private SettingsFragment settingsFragment;

    @Override
    protected void onStartChildFragments() {
        super.onStartChildFragments();
        // The reference is kept so that setUserVisibleHint can forward visibility to the child.
        settingsFragment = new SettingsFragment();
        addChildFragment(settingsFragment, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                setHomeButtonEnabled(true);
            }
        }

        // Null until onStartChildFragments runs, so hints that arrive earlier are not forwarded.
        if (settingsFragment != null) {
            settingsFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            // Returning true reports the back press as handled, so the host does not also act on
            // it.
            childFragmentManager.popBackStack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_settings_container;
    }
}
