/*
 * Hosts one fragment chosen by the FRAGMENT_TYPE int extra of the launching intent.
 * SHOW_ADD_FUNDS_FRAGMENT is the only accepted value; an absent or different value makes onCreate
 * throw IllegalArgumentException.
 */
package com.ralrolor.mobileprint.view.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.view.fragments.AddFundsFragment;
import com.ralrolor.mobileprint.view.fragments.BaseFragment;

public class FragmentContainerEmptyActivity extends BaseActivity {

    public static final String FRAGMENT_TYPE = "FRAGMENT_TYPE";

    public static final int SHOW_ADD_FUNDS_FRAGMENT = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_settings_container);
        initFragments();
    }

    private void initFragments() {
        // A missing extra defaults to -1, which matches no fragment type.
        if (getIntent().getIntExtra(FRAGMENT_TYPE, -1) == SHOW_ADD_FUNDS_FRAGMENT) {
            addFunds();
        } else {
            throw new IllegalArgumentException("Put one of fragments to show");
        }
    }

    private void addFunds() {
        addFragment(AddFundsFragment.newInstance(), false);
    }

    protected void commitFragment(BaseFragment fragment, FragmentTransaction transaction, boolean backstack) {
        // Replaces whatever is in the container and tags the fragment with its simple class name
        // so it can be found by that tag; the change goes on the back stack only when requested.
        transaction.replace(R.id.flMeContainer, fragment, fragment.getClass().getSimpleName());
        if (backstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    protected void addFragment(BaseFragment fragment, boolean backstack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        commitFragment(fragment, transaction, backstack);
    }
}
