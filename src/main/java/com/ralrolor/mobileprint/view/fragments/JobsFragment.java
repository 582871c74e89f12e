/*
 * Hosts the jobs screen: a two-page pager for pending jobs and history, switched by the bottom
 * navigation, with a toggled search bar and a balance and add-funds area above it. Typed search
 * text is broadcast to whichever page is current, and that page filters its own list. On init the
 * organization is loaded; its success stores it, fetches the user to show the balance and decides
 * whether the funds area appears. Later resumes and visibility changes repaint the balance from
 * the stored user, and returning from the payment screen fetches the user again.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.LocaleUtils;
import com.ralrolor.mobileprint.view.activity.FragmentContainerEmptyActivity;
import com.ralrolor.mobileprint.view.activity.PaymentWebViewActivity;
import com.ralrolor.mobileprint.view.adapter.JobsPagerAdapter;
import com.ralrolor.mobileprint.view.custom.NonSwipeableViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class JobsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the server-side payment screen; onActivityResult matches it to refetch the
     * user and balance.
     */
    public static final int PAYMENT_REQUEST_CODE = 157;

    private BottomNavigationView navigation;
    private NonSwipeableViewPager viewPager;
    private JobsPagerAdapter pagerAdapter;
    // search
    private ViewGroup layoutSearch;
    private SearchView searchView;
    // funds
    private View btnAddFunds;
    private View fundsContainer;
    private TextView tvBalance;

    private ImageView imgNavigationSearch;

    /**
     * Null until getOrganization succeeds; addFunds does nothing before then.
     */
    private MyOrganization myOrganization;
    /**
     * Becomes true after the first successful fetch of a non-null user. From then on updateBalance
     * can repaint from the stored user without a network call.
     */
    private boolean balanceUpdateActive;

    @Override
    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {
        navigation = rootView.findViewById(R.id.jobs_navigation);
        viewPager = rootView.findViewById(R.id.jobs_viewpager);
        // search
        layoutSearch = rootView.findViewById(R.id.layoutSearch);
        searchView = rootView.findViewById(R.id.searchView);
        // funds, balance
        btnAddFunds = rootView.findViewById(R.id.btn_jobs_fragment_AddFunds);
        fundsContainer = rootView.findViewById(R.id.fundsContainer);
        tvBalance = rootView.findViewById(R.id.tv_jobs_fragment_Balance);

        imgNavigationSearch = rootView.findViewById(R.id.imgNavigationSearch);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        pagerAdapter = new JobsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        // Toggles the search bar and swaps the icon so the active state is visible; hiding the bar
        // does not clear the query already sent to the pages.
        imgNavigationSearch.setOnClickListener(v -> {
            if (layoutSearch.getVisibility() == View.VISIBLE) {
                layoutSearch.setVisibility(View.GONE);
                imgNavigationSearch.setImageDrawable(getResources().getDrawable(R.drawable.search));
            } else {
                layoutSearch.setVisibility(View.VISIBLE);
                imgNavigationSearch.setImageDrawable(getResources().getDrawable(R.drawable.search_active));
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    // Page 0 is the pending list and gets its own action and extra key; any other
                    // page is treated as history. Returning false leaves the event to the
                    // SearchView's default handling.
                    if (viewPager.getCurrentItem() == 0) {
                        intent.setAction("action_search_pending_job");
                        intent.putExtra("parameter_search_string", s);
                    } else {
                        intent.setAction(HistoryFragment.ACTION_SEARCH_HISTORY);
                        intent.putExtra(HistoryFragment.PARAMETER_SEARCH_STRING, s);
                    }
                    getActivity().sendBroadcast(intent);
                }
                return false;
            }
        });

        // funds
        fundsContainer.setVisibility(View.GONE);

        RepositoryImpl.getInstance(getActivity()).getOrganization(new RepositoryCallback<MyOrganization>() {
            @Override
            public void onSuccess(MyOrganization myOrg) {
                myOrganization = myOrg;
                // LocaleUtils gets the organization before updateUser starts, whose callback
                // formats the balance through LocaleUtils.
                LocaleUtils.getInstance().setOrganization(myOrg);
                // balance
                updateUser();
                showAddFunds(myOrg, myOrg.allowAddFunds());
            }

            @Override
            public void onError(ErrorResult error) {

            }
        });
    }

    private void showAddFunds(MyOrganization myOrg, boolean allowAddFunds) {
        // No credit provider name, null or empty, means no funds area at all; otherwise the area
        // shows and only the button depends on allowAddFunds.
        if (myOrg.getCreditProviderName() == null
                || TextUtils.isEmpty(myOrg.getCreditProviderName())) {
            fundsContainer.setVisibility(View.GONE);
        } else {
            btnAddFunds.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the button's space, so the balance stays in place
            // when adding funds is not allowed.
            btnAddFunds.setVisibility(allowAddFunds ? View.VISIBLE : View.INVISIBLE);
            fundsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateUser() {
        // The dialog is shown on every call and hidden in both callbacks.
        showProgressDialog(getResources().getString(R.string.wait));

        RepositoryImpl.getInstance(getContext()).getUser(new RepositoryCallback<User>() {
            @Override
            public void onSuccess(User user) {
                hideProgressDialog();

                // A null user leaves the previous balance text and the flag unchanged.
                if (user != null) {
                    tvBalance.setText(LocaleUtils.getInstance().formatCurrency(user.getBalance()));
                    StorageImpl.getInstance(getContext()).setUser(user);
                    balanceUpdateActive = true;
                }

            }

            @Override
            public void onError(ErrorResult error) {
                hideProgressDialog();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible the home button is disabled and the balance is
        // repainted from storage.
        if (isVisibleToUser) {
            setHomeButtonEnabled(false);

            updateBalance();
        }
    }

    public void refreshPendingJobs() {
        viewPager.setCurrentItem(0);
        navigation.setSelectedItemId(R.id.navigation_pending);

        // The pager adapter's registered fragment at index 0 is the pending page selected just
        // above; refresh reloads its list.
        PendingFragment pendingFragment = (PendingFragment) pagerAdapter.getRegisteredFragment(0);
        pendingFragment.refresh();
    }

    /**
     * Maps the two navigation items to pager pages; returning false for any other item leaves that
     * item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = item -> {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.navigation_pending:
                viewPager.setCurrentItem(0);
                return true;
            case R.id.navigation_history:
                viewPager.setCurrentItem(1);
                return true;
        }
        return false;
    };

    @Override
    protected int getContentView() {
        return R.layout.fragment_jobs;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_jobs_fragment_AddFunds) {
            addFunds();
        }
    }

    private void addFunds() {
        if (myOrganization != null) {
            // Server-side payment opens the web view for the stored user and waits for a result so
            // the balance can be refetched. The other path starts the container activity without
            // waiting for a result.
            if (myOrganization.isPaymentServerSide()) {
                User user = StorageImpl.getInstance(getContext()).getUser();

                Intent intent = PaymentWebViewActivity.getLaunchIntent(getContext(), user, 0);
                startActivityForResult(intent, PAYMENT_REQUEST_CODE);
            } else {
                Intent intent = new Intent(getActivity(), FragmentContainerEmptyActivity.class);
                intent.putExtra("FRAGMENT_TYPE", 111);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // balance
        updateBalance();
    }

    /**
     * Reads only the stored user, so it shows the last fetched balance, including one stored by
     * another screen.
     */
    private void updateBalance() {
        if (balanceUpdateActive) {
            User user = StorageImpl.getInstance(getContext()).getUser();
            if (user != null) {
                String balanceString = LocaleUtils.getInstance().formatCurrency(user.getBalance());
                tvBalance.setText(balanceString);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, including a cancelled payment, triggers a fresh fetch of the user and
        // balance.
        if (requestCode == PAYMENT_REQUEST_CODE) {
            updateUser();
        }
    }
}
