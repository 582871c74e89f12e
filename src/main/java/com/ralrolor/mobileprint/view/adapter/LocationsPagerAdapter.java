/*
 * Two-page fragment pager: position 0 shows the nearest-locations list and position 1 the map. It
 * records each attached fragment by position in instantiateItem and drops it in destroyItem. This
 * lets callers reach the live page through getRegisteredFragment.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrolor.mobileprint.view.fragments.BaseFragment;
import com.ralrolor.mobileprint.view.fragments.MapFragment;
import com.ralrolor.mobileprint.view.fragments.NearestFragment;

public class LocationsPagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public LocationsPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }


    @Override
    public Fragment getItem(int pos) {
        // Every position except 0 gets a map page; getCount limits positions to 0 and 1.
        return (pos == 0 ? new NearestFragment() : new MapFragment());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Registers whatever the superclass returns, including fragments restored from state
        // rather than newly made by getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public BaseFragment getRegisteredFragment(int position) {
        // Returns null for a page that is not attached; a stored fragment that is not a
        // BaseFragment makes the cast throw ClassCastException.
        return (BaseFragment)registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return 2;
    }


}
