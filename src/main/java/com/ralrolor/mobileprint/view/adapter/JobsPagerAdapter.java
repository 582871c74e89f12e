/*
 * Two-page fragment pager: position 0 holds the pending jobs page and position 1 the history page.
 * instantiateItem and destroyItem keep registeredFragments in step with the fragments currently
 * attached. getRegisteredFragment returns the live fragment for a position, or null when that page
 * is not instantiated.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ralrolor.mobileprint.view.fragments.HistoryFragment;
import com.ralrolor.mobileprint.view.fragments.PendingFragment;

public class JobsPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public JobsPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }


    @Override
    public Fragment getItem(int pos) {
        // Any position other than 0 yields a history page; getCount keeps positions to 0 and 1.
        return (pos == 0 ? new PendingFragment() : new HistoryFragment());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment restored from saved state instead of calling
        // getItem, so registering here captures both cases.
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
        return 2;
    }


}
