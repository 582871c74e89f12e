/*
 * Four-page main pager: position 0 jobs, 1 add files, 2 locations and 3 settings. instantiateItem
 * and destroyItem keep a position-to-fragment map of pages currently attached. Through
 * getRegisteredFragment, callers can reach a live page, or get null when the page is not attached.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrolor.mobileprint.view.fragments.AddFilesFragment;
import com.ralrolor.mobileprint.view.fragments.JobsFragment;
import com.ralrolor.mobileprint.view.fragments.LocationsFragment;
import com.ralrolor.mobileprint.view.fragments.SettingsContainerFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getCount returns this value, so getItem only sees positions 0 to 3.
     */
    public static final int AMOUNT_OF_FRAGMENTS = 4;
    
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }


    @Override
    public Fragment getItem(int pos) {
        if (pos == 0){
            return new JobsFragment();
        }else if (pos == 1){
            return new AddFilesFragment();
        }else if (pos == 2){
            return new LocationsFragment();
        }else {
            // Catches position 3 and any other value not matched above.
            return new SettingsContainerFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records the fragment even when the superclass restores it instead of calling getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return AMOUNT_OF_FRAGMENTS;
    }
}
